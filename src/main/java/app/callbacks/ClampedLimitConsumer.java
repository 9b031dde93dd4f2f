/*
 * Sets AppState.limit to the given limit plus 100, clamped to the range 100..256. For example, 200
 * gives 256 and -50 gives 100.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;

import java.util.function.Consumer;

public final class ClampedLimitConsumer implements Consumer {
    public final int limit;

    public ClampedLimitConsumer(int limit) {
        this.limit =limit;
    }

    @Override
    public final void accept(Object obj) {
        AppState state = (AppState) obj;
        int atleast = 100;
        int increment=100;
        int setpoint = limit + increment;
        int maxv=256;
        (state).limit = Math.max(atleast, Math.min(maxv, setpoint));
    }
}
