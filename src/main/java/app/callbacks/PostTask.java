package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbe.android.nthbe.domain.LongMap;
import com.evvivo.nthbe.android.nthbe.domain.RateSample;
import com.evvivo.nthbe.android.nthbe.domain.TrafficSnapshot;

/**
 * A poll result handed to the main thread (ReadTask, ReflectiveCallTask). The in-flight flag is
 * cleared; a result of an older schedule is then dropped. Otherwise the result is applied (kind 3 the
 * mesh state, 4 the runtime snapshot with the rate since the previous one, 5 the rule hits) and
 * the next poll is scheduled.
 */
public final class PostTask implements Runnable {
    public final MainViewModel model;
    public final int scheduleId;
    public final Object value;
    public final int kind;

    public PostTask(MainViewModel model, int scheduleId, Object value, int kind) {
        this.model = model;
        this.scheduleId = scheduleId;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The in-flight flag is cleared first: a result of an older schedule still frees the slot
        // for the next poll (NthbeViewModel.finishRuntimeSnapshot does the same).
        model.noticeShown = false;
        if (model.closed || scheduleId != model.scheduleCount) return;
        AppState current = model.currentState();
        if (!model.shouldPoll(current)) return;
        switch (kind) {
            case 3:
                if (value != null) model.postToMain(state -> ((AppState) state).setPlatform((DownloadState) value));
                break;
            case 4:
                if (value != null) {
                    TrafficSnapshot snapshot = (TrafficSnapshot) value;
                    RateSample rate = rateSince(model.pendingState, snapshot);
                    model.pendingState = snapshot;
                    model.postToMain(state -> {
                        ((AppState) state).traffic = snapshot;
                        ((AppState) state).rate = rate;
                    });
                }
                break;
            default:
                if (value != null) model.postToMain(state -> ((AppState) state).counters = (LongMap) value);
                break;
        }
        model.mainHandler.postDelayed(model.refreshRunnable, MainViewModel.pollInterval(model.currentState()));
    }

    /**
     * Upload and download bytes per second between two snapshots (sampledAtNanos holds the time the
     * snapshot was taken, in nanoseconds); zero without a previous one, or over an interval under
     * 0.2 s or over 10 s.
     */
    public static RateSample rateSince(TrafficSnapshot previous, TrafficSnapshot current) {
        if (previous == null) return RateSample.ZERO;
        long elapsed = current.sampledAtNanos - previous.sampledAtNanos;
        if (elapsed < 200_000_000L || elapsed > 10_000_000_000L) return RateSample.ZERO;
        return new RateSample(RateSample.bytesPerSecond(previous.uploadBytes, current.uploadBytes, elapsed),
                RateSample.bytesPerSecond(previous.downloadBytes, current.downloadBytes, elapsed));
    }
}
