package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.Page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * An account request's result for the screen state. Kind 2: deleting the account failed with the
 * message; 3: the first page of servers arrived; any other kind: setting the service language
 * failed with the error.
 */
public final class CallbackResultTask implements Consumer {
    public final Object owner;
    public final int kind;
    public final Object value;

    public CallbackResultTask(Object owner, int kind, Object value) {
        this.owner = owner;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void accept(Object o) {
        AppState state = (AppState) o;
        switch (kind) {
            case 2:
                state.loading = false;
                state.lastMessage = (String) value;
                return;
            case 3: {
                Page page = (Page) value;
                state.loading = false;
                state.locked = false;
                state.routes = Collections.unmodifiableList(new ArrayList<>(page.items));
                state.busy = true;
                state.index = page.total;
                state.paused = page.hasMore;
                state.online = false;
                return;
            }
            default:
                state.lastMessage = ((SessionErrorCallback) owner).controller.errorText((Throwable) value);
        }
    }
}
