/*
 * Logs native UDP probe events with the stored generation, server name and a description of the
 * result type. Each event is logged only when the listener's id matches the core's epoch, which is
 * read under the core's lock.
 */
package app.account;

import com.evvivo.nthbekit.NativeEventListener;

import logging.Log2;

public final class UdpProbeListener implements NativeEventListener {

    public final AccountCore backend;
    public final long id;
    public final long generation;
    public final String serverName;

    public UdpProbeListener(AccountCore backend, long id, long generation, String serverName) {
        this.backend = backend;
        this.id = id;
        this.generation = generation;
        this.serverName = serverName;
    }

    @Override
    public final void onEvent(String status, int type, long deadline) {
        long generation = this.generation;
        String serverName = this.serverName;
        // Types 1 and 2 map to fixed descriptions, and every other type is logged as unknown.
        String value = type == 1 ? "relays UDP" : type == 2 ? "no UDP relay (UDP off)" : "unknown (UDP relayed)";
        Object[] args = new Object[]{generation, serverName, value, status, deadline};
        synchronized (backend.lock) {
            // Only log results that belong to the current connection attempt.
            if (this.id == backend.epoch) Log2.info("Line UDP %d (%s): %s (%s, %d ms)", args);
        }
    }
}
