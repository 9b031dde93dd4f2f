package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

/**
 * Publishes a summary only if the controller is still open and neither sessionEpoch nor
 * refreshSeq has moved since the request began. Otherwise the result is stale and is dropped.
 */
public final class DisplayPrefsResult implements Runnable {
    public final MainViewModel model;
    public final ServerSummary result;
    public final long expectedStamp;
    public final int expectedState;

    public DisplayPrefsResult(MainViewModel model, int expectedState, long expectedStamp, ServerSummary result) {
        this.model = model;
        this.expectedState = expectedState;
        this.expectedStamp = expectedStamp;
        this.result = result;
    }

    @Override
    public final void run() {
        MainViewModel model = this.model;
        if (!model.closed && this.expectedState == model.sessionEpoch && this.expectedStamp == model.refreshSeq) {
            ModelAssignConsumer value = new ModelAssignConsumer(result, 0);
            model.postToMain(value);
        }
    }
}
