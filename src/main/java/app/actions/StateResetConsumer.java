/*
 * Consumer that makes one fixed, small change to an AppState, chosen by kind. The changes set the
 * update-check stage, clear the last message or error, set loading, locked, online, paused,
 * running, expanded or autoStart, clear account texts, or clear the profile. Kinds 6 and 13 make
 * the same change. The default case moves an existing update to INSTALLING at 100 and leaves a
 * null updateInfo untouched. Kind is the only state, so one instance can be applied any number of
 * times.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateCheckState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;
import com.evvivo.nthbe.android.nthbe.domain.UpdateStatus;

import java.util.function.Consumer;

public final class StateResetConsumer implements Consumer {
    public final int kind;

    public StateResetConsumer(int i) {
        this.kind = i;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int i = this.kind;
        AppState appState = (AppState) obj;
        switch (i) {
            case 0:
                appState.updateState = UpdateCheckState.IDLE;
                return;
            case 1:
                // Clears all three account texts at once.
                appState.setAccount(null, null, null);
                return;
            case 2:
                appState.lastMessage = null;
                return;
            case 3:
                appState.lastError = null;
                return;
            case 4:
                appState.updateState = UpdateCheckState.CHECKING;
                return;
            case 5:
                // Setting autoStart also clears any earlier error.
                appState.autoStart = true;
                appState.lastError = null;
                return;
            case 6:
                appState.loading = true;
                appState.lastError = null;
                return;
            case 7:
                appState.expanded = false;
                return;
            case 8:
                appState.appUpdatePrompt = true;
                return;
            case 9:
                appState.paused = false;
                return;
            case 10:
                appState.running = false;
                return;
            case 11:
                appState.locked = true;
                // Kind 14 sets the reverse of both flags.
                appState.online = false;
                return;
            case 12:
                appState.setProfile(null);
                // Clearing the profile also drops traffic data.
                appState.traffic = null;
                return;
            case 13:
                appState.loading = true;
                appState.lastError = null;
                return;
            case 14:
                appState.locked = false;
                // Ends a load of more servers as failed: the list offers a retry.
                appState.online = true;
                return;
            case 15:
                appState.updateState = UpdateCheckState.FAILED;
                return;
            default:
                UpdateInfo updateInfo = appState.updateInfo;
                if (updateInfo != null) {
                    appState.updateInfo = updateInfo.withStatus(UpdateStatus.INSTALLING, 100, null);
                    return;
                }
                return;
        }
    }
}
