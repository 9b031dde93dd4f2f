package androidx.appcompat.widget;

import app.callbacks.MainViewModel;
import app.callbacks.StateApplier;

import app.callbacks.ShowMessageTask;

import callbacks.Callback;

import java.util.function.Consumer;

/**
 * An account request's callback of the program (not AndroidX: the build that this code comes
 * from put it in this package, and its callers use it so). The generation is the session epoch
 * the request was made in, the listener what is told when it is done. Kind 2 is the account
 * bootstrap: on success the account and its recovery state are read into the screen state
 * (StateApplier 18) and the listener runs; on failure the offline flag is set (StateApplier 17)
 * and the error is shown. A result of an older epoch, or after the view model closed, is dropped.
 * Kind 3 is the devices list: the generation is the request sequence, and the result or failure
 * is handed to the listener, the dialog's handler (AccountResultHandler kind 2); a failure of an
 * ended session also signs out. Kind 4 (the 3-argument form) is the feedback send: the generation
 * is the request sequence and the listener the dialog's Consumer of the outcome (true when sent);
 * a failure also shows its message.
 */
public final class AccountRequestCallback implements Callback {
    public final int generation;
    public final Object listener;
    public final Object model;
    public final int kind;

    public AccountRequestCallback(Object model, int epoch, Object listener, int kind) {
        this.model = model;
        this.generation = epoch;
        this.listener = listener;
        this.kind = kind;
    }

    public AccountRequestCallback(Object model, Object sink, int generation) {
        this(model, generation, sink, 4);
    }

    @Override
    public void onSuccess(Object result) {
        MainViewModel model = (MainViewModel) this.model;
        if (kind == 4) {
            if (!model.closed && generation == model.requestSeq) ((Consumer<Boolean>) listener).accept(Boolean.TRUE);
            return;
        }
        if (kind == 3) {
            if (!model.closed && generation == model.requestSeq) ((Callback) listener).onSuccess(result);
            return;
        }
        if (model.closed || generation != model.sessionEpoch) return;
        model.postToMain(new StateApplier(18, this));
        if (listener != null) ((Runnable) listener).run();
    }

    @Override
    public void onFailure(Throwable error) {
        MainViewModel model = (MainViewModel) this.model;
        if (kind == 4) {
            if (model.closed || generation != model.requestSeq) return;
            model.postToMain(new ShowMessageTask(3, model, model.errorText(error)));
            ((Consumer<Boolean>) listener).accept(Boolean.FALSE);
            return;
        }
        if (kind == 3) {
            if (model.closed || generation != model.requestSeq) return;
            model.handleSessionEnded(error);
            ((Callback) listener).onFailure(error);
            return;
        }
        if (model.closed || generation != model.sessionEpoch) return;
        model.postToMain(new StateApplier(17, error));
        model.handleError(error, generation);
        if (listener != null) ((Runnable) listener).run();
    }
}
