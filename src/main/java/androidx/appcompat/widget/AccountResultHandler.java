package androidx.appcompat.widget;

import app.callbacks.DialogTask;
import app.callbacks.MainViewModel;
import app.ui.DevicesDialog;

import callbacks.Callback;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;

import app.failure.NetworkException;

/**
 * An account request's result handler of the program (not AndroidX: the build that this code
 * comes from put it in this package, and its callers use it so).
 * <p>
 * Kind 1: d is the view model, b the request sequence at the request, c whether the session was
 * already signed in (a server change) rather than being signed in. The session that comes back
 * replaces the shown one and busy ends; a failure with the device limit (code -4) shows the
 * device-limit screen, any other is shown as an error. A result of an older request is dropped.
 * <p>
 * Kind 2: d is the devices dialog, b its load generation, c whether the count is shown; the
 * devices list (or the failure) goes to the dialog on the main thread.
 */
public final class AccountResultHandler implements Callback {
    public Object d;
    public int b;
    public boolean c;
    public final int kind;

    /**
     * The holder role (NthbeUpdateInstallReceiver's pending state): b the install session, c
     * whether the app is in front, d the confirmation intent held until then.
     */
    public AccountResultHandler() {
        this(null, 0, false, 0);
    }

    public AccountResultHandler(Object owner, int b, boolean c, int kind) {
        this.d = owner;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        if (kind == 2) {
            DevicesDialog dialog = (DevicesDialog) d;
            dialog.handler.post(new DialogTask(this, b, (NthbeDevices) result, c));
            return;
        }
        MainViewModel model = (MainViewModel) d;
        if (model.closed || b != model.requestSeq) return;
        TunnelProfile session = (TunnelProfile) result;
        model.postToMain(o -> {
            AppState state = (AppState) o;
            state.loading = false;
            state.lastMessage = null;
            state.setProfile(session);
        });
    }

    @Override
    public void onFailure(Throwable error) {
        if (kind == 2) {
            DevicesDialog dialog = (DevicesDialog) d;
            String message = ((NthbeActivity) dialog.host.owner.target).viewModel.errorText(error);
            dialog.handler.post(() -> {
                if (!dialog.isShowing() || b != dialog.generation) return;
                dialog.loading = false;
                dialog.refreshing = false;
                dialog.showStatus(true, message);
            });
            return;
        }
        MainViewModel model = (MainViewModel) d;
        if (model.closed || b != model.requestSeq) return;
        boolean deviceLimit = error instanceof NetworkException && ((NetworkException) error).errorCode == -4;
        model.postToMain(o -> {
            AppState state = (AppState) o;
            state.loading = false;
            state.hasError = deviceLimit;
        });
        if (!deviceLimit) model.handleError(error, model.sessionEpoch);
    }
}
