/*
 * Receives native UDP-relay events for one server line and logs them. It logs only while the
 * selection generation it was created with is still the account's current one.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeEventListener;

import logging.Log;

public final class LineUdpReporter implements NativeEventListener {
    public final NthbeNativeAccountBackend backend;
    public final long generation;
    public final long lineId;

    public LineUdpReporter(NthbeNativeAccountBackend backend, long generation, long lineId) {
        this.backend = backend;
        this.generation = generation;
        this.lineId = lineId;
    }

    @Override
    public final void onEvent(String reason, int status, long received) {
        // Status 1 and status 2 have fixed texts; any other value, 0 included, falls through to
        // the unknown text.
        String parsedStatus = status == 1
                ? "relays UDP"
                : status == 2 ? "no UDP relay (UDP off)" : "unknown (UDP relayed)";
        Object[] values = {lineId, parsedStatus, reason, received};
        AccountCore account = backend.sharedAccount;
        // A stale reporter, whose generation no longer matches, drops its event without logging
        // anything.
        synchronized (account.selectionLock) {
            // Only report for the selection that is still current
            if (generation == account.selectionGeneration) {
                Log.info(
                        "Line UDP %d: %s (%s, %d ms)",
                        values
                );
            }
        }
    }
}
