package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;

import java.util.List;
import java.util.function.Consumer;

/**
 * Kind 0 carries a message string, any other kind an entry snapshot; null payloads leave the
 * existing value, and only the snapshot kind clears appUpdatePrompt.
 */
public final class ConsumerStateUpdate implements Consumer { public final int kind; public final DownloadState data; public final List<String> list; public final Object payload; public ConsumerStateUpdate(DownloadState data, List<String> list, Object payload, int kind) { this.kind = kind; this.data = data; this.list = list; this.payload = payload; } @Override public void accept(Object obj) { AppState appState = (AppState) obj; switch (kind) { case 0: appState.setPlatform(data); if (list != null) appState.setRoutedApps(list); String message = (String) payload; if (message != null) appState.lastMessage = message; break; default: appState.setPlatform(data); if (list != null) appState.setRoutedApps(list); EntryList snapshot = (EntryList) payload; if (snapshot != null) appState.stage = snapshot; appState.appUpdatePrompt = false; break; } }
}
