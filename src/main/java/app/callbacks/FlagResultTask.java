package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;

/** Puts whether diagnostics can be exported (read off the main thread) into the screen state. */
public final class FlagResultTask implements Runnable {
    public final MainViewModel model;
    public final boolean enabled;
    public final int kind;

    public FlagResultTask(MainViewModel model, boolean enabled, int kind) {
        this.model = model;
        this.enabled = enabled;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!model.closed) model.postToMain(state -> ((AppState) state).pinned = enabled);
    }
}
