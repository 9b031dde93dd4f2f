/*
 * Applies a native call's outcome to AppState. It sets the platform download state, replaces
 * routed apps only when a list is given, and formats an error into lastMessage when the code is
 * nonzero.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The format receives name first and then code, so it needs a string placeholder followed by an
 * integer placeholder. Code 0 leaves lastMessage untouched.
 */
public final class ListStatusConsumer implements Consumer { public final DownloadState data; public final List<String> list; public final int code; public final String format; public final String name; public ListStatusConsumer(DownloadState data, List<String> list, int code, String format, String name) { this.data = data; this.list = list; this.code = code; this.format = format; this.name = name; } @Override public void accept(Object obj) { AppState appState = (AppState) obj; appState.setPlatform(data); if (list != null) appState.setRoutedApps(list); if (code != 0) appState.lastMessage = String.format(Locale.ROOT, format, name, code); }
}
