package app.callbacks;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateStatus;

import java.util.function.Consumer;

/**
 * Shows a message in the screen state. Kind 0: the app update failed with it; 1: the service
 * ended the session, so the state becomes the signed-out one with the message (not over the
 * consent screen); 2: this version is closed, shown as an alert; any other kind: a request
 * failed, the message is the error and busy ends.
 */
public final class ShowMessageTask implements Consumer {
    public final int kind;
    public final MainViewModel model;
    public final String message;

    public ShowMessageTask(int kind, MainViewModel model, String message) {
        this.kind = kind;
        this.model = model;
        this.message = message;
    }

    @Override
    public void accept(Object o) {
        AppState state = (AppState) o;
        switch (kind) {
            case 0:
                if (state.updateInfo != null) {
                    state.updateInfo = state.updateInfo.withStatus(UpdateStatus.FAILED, 0, message);
                    // The update prompt shows again, with the failure (DispatchTask 21).
                    state.appUpdatePrompt = true;
                }
                return;
            case 1: {
                AppState signedOut = model.buildState();
                if (!signedOut.running) signedOut.lastMessage = message;
                MainViewModel.copyState(state, signedOut);
                return;
            }
            case 2:
                state.loading = false;
                state.setAccount(model.getApplication().getString(R.string.fatal_error_title), message, null);
                return;
            default:
                state.loading = false;
                state.lastMessage = message;
        }
    }
}
