package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;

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
            case 3:
                // Loading ends, and the first page is stored as each later page is (StateApplier 13).
                state.loading = false;
                new StateApplier(13, value).accept(state);
                return;
            default:
                state.lastMessage = ((SessionErrorCallback) owner).controller.errorText((Throwable) value);
        }
    }
}
