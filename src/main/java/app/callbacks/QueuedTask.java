package app.callbacks;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * One request of the view model's serial queue (ConnectQueue): the supplier runs on the executor,
 * afterMain runs on the main thread with its result, then task follows. Requests of an older
 * session epoch are dropped.
 */
public final class QueuedTask {
    public final Executor executor;
    public final Supplier supplier;
    public final Runnable afterMain;
    public final Runnable task;
    public final int epoch;

    public QueuedTask(Executor executor, Supplier supplier, Runnable afterMain, Runnable task, int epoch) {
        this.executor = executor;
        this.supplier = supplier;
        this.afterMain = afterMain;
        this.task = task;
        this.epoch = epoch;
    }
}
