/*
 * Installs an EntryList into AppState.stage, preferring state over fallback, and records a
 * formatted error when code is nonzero.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;

import java.util.Locale;
import java.util.function.Consumer;

public final class ProfileStateUpdate implements Consumer {
    public final EntryList state;
    public final int code;
    public final EntryList fallback;
    public final long timestamp;
    public final String format;

    public ProfileStateUpdate(EntryList state, int code, EntryList fallback, long timestamp, String format) {
        this.state = state;
        this.code = code;
        this.fallback = fallback;
        this.timestamp = timestamp;
        this.format = format;
    }

    @Override
    public void accept(Object obj) {
        AppState appState = (AppState) obj;
        // When state is null, code is 0 and a fallback exists, a copy is made that keeps the
        // fallback's entries and revision but takes this timestamp.
        EntryList chosen = this.state != null ? this.state : this.fallback;
        if (this.state == null && this.code == 0 && chosen != null) {
            chosen = new EntryList(chosen.entries, this.timestamp, chosen.revision);
        }
        // With both lists null, stage becomes EntryList.EMPTY instead of null.
        appState.stage = chosen == null ? EntryList.EMPTY : chosen;
        if (this.code != 0) {
            // The format gets only the code, so with code -5 its single integer placeholder
            // becomes -5.
            appState.lastMessage = String.format(Locale.ROOT, this.format, new Object[]{Integer.valueOf(this.code)});
        }
    }
}
