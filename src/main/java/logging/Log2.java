package logging;

import com.evvivo.nthbe.android.core.log.PZLogger;

/** The name the newer code logs under; the logger is PZLogger. */
public final class Log2 extends PZLogger {
    private Log2() {
    }
}
