/*
 * Forwards each PZLogger line to NativeFileLog under the tag "nthbe", mapping the logger's level
 * onto the native one.
 */
package logsink;

import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbekit.NativeFileLog;

/** Appends every log line to the native file log, at the matching level. */
public final class NthbeAppLogFileSink implements PZLogger.Sink {
    @Override
    public void log(PZLogger.LogLevel level, String message) {
        int nativeLevel;
        switch (level) {
            case ERROR:
                nativeLevel = NativeFileLog.ERROR;
                break;
            case WARN:
                nativeLevel = NativeFileLog.WARNING;
                break;
            case INFO:
                nativeLevel = NativeFileLog.INFO;
                break;
            // Any level other than ERROR, WARN and INFO is written at DEBUG.
            default:
                nativeLevel = NativeFileLog.DEBUG;
                break;
        }
        NativeFileLog.write(nativeLevel, "nthbe", message);
    }
}
