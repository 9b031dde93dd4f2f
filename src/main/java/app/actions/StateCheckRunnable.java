package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

/**
 * Publishes a summary only if the controller is still open and neither stateSequence nor
 * cacheSequence has moved since the request began. Otherwise the result is stale and is dropped.
 */
public final class StateCheckRunnable implements Runnable {
    public final AppController model;
    public final ServerSummary result;
    public final long expectedStamp;
    public final int expectedState;

    public StateCheckRunnable(AppController model, int expectedState, long expectedStamp, ServerSummary result) {
        this.model = model;
        this.expectedState = expectedState;
        this.expectedStamp = expectedStamp;
        this.result = result;
    }

    @Override
    public final void run() {
        AppController model = this.model;
        if (!model.closed && this.expectedState == model.stateSequence && this.expectedStamp == model.cacheSequence) {
            ModelUpdater value = new ModelUpdater(result, 0);
            model.postToMain(value);
        }
    }
}
