package app.callbacks;

import java.lang.reflect.Method;

/**
 * After a queued rule or mode change: asks the runtime off the main thread whether the routing
 * changed, then hands the answer to DialogTask kind 0, which runs the reconnect task if so.
 */
public final class DelayedTask implements Runnable {
    public final ConnectQueue queue;
    public final int generation;
    public final Runnable task;
    public final int kind;

    public DelayedTask(ConnectQueue queue, int generation, Runnable task, int kind) {
        this.queue = queue;
        this.generation = generation;
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainViewModel controller = queue.host.controller;
        boolean reconnect = false;
        Method routingChanged = controller.settingsStore.routingChangedMethod;
        if (routingChanged != null) {
            try {
                reconnect = Boolean.TRUE.equals(routingChanged.invoke(null));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // An unanswered check counts as no change.
            }
        }
        controller.mainHandler.post(new DialogTask(queue, generation, reconnect, task, 0));
    }
}
