/*
 * Callback whose reaction to success or failure depends on kind. Kinds 1, 3 and 4 have their own
 * branches, and every other value takes the default. Success may post a StateConsumer to the main
 * thread and may refresh the account. Failure is routed to the controller's error handling, to
 * session-end handling, or only to the debug log.
 */
package app.actions;

import app.failure.Callback;
import app.log.AppLog;

public final class LoggingCallback implements Callback {
    public final AppController model;
    public final int kind;

    public LoggingCallback(AppController model, int kind) {
        this.kind = kind;
        this.model = model;
    }

    @Override
    public void onSuccess(Object result) {
        AppController model;
        int code = kind;
        switch (code) {
            case 1:
                Void unit1 = (Void) result;
                model = this.model;
                // Kind 1 posts state update 16 first and then fetches the account with a null
                // argument.
                StateConsumer stateUpdate1 = new StateConsumer(16, this);
                model.postToMain(stateUpdate1);
                model.fetchAccount(null);
                break;
            case 3:
                Void unit3 = (Void) result;
                break;
            case 4:
                Void unit4 = (Void) result;
                model = this.model;
                // Kind 4 refreshes the account only when the controller reports consent.
                boolean linked = model.hasConsent();
                if (linked) {
                    model.fetchAccount(null);
                }
                break;
            default:
                Void unit = (Void) result;
                model = this.model;
                StateConsumer stateUpdate = new StateConsumer(20, this);
                model.postToMain(stateUpdate);
                break;
        }
    }

    @Override
    public void onFailure(Throwable error) {
        CallbackConsumer task;
        int code = kind;
        switch (code) {
            case 1:
                // Kind 1 does not handle the error here. It hands the error to the main thread
                // inside a CallbackConsumer of kind 4.
                task = new CallbackConsumer(this, 4, error);
                model.postToMain(task);
                break;
            case 3:
                // If handleSessionEnded returns true, the error has been dealt with as a session
                // end and is not logged.
                if (model.handleSessionEnded(error)) break;
                AppLog.d("Session check failed: %s", AppController.messageOf(error));
                break;
            case 4:
                String message = AppController.messageOf(error);
                AppLog.d("Service language not set: %s", message);
                break;
            default:
                AppController controller = model;
                // The error is tagged with the controller's current stateSequence, so handleError
                // can relate it to the state in effect when the failure arrived.
                int snapshotId = controller.stateSequence;
                controller.handleError(error, snapshotId);
                break;
        }
    }
}
