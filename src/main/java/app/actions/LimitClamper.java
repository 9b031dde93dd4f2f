/*
 * Sets an AppState's maxRows to the requested limit plus 100, kept between 100 and 256. For
 * example, 50 gives 150, 200 gives 256, and -300 gives 100.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.AppState;

import java.util.function.Consumer;

public final class LimitClamper implements Consumer {
    public final int limit;

    public LimitClamper(int limit) {
        this.limit = limit;
    }

    @Override
    public final void accept(Object value) {
        AppState state = (AppState) value;
        int requested = limit;
        // The addition is done in int. A request within 100 of Integer.MAX_VALUE wraps to a
        // negative number and is clamped to 100.
        int limit = Math.max((int) 100, Math.min((int) 256, (int) requested + 100));
        state.getClass();
        state.maxRows = limit;
    }
}
