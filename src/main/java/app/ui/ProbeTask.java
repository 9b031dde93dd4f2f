package app.ui;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * The reachability probe of the network rows, on the monitor's worker: a TCP connection to port
 * 53 of each DNS server in turn; the first that answers gives the round trip. The result goes to
 * the main handler and counts only for the generation it was started in.
 */
public final class ProbeTask implements Runnable {
    public static final int TIMEOUT_MS = 3000;

    public final int generation;
    public final int kind;
    public final NetworkMonitor monitor;

    public ProbeTask(int generation, int kind, NetworkMonitor monitor) {
        this.generation = generation;
        this.kind = kind;
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.handler.postDelayed(monitor.timeoutTask, TIMEOUT_MS * NetworkMonitor.DNS_SERVERS.length + 1000L);
        long millis = -1L;
        for (String server : NetworkMonitor.DNS_SERVERS) {
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server, 53), TIMEOUT_MS);
                millis = (System.nanoTime() - start) / 1000000L;
                break;
            } catch (IOException ignored) {
                // The next server is tried.
            }
        }
        long result = millis;
        monitor.handler.post(() -> {
            if (generation != monitor.generation || !monitor.registered) return;
            monitor.handler.removeCallbacks(monitor.timeoutTask);
            monitor.probing = false;
            monitor.reachable = result >= 0L;
            monitor.detail = result >= 0L ? String.format(Locale.ROOT, "%d ms", result) : "-";
            monitor.pushToUi();
        });
    }
}
