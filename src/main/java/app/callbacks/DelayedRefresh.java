package app.callbacks;

import android.os.SystemClock;

import java.util.function.Supplier;

/**
 * Runs on the view model's background executor: waits until runAt (uptime), drops the work when
 * the session epoch changed or the view model closed, else gets the Runnable from the supplier
 * off the main thread and posts it to the main thread.
 */
public final class DelayedRefresh implements Runnable {
    public final MainViewModel model;
    public final int epoch;
    public final Supplier supplier;
    public final long runAt;

    public DelayedRefresh(MainViewModel model, int epoch, Supplier supplier, long runAt) {
        this.model = model;
        this.epoch = epoch;
        this.supplier = supplier;
        this.runAt = runAt;
    }

    @Override
    public void run() {
        long wait = runAt - SystemClock.uptimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (model.closed || epoch != model.sessionEpoch) return;
        Runnable result = (Runnable) supplier.get();
        if (result != null) model.mainHandler.post(result);
    }
}
