/*
 * Callback for account and paged-list requests, chosen by kind. The expected token is compared
 * with the controller's stateSequence (kind 0) or requestCounter (kinds 1 and 2), so replies to
 * superseded requests are dropped. For example, if expected is 5 and a later request has raised
 * requestCounter to 6, a kind 1 page for 5 is ignored. The default kind applies every result
 * without a check.
 */
package app.actions;

import app.failure.Callback;

import com.evvivo.nthbe.android.nthbe.domain.Page;
import com.evvivo.nthbe.android.nthbe.domain.PagedList;

public final class TaskCallback implements Callback {
    public final AppController model;
    public final int expected;
    public final int kind;

    public TaskCallback(AppController model, int expected, int kind) {
        this.kind = kind;
        this.model = model;
        this.expected = expected;
    }

    @Override
    public final void onFailure(Throwable error) {
        int listId;
        switch (kind) {
            case 0:
                AppController model0 = model;
                // Kind 0 acts only if the state has not moved on and the error is not treated as a
                // session end.
                if ((listId = expected) == model0.stateSequence && !model0.handleSessionEnded(error)) {
                    // If no session is stored any more, the services are stopped, the view model
                    // is cleared and reset 12 is posted before the error text.
                    if (model0.sessionStorage.session() == null) {
                        model0.stopServices();
                        model0.appViewModel.clear();
                        StateResetConsumer clearValues = new StateResetConsumer(12);
                        model0.postToMain(clearValues);
                    }
                    String detailed = model0.accountErrorText(error);
                    // The error text from accountErrorText goes to the main thread inside
                    // CallbackConsumer kind 2.
                    CallbackConsumer conflict = new CallbackConsumer(this, 2, detailed);
                    model0.postToMain(conflict);
                }
                break;
            case 1:
                AppController model1 = model;
                Throwable source = error;
                if ((listId = expected) == model1.requestCounter) {
                    int genre = model1.stateSequence;
                    // A current page failure is reported with the controller's present
                    // stateSequence, not with the request token.
                    model1.handleError(source, genre);
                }
                break;
            case 2:
                AppController model2 = model;
                if ((listId = expected) == model2.requestCounter && !model2.handleSessionEnded(error)) {
                    StateResetConsumer resetValues = new StateResetConsumer(14);
                    model2.postToMain(resetValues);
                }
                break;
            default:
                AppController model3 = model;
                int listId3 = expected;
                // The default kind passes its own expected value to handleError in place of the
                // controller's stateSequence.
                model3.handleError(error, listId3);
                break;
        }
    }

    @Override
    public final void onSuccess(Object response) {
        AppController model;
        switch (kind) {
            case 0:
                Void result = (Void) response;
                model = this.model;
                model.stopServices();
                int downloader = model.requestCounter + 1;
                // Raising requestCounter makes any kind 1 or kind 2 callback still holding the old
                // value fail its check, so late pages after this success are discarded.
                model.requestCounter = downloader;
                model.appViewModel.clear();
                StateConsumer consumer = new StateConsumer(12, this);
                model.postToMain(consumer);
                break;
            case 1:
                Page data = (Page) response;
                model = this.model;
                int listId = expected;
                if (listId == model.requestCounter) {
                    // A current page is passed to the main thread inside CallbackConsumer kind 3
                    // together with this callback.
                    CallbackConsumer conflict = new CallbackConsumer(this, 3, data);
                    model.postToMain(conflict);
                }
                break;
            case 2:
                Page data2 = (Page) response;
                model = this.model;
                int listId2 = expected;
                if (listId2 == model.requestCounter) {
                    StateConsumer update = new StateConsumer(13, data2);
                    model.postToMain(update);
                }
                break;
            default:
                PagedList result2 = (PagedList) response;
                model = this.model;
                // The default kind posts update 14 with the PagedList without checking any token,
                // so every reply is applied.
                StateConsumer stateMutation = new StateConsumer(14, result2);
                model.postToMain(stateMutation);
                break;
        }
    }
}
