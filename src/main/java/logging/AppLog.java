package logging;

import com.evvivo.nthbe.android.core.log.PZLogger;

/** The name the newer code logs under; the logger is PZLogger. */
public final class AppLog extends PZLogger {
    private AppLog() {
    }
}
