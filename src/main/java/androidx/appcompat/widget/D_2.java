package androidx.appcompat.widget;

import app.callbacks.MainViewModel;
import app.callbacks.StateApplier;

import app.callbacks.ShowMessageTask;

import callbacks.Callback;

import java.util.function.Consumer;

/**
 * An account request's callback of the program (not AndroidX: the build that this code comes
 * from put it in this package under this name, and its callers use it so). b is the session
 * epoch the request was made in, c what is told when it is done, d the view model. Kind 2 is the
 * account bootstrap: on success the account and its recovery state are read into the screen
 * state (StateApplier 18) and c runs; on failure the offline flag is set (StateApplier 17) and
 * the error is shown. A result of an older epoch, or after the view model closed, is dropped.
 * Kind 3 is the devices list: b is the request sequence, and the result or failure is handed
 * to c, the dialog's handler (a_2 kind 2); a failure of an ended session also signs out.
 * Kind 4 (the 3-argument form) is the feedback send: b is the request sequence and c the
 * dialog's Consumer of the outcome (true when sent); a failure also shows its message.
 */
public final class D_2 implements Callback {
    public final int b;
    public final Object c;
    public final Object d;
    public final int kind;

    public D_2(Object model, int epoch, Object listener, int kind) {
        this.d = model;
        this.b = epoch;
        this.c = listener;
        this.kind = kind;
    }

    public D_2(Object model, Object sink, int generation) {
        this(model, generation, sink, 4);
    }

    @Override
    public void onSuccess(Object result) {
        MainViewModel model = (MainViewModel) d;
        if (kind == 4) {
            if (!model.closed && b == model.requestSeq) ((Consumer<Boolean>) c).accept(Boolean.TRUE);
            return;
        }
        if (kind == 3) {
            if (!model.closed && b == model.requestSeq) ((Callback) c).onSuccess(result);
            return;
        }
        if (model.closed || b != model.sessionEpoch) return;
        model.postToMain(new StateApplier(18, this));
        if (c != null) ((Runnable) c).run();
    }

    @Override
    public void onFailure(Throwable error) {
        MainViewModel model = (MainViewModel) d;
        if (kind == 4) {
            if (model.closed || b != model.requestSeq) return;
            model.postToMain(new ShowMessageTask(3, model, model.errorText(error)));
            ((Consumer<Boolean>) c).accept(Boolean.FALSE);
            return;
        }
        if (kind == 3) {
            if (model.closed || b != model.requestSeq) return;
            model.handleSessionEnded(error);
            ((Callback) c).onFailure(error);
            return;
        }
        if (model.closed || b != model.sessionEpoch) return;
        model.postToMain(new StateApplier(17, error));
        model.handleError(error, b);
        if (c != null) ((Runnable) c).run();
    }
}
