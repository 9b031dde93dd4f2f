/*
 * Receives one UDP check result for a line and logs it with the line's id and name, unless a newer
 * probe generation has started.
 */
package app.icons;

import app.log.AppLog;
import com.evvivo.nthbekit.CheckCallback;

/** Logs UDP status only for the active probe generation. */
public final class UdpStatusListener implements CheckCallback {
    public final AccountHolder session;
    public final long generation;
    public final long lineId;
    public final String lineName;

    public UdpStatusListener(AccountHolder runtime, long checkGeneration, long candidateId,
                             String name) {
        session = runtime;
        generation = checkGeneration;
        lineId = candidateId;
        lineName = name;
    }

    @Override
    public void onResult(String result, int udpStatus, long latencyMillis) {
        // Status 1 and status 2 each have their own text; every other value is logged as unknown.
        final String status = udpStatus == 1 ? "relays UDP"
            : udpStatus == 2 ? "no UDP relay (UDP off)" : "unknown (UDP relayed)";
        synchronized (session.udpLock) {
            // The check runs under udpLock, so a result whose generation no longer equals
            // udpGeneration is dropped without logging.
            if (generation == session.udpGeneration)
                AppLog.info("Line UDP %d (%s): %s (%s, %d ms)",
                    lineId, lineName, status, result, latencyMillis);
        }
    }
}
