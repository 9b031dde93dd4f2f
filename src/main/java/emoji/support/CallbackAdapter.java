/*
 * Holds two untyped slots that each caller casts to the type it needs. The session methods read
 * secondary as a TaggedDispatcher whose target is an AccountCore, and they lock on primary.
 * onFailure reads secondary as a MainViewModel, and onSuccess reads primary as a Consumer. An
 * instance must only meet the calls that match what it was built with, or a cast fails.
 */
package emoji.support;

import app.account.AccountCore;
import app.callbacks.MainViewModel;
import app.dispatch.TaggedDispatcher;

import app.failure.NetworkException;
import callbacks.Callback;

import java.util.function.Consumer;

// Two untyped slots shared by the session gate and result callbacks.
public final class CallbackAdapter implements Callback {
    /**
     * Used as the lock by reconnectIfNeeded, as a String Consumer by onSuccess, and as the active
     * route list by TaskRunner kind 6.
     */
    public Object primary;
    /**
     * Used as a TaggedDispatcher over an AccountCore by the session methods, as a MainViewModel by
     * onFailure, and as the candidate route list by TaskRunner kind 6.
     */
    public Object secondary;

    /**
     * Takes secondary before primary, the reverse of the two-argument constructor; the boolean
     * only tells this overload apart.
     */
    public CallbackAdapter(final Object secondary, final Object primary, final boolean reversed) {
        this.secondary = secondary;
        this.primary = primary;
    }

    public CallbackAdapter(final Object primary, final Object secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Runs reconnectIfNeeded first, then counts a session as present if it is confirmed or
     * restorable. It throws code -13 when a reconnect was started, or when a session is required
     * and absent. Otherwise it returns the presence flag, so with requireSession false and no
     * session it just returns false.
     */
    public boolean checkSession(final boolean requireSession, final String operation) {
        final boolean reconnectIfNeeded = this.reconnectIfNeeded();
        final TaggedDispatcher ref = (TaggedDispatcher) this.secondary;
        boolean hasSession;
        if (!((AccountCore) ref.target).hasConfirmedSession()
                && !AccountCore.hasRestorableSession((AccountCore) ref.target)) {
            hasSession = false;
        } else {
            hasSession = true;
        }
        if (reconnectIfNeeded || (requireSession && !hasSession)) {
            throw NetworkException.create(operation, -13, 0, false, 0, null, true);
        }
        return hasSession;
    }

    /**
     * Acts only when the "native" preference is true and no session is confirmed or restorable. If
     * the account core is then starting or running, it shuts the runtime down and returns true,
     * which makes checkSession throw.
     */
    public boolean reconnectIfNeeded() {
        synchronized (this.primary) {
            if (((AccountCore) ((TaggedDispatcher) this.secondary).target).prefs.getBoolean("native", false)
                    && !((AccountCore) ((TaggedDispatcher) this.secondary).target).hasConfirmedSession()
                    && !AccountCore.hasRestorableSession((AccountCore) ((TaggedDispatcher) this.secondary).target)) {
                final TaggedDispatcher ref = (TaggedDispatcher) this.secondary;
                int n;
                // Locks are taken in this order: primary first, then the AccountCore; the starting
                // and running flags are read together under the core's monitor.
                synchronized ((AccountCore) ref.target) {
                    final AccountCore accountCore = (AccountCore) ref.target;
                    n = !accountCore.starting && !accountCore.running ? 0 : 1;
                }
                if (n != 0) {
                    ((TaggedDispatcher) this.secondary).shutdownRuntime();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * checkSession(true) also lets a session that is only restorable through. The second check
     * then demands a confirmed one: a restorable but unconfirmed session passes the first check
     * and fails here with the "needs a confirmed session" message.
     */
    public void requireConfirmedSession(final String operation) {
        this.checkSession(true, operation);
        final TaggedDispatcher ref = (TaggedDispatcher) this.secondary;
        if (!((AccountCore) ref.target).hasConfirmedSession()) {
            throw NetworkException.create(operation.concat(" needs a confirmed session"), -13, 0, false, 0, null, false);
        }
    }

    @Override
    public void onFailure(final Throwable t) {
        final MainViewModel viewModel = (MainViewModel) this.secondary;
        // The view model's current sessionEpoch is passed with the error, tying it to the session
        // active at delivery time.
        viewModel.handleError(t, viewModel.sessionEpoch);
    }

    @Override
    public void onSuccess(final Object result) {
        // The result must be a String; any other type raises ClassCastException before the
        // consumer runs.
        final String s = (String) result;
        ((Consumer) this.primary).accept(s);
    }

    /**
     * Leaves both slots null, so they must be assigned before any method that casts them.
     */
    public CallbackAdapter() {
    }
}
