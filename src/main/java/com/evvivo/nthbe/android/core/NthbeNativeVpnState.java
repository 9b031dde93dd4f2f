/*
 * Holds process-wide VPN state in static fields guarded by the class lock and relays it to one
 * state listener and one notice listener. Publishers go through change, which updates the failure,
 * proxy and stopping flags on every call but only notifies when the state or mesh flag actually
 * changes. The state listener is called after the lock is released, so it can call back into this
 * class. Failure codes are kept apart from the state and consumed once by takeFailure. A notice
 * posted while no one listens is held and handed to the next observer if it is at most ten minutes
 * old.
 */
package com.evvivo.nthbe.android.core;

import com.evvivo.nthbe.android.nthbe.domain.VpnConnectionState;

public final class NthbeNativeVpnState {
    public interface Listener {
        void onStateChanged(VpnConnectionState state);
    }

    public interface NoticeListener {
        void onNotice(String message);
    }

    /**
     * 10 * 60 seconds in nanoseconds is 600,000,000,000; the long literal keeps the product from
     * overflowing int.
     */
    private static final long NOTICE_MAX_AGE_NANOS = 10 * 60 * 1000000000L;
    /**
     * One code is held at a time; recordFailure overwrites it and takeFailure returns it and
     * resets it to FAILURE_NONE.
     */
    public static final int FAILURE_NONE = 0;
    public static final int FAILURE_RULES_UNSUPPORTED = 1;
    public static final int FAILURE_PLAN_EXPIRED = 2;
    public static final int FAILURE_PLAN_INACTIVE = 3;
    public static final int FAILURE_SERVER_REQUIRED = 4;
    public static final int FAILURE_SESSION_ENDED = 5;

    /**
     * Starts as STOPPED, which is what observe reports before anything is published.
     */
    private static VpnConnectionState state = VpnConnectionState.STOPPED;
    private static boolean meshOnly;
    private static boolean proxyFailed;
    private static boolean stopping;
    private static int failure = FAILURE_NONE;
    /**
     * Only the latest unheard notice is held; posting another one replaces it and its timestamp.
     */
    private static String pendingNotice;
    private static long pendingNoticeAt;
    private static NoticeListener noticeListener;
    private static Listener listener;

    private NthbeNativeVpnState() {
    }

    public static void publish(VpnConnectionState nextState) {
        // A null mesh flag tells change to keep the current meshOnly value.
        change(nextState, null, false);
    }

    public static void publish(VpnConnectionState nextState, boolean nextMeshOnly) {
        change(nextState, nextMeshOnly, false);
    }

    public static void publishStopping() {
        // Stopping is published as CONNECTING with the stop flag set, so observers see a
        // transition rather than a new state.
        change(VpnConnectionState.CONNECTING, null, true);
    }

    private static void change(VpnConnectionState nextState, Boolean requestedMeshOnly, boolean stopRequested) {
        Listener callbackListener;
        synchronized (NthbeNativeVpnState.class) {
            // null keeps the previous mesh flag, e.g. publish(RUNNING) after publish(CONNECTING,
            // true) stays mesh-only.
            boolean nextMeshOnly = requestedMeshOnly == null ? meshOnly : requestedMeshOnly;
            // The proxy failure survives only into RUNNING in mesh-only mode; publishing
            // CONNECTING or a non-mesh RUNNING clears it.
            proxyFailed = proxyFailed && nextState == VpnConnectionState.RUNNING && nextMeshOnly;
            // Entering CONNECTING or RUNNING wipes a recorded failure unless the proxy failure is
            // still set.
            if (!proxyFailed && (nextState == VpnConnectionState.CONNECTING
                    || nextState == VpnConnectionState.RUNNING)) {
                failure = FAILURE_NONE;
            }
            // A stop request sets the flag; it survives plain state updates until the VPN stops or fails.
            stopping = stopRequested
                    || (stopping && requestedMeshOnly == null
                    && nextState != VpnConnectionState.STOPPED
                    && nextState != VpnConnectionState.ERROR);
            // The flags above are already updated when this returns, so a repeated state still
            // clears failures or the stop flag.
            if (state == nextState && meshOnly == nextMeshOnly) {
                return;
            }
            state = nextState;
            meshOnly = nextMeshOnly;
            // The listener is read under the lock but called outside it, so a listener can call
            // back into this class without holding the lock.
            callbackListener = listener;
        }
        if (callbackListener != null) {
            callbackListener.onStateChanged(nextState);
        }
    }

    public static synchronized boolean meshOnly() {
        return meshOnly;
    }

    /**
     * Only one listener is kept; a new one replaces the old and is called at once, still under the
     * lock, with the current state.
     */
    public static synchronized void observe(Listener nextListener) {
        listener = nextListener;
        if (nextListener != null) {
            nextListener.onStateChanged(state);
        }
    }

    /**
     * Registering any non-null listener drops the held notice, even one too old to deliver; a null
     * listener leaves it in place.
     */
    public static void observeNotices(NoticeListener nextListener) {
        String pending = null;
        synchronized (NthbeNativeVpnState.class) {
            noticeListener = nextListener;
            if (nextListener != null && pendingNotice != null
                    && System.nanoTime() - pendingNoticeAt <= NOTICE_MAX_AGE_NANOS) {
                pending = pendingNotice;
            }
            if (nextListener != null) {
                pendingNotice = null;
            }
        }
        if (pending != null) {
            nextListener.onNotice(pending);
        }
    }

    /**
     * Blank messages are ignored; with no listener the message is held for observeNotices instead
     * of being delivered.
     */
    public static void postNotice(String message) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        NoticeListener current;
        synchronized (NthbeNativeVpnState.class) {
            current = noticeListener;
            if (current == null) {
                pendingNotice = message;
                pendingNoticeAt = System.nanoTime();
            }
        }
        if (current != null) {
            current.onNotice(message);
        }
    }

    /**
     * Clears only if the given listener is the registered one, so an older observer cannot remove
     * a newer one.
     */
    public static synchronized void stopObserving(Listener active) {
        if (listener == active) {
            listener = null;
        }
    }

    public static synchronized boolean stopping() {
        return stopping;
    }

    public static synchronized VpnConnectionState current() {
        return state;
    }

    public static synchronized void recordFailure(int nextFailure) {
        failure = nextFailure;
    }

    public static synchronized void recordProxyFailure() {
        proxyFailed = true;
    }

    /**
     * Read-and-reset, so each recorded failure is reported once.
     */
    public static synchronized int takeFailure() {
        int current = failure;
        failure = FAILURE_NONE;
        return current;
    }

    public static synchronized boolean proxyFailed() {
        return proxyFailed;
    }
}
