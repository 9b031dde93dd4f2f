package app.ui;

import android.widget.ImageView;

import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * When the pool rejects a request, drops the oldest queued load (cancelling it and detaching it
 * from its views) and submits the rejected request again.
 */
public final class ImageLoadRejectionHandler implements RejectedExecutionHandler {

    public final androidx.appcompat.widget.ServerLogoLoader loader;

    public ImageLoadRejectionHandler(androidx.appcompat.widget.ServerLogoLoader loader) {
        this.loader = loader;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        if (executor.isShutdown()) return;
        /* Cancel the oldest queued load to free a slot for the new request. */
        Runnable evicted = executor.getQueue().poll();
        if (evicted instanceof IconLoadTask) {
            IconLoadTask task = (IconLoadTask) evicted;
            task.cancelled = true;
            // The entry is removed only while the key still maps to this task, so a newer load for
            // the same key stays registered.
            if (((HashMap) loader.loadsByKey).get(task.key) == task) ((HashMap) loader.loadsByKey).remove(task.key);
            for (ImageTarget w : (java.util.List<ImageTarget>) task.waiters) {
                ImageView v = (ImageView) w.viewRef.get();
                // The same check runs per view, so a view already bound to another load keeps that
                // binding.
                if (v != null && ((WeakHashMap) loader.loadsByView).get(v) == task) ((WeakHashMap) loader.loadsByView).remove(v);
                if (w.request != null) w.request.updateVisibility(false);
            }
            task.waiters.clear();
        }
        executor.execute(r);
    }
}
