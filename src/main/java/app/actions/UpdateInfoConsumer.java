/*
 * Applies a finished update check to an AppState. A null info sets CURRENT and any other sets
 * AVAILABLE, the info is stored, and expanded follows the prompt decision. A nonzero message
 * resource is resolved through the view model's context into lastMessage.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateCheckState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;

import java.util.function.Consumer;

public final class UpdateInfoConsumer implements Consumer {
    /**
     * 0 leaves lastMessage unchanged; any other value is looked up as a string resource.
     */
    public final int messageRes;
    public final UpdateCheckCallback owner;
    public final boolean promptShown;
    public final UpdateInfo latestInfo;

    public UpdateInfoConsumer(UpdateCheckCallback updateCheckCallback, UpdateInfo updateInfo, boolean z, int i) {
        this.owner = updateCheckCallback;
        this.latestInfo = updateInfo;
        this.promptShown = z;
        this.messageRes = i;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        AppState appState = (AppState) obj;
        UpdateCheckCallback updateCheckCallback = this.owner;
        updateCheckCallback.getClass();
        UpdateInfo updateInfo = this.latestInfo;
        appState.updateState = updateInfo == null ? UpdateCheckState.CURRENT : UpdateCheckState.AVAILABLE;
        appState.updateInfo = updateInfo;
        appState.expanded = this.promptShown;
        int i2 = this.messageRes;
        if (i2 != 0) {
            appState.lastMessage = updateCheckCallback.owner.c().getString(i2);
        }
    }
}
