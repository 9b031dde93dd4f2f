/*
 * Creates threads named by kind. Each name runs as a daemon thread, so it does not keep the JVM
 * running at exit.
 */
package app.icons;

import java.util.concurrent.ThreadFactory;

/** Produces a daemon thread carrying a fixed name chosen by its kind. */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable command) {
        // Kinds 0 to 6 each map to one fixed name.
        return switch (kind) {
            case 0 -> {
                Thread thread = new Thread(command, "nthbe-capture-export");
                thread.setDaemon(true);
                yield thread;
            }
            case 1 -> {
                Thread thread = new Thread(command, "nthbe-runtime-snapshot");
                thread.setDaemon(true);
                yield thread;
            }
            case 2 -> {
                Thread thread = new Thread(command, "nthbe-export");
                thread.setDaemon(true);
                yield thread;
            }
            case 3 -> {
                Thread thread = new Thread(command, "nthbe-rule-refresh");
                thread.setDaemon(true);
                yield thread;
            }
            case 4 -> {
                Thread thread = new Thread(command, "nthbekit-udp-relay");
                thread.setDaemon(true);
                yield thread;
            }
            case 5 -> {
                Thread thread = new Thread(command, "nthbekit-session");
                thread.setDaemon(true);
                yield thread;
            }
            case 6 -> {
                Thread thread = new Thread(command, "nthbe-images");
                thread.setDaemon(true);
                yield thread;
            }
            // Any other kind, including negative values, gets the latency-probe name.
            default -> {
                Thread thread = new Thread(command, "nthbe-latency-probe");
                thread.setDaemon(true);
                yield thread;
            }
        };
    }
}
