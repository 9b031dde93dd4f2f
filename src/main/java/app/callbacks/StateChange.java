package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;

import java.util.function.Consumer;

/**
 * New capture filters (route and protocol): the capture list starts again at its first 100
 * records, and the shown snapshot is dropped until the next poll.
 */
public final class StateChange implements Consumer {
    public final RouteAction route;
    public final int kind;
    public final StatusFilter protocol;

    public StateChange(RouteAction route, int kind, StatusFilter protocol) {
        this.route = route;
        this.kind = kind;
        this.protocol = protocol;
    }

    @Override
    public void accept(Object o) {
        AppState state = (AppState) o;
        state.routeAction = route;
        state.protocol = protocol;
        state.limit = 100;
        state.traffic = null;
    }
}
