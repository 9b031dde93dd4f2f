/*
 * Keeps the service state, the keep-alive intent and the retry bookkeeping in static fields
 * guarded by the class lock, and forwards changes to the registered handles. applyState updates
 * this state and pushes it to the watcher behind handle. setSession registers the session handle
 * and hands it a recent cached token at most once.
 */
package app.icons;

import app.actions.HomeViewModel;
import app.checkout.CheckoutWatcher;
import app.dispatch.ViewModelAction;
import app.handles.SessionHandle;


/**
 * Holds the shared service state shown by the UI and the handles that observe it.
 */
public abstract class ConnectionState {
    public static boolean keepAlive;
    public static boolean active;
    public static SessionHandle handle;
    public static SessionHandle sessionRef;
    public static String cachedToken;
    /**
     * setSession compares this value against System.nanoTime, so it must be a nanoTime reading.
     */
    public static long cachedAt;
    public static boolean running;
    public static com.evvivo.nthbe.android.nthbe.domain.ConnectionState state =
        com.evvivo.nthbe.android.nthbe.domain.ConnectionState.STOPPED;
    public static int attempts = 0;

    /** Applies a UI service-state transition while preserving user/service intent. */
    public static void applyState(com.evvivo.nthbe.android.nthbe.domain.ConnectionState nextState, Boolean nextKeepAlive, boolean userInitiated) {
        final com.evvivo.nthbe.android.nthbe.domain.ConnectionState state2;
        final SessionHandle ref;
        synchronized (ConnectionState.class) {
            final boolean nextIntent = nextKeepAlive != null ? nextKeepAlive.booleanValue() : keepAlive;
            // running stays true only if it was already true, the next state is RUNNING and the
            // resulting intent is on. Any other transition clears it.
            running = running && nextState == com.evvivo.nthbe.android.nthbe.domain.ConnectionState.RUNNING && nextIntent;
            if (!running && (nextState == com.evvivo.nthbe.android.nthbe.domain.ConnectionState.CONNECTING
                || nextState == com.evvivo.nthbe.android.nthbe.domain.ConnectionState.RUNNING))
                attempts = 0;
            // Because && binds tighter than ?:, active becomes true when the change is
            // user-initiated, or when it was already true, nextKeepAlive is null and the next
            // state is neither STOPPED nor ERROR. For example, active true, RUNNING, null intent
            // and not user-initiated keeps it true, while the same call with STOPPED clears it.
            active = !userInitiated && (!active || nextKeepAlive != null
                || nextState == com.evvivo.nthbe.android.nthbe.domain.ConnectionState.STOPPED
                || nextState == com.evvivo.nthbe.android.nthbe.domain.ConnectionState.ERROR) ? false : true;
            // running, attempts and active have already been updated even when this early return
            // skips notifying the watcher.
            if (state == nextState && keepAlive == nextIntent)
                return;
            state = nextState;
            keepAlive = nextIntent;
            state2 = nextState;
            ref = handle;
        }
        if (ref != null) {
            final CheckoutWatcher watcher = (CheckoutWatcher) ref.target;
            final boolean currentKeepAlive;
            // keepAlive is read again under the lock because another applyState call may have
            // changed it after the first block. The view model itself is called without holding
            // the lock.
            synchronized (ConnectionState.class) {
                currentKeepAlive = keepAlive;
            }
            watcher.state = state2;
            watcher.keepAlive = currentKeepAlive;
            ((HomeViewModel) watcher.owner.viewModel).setServiceState(state2, currentKeepAlive);
        }
    }

    /** Publishes the session handle and hands it the cached value if that is at most ten minutes old. */
    public static void setSession(SessionHandle sessionHandle) {
        final String shouldUseDeviceCache;
        synchronized (ConnectionState.class) {
            sessionRef = sessionHandle;
            // 600_000_000_000 ns is 600 s, the ten minutes in the method comment. The token is
            // cleared whenever a non-null handle arrives, so a stale or already-used token is
            // never handed out later.
            shouldUseDeviceCache = sessionHandle != null && cachedToken != null
                && System.nanoTime() - cachedAt <= 600_000_000_000L ? cachedToken : null;
            if (sessionHandle != null)
                cachedToken = null;
        }
        if (shouldUseDeviceCache != null) {
            final HomeViewModel viewModel = (HomeViewModel) sessionHandle.target;
            viewModel.handler.post(new ViewModelAction(viewModel, 8, shouldUseDeviceCache));
        }
    }

    public static synchronized void setAttempts(int nextAttempts) {
        attempts = nextAttempts;
    }

    public static synchronized boolean isActive() {
        return active;
    }
}
