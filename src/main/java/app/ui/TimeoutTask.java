package app.ui;

/**
 * A reachability probe that took too long: the probe ends as unreachable and the rows show it.
 */
public final class TimeoutTask implements Runnable {
    public final int kind;
    public final NetworkMonitor monitor;

    public TimeoutTask(int kind, NetworkMonitor monitor) {
        this.kind = kind;
        this.monitor = monitor;
    }

    @Override
    public void run() {
        if (!monitor.probing) return;
        // A late probe result of this generation is dropped.
        monitor.generation++;
        monitor.probing = false;
        monitor.detail = "-";
        monitor.reachable = false;
        monitor.pushToUi();
    }
}
