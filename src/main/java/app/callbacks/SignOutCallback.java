package app.callbacks;

import callbacks.Callback;

import com.evvivo.nthbe.android.nthbe.domain.AppState;

import logging.Log2;

/**
 * The sign-out request's end: whether the service answered or not, the local session is gone,
 * so the screen state is rebuilt signed out.
 */
public final class SignOutCallback implements Callback {
    public final MainViewModel model;
    public final int kind;

    public SignOutCallback(MainViewModel model, int kind) {
        this.model = model;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        model.postToMain(o -> MainViewModel.copyState((AppState) o, model.buildState()));
    }

    @Override
    public void onFailure(Throwable error) {
        Log2.warn("Sign out failed: %s", MainViewModel.messageOrName(error));
        onSuccess(null);
    }
}
