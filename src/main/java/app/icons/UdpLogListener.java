/*
 * Logs the result of a UDP relay check for one line and turns the result code into text. It logs
 * only while the backend's generation, compared under the backend lock, still equals the one
 * captured when the listener was created.
 */
package app.icons;

import app.logging.AppLog;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.CheckCallback;

public final class UdpLogListener implements CheckCallback {
    public final NthbeNativeAccountBackend backend;
    public final long sessionId;
    public final long lineId;

    public UdpLogListener(NthbeNativeAccountBackend backend, long sessionId, long lineId) {
        this.backend = backend;
        this.sessionId = sessionId;
        this.lineId = lineId;
    }

    @Override
    public final void onResult(String path, int code, long time) {
        Object[] args = new Object[4];
        args[0] = this.lineId;
        // Codes 1 and 2 have their own labels, and any other code, such as 0, is logged as
        // unknown.
        args[1] = code == 1 ? "relays UDP" : code == 2 ? "no UDP relay (UDP off)" : "unknown (UDP relayed)";
        args[2] = path;
        args[3] = time;
        AccountHolder backend = this.backend.runtime;
        long sessionId = this.sessionId;
        synchronized(backend.lock) {
            // Only log results for the current selection.
            if(sessionId == backend.generation) {
                AppLog.info("Line UDP %d: %s (%s, %d ms)", args);
            }
        }
    }
}
