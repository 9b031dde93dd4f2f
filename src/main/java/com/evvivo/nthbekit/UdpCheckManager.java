/*
 * Runs UDP relay checks for proxies, one at a time. checkProxy gives each request a new
 * generation, cancels the active check and fails the queued one. It then consults the cached
 * verdict and the native policy, and queues the request as pendingCheck for a single-worker
 * executor only if nothing changed meanwhile. generation, tunnelEpoch, pendingCheck, activeCheck
 * and closed are guarded by lock. Verdict preferences are guarded by the process-wide prefsLock
 * and stored as "available:<ms>" or "unavailable:<ms>". shutdown and close cancel both checks, and
 * close also stops the worker and policy.
 */
package com.evvivo.nthbekit;

import android.content.SharedPreferences;

import app.icons.NamedThreadFactory;
import app.icons.TunnelConfigurer;
import app.icons.VpnActiveCheck;
import app.icons.VpnSocketProtector;

import store.ModeStore;

import com.evvivo.nthbe.android.core.NthbeNativeVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

/**
 * Runs one UDP association check at a time: a newer request drops the queued
 * one and cancels the active one, and closing stops the runner. Verdicts are
 * cached per proxy in preferences with a millisecond timestamp.
 */
public final class UdpCheckManager implements AutoCloseable {

    /**
     * One factory is shared by every manager's executor.
     */
    public static final NamedThreadFactory threadFactory = new NamedThreadFactory(4);

    // Serializes verdict reads and writes across all managers in the process.
    public static final Object prefsLock = new Object();

    public final ModeStore prefsStore;
    public final LongSupplier timeSource;
    public final DoubleSupplier elapsedClock;
    public final ThreadPoolExecutor executor;
    public final Object lock = new Object();
    public final NativeUdpCapabilityPolicy udpPolicy;
    /**
     * Incremented by each checkProxy and each shutdown; a request is queued only if this still
     * equals its own generation.
     */
    public long generation;
    /**
     * Copied into each request; if it differs when queuing, the request is dropped as "a tunnel
     * started".
     */
    public long tunnelEpoch;
    /**
     * At most one request waits here; a newer request or shutdown takes it out and fails it.
     */
    public CheckRequest pendingCheck;
    public CheckRequest activeCheck;
    /**
     * Set only by shutdown(true); afterwards checkProxy reports "not checked: closed" and further
     * shutdowns return at once.
     */
    public boolean closed;

    public UdpCheckManager(ModeStore prefs, ClockSource clock) {
        this.elapsedClock = new NanoClock();
        this.prefsStore = prefs;
        this.timeSource = clock;
        // One worker with a queue of one and DiscardPolicy: excess submissions are dropped
        // silently rather than throwing, so the catch around execute does not see rejections.
        this.executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1),
            threadFactory,
            new ThreadPoolExecutor.DiscardPolicy());
        // The worker thread ends after 30 seconds idle and is recreated on the next submission.
        this.executor.allowCoreThreadTimeOut(true);
        this.udpPolicy = new NativeUdpCapabilityPolicy();
    }

    /** Parses the number after the first ':' of a cached entry; -1 if it is missing or invalid. */
    public static long parseTimestamp(String entry) {
        int separator = entry == null ? -1 : entry.indexOf(':');
        if (separator < 0) return -1;
        int start = separator + 1;
        int end = entry.length();
        // One leading '+' is accepted, so "available:+42" gives 42, while "available:" gives -1.
        if (start < end && entry.charAt(start) == '+') start += 1;
        // Long.MAX_VALUE has 19 digits, so longer strings cannot fit and are rejected.
        if (start == end || end - start > 19) return -1;
        long value = 0;
        for (int index = start; index < end; index += 1) {
            int digit = entry.charAt(index) - '0';
            if (digit < 0 || digit > 9) return -1;
            // Rejects overflow before it happens: "9223372036854775808" fails here on its last
            // digit and returns -1.
            if (value > (Long.MAX_VALUE - digit) / 10) return -1;
            value = value * 10 + digit;
        }
        return value;
    }

    /** Reads this proxy's cached verdict, removing the entry when it is invalid or no longer usable. */
    public int cachedVerdict(String proxyKey) {
        synchronized (prefsLock) {
            String entry = null;
            try {
                // getString throws ClassCastException when a non-string value is stored under the
                // key.
                entry = ((SharedPreferences) prefsStore.preferences).getString(proxyKey, null);
            } catch (ClassCastException ex) {
                // A value of another type under this key is removed.
                ((SharedPreferences) prefsStore.preferences).edit().remove(proxyKey).apply();
            }
            // No entry means no cached verdict (0).
            if (entry == null) return 0;
            long nowMilliseconds = timeSource.getAsLong();
            // 1 is available, 2 is unavailable, and any other prefix is 0, treated as invalid.
            int kind = entry.startsWith("available:")
                ? 1
                : entry.startsWith("unavailable:")
                    ? 2
                    : 0;
            long measuredAt = parseTimestamp(entry);
            // Milliseconds become fractional seconds for the native policy; a zero result means
            // the entry is not usable.
            int result = kind == 0 || measuredAt < 0
                ? 0
                : NativeUdpCapabilityPolicy.cached(
                    kind,
                    measuredAt / 1000.0,
                    nowMilliseconds / 1000.0);
            // Removing the entry stops later reads from reevaluating it.
            if (result == 0) ((SharedPreferences) prefsStore.preferences).edit().remove(proxyKey).apply();
            return result;
        }
    }

    /**
     * Checks the proxy's UDP relay in the background unless a cached verdict
     * or the native policy makes that unnecessary. A newer request replaces
     * this one.
     *
     * @param skipCheck checked on the worker thread and again before a verdict
     *                  is accepted.
     */
    public void checkProxy(
        NativeProfile profile,
        String proxyKey,
        VpnActiveCheck skipCheck,
        VpnSocketProtector socketProtector,
        CheckCallback callback
    ) {
        // A null profile throws here, before any state changes or report.
        final TunnelConfigurer tunnelConfigurer = new TunnelConfigurer(Objects.requireNonNull(profile), socketProtector);
        final CheckTask startCheck = new CheckTask(4, profile);
        Objects.requireNonNull(proxyKey);
        final boolean closedAtStart;
        final long requestGeneration;
        final long requestTunnelEpoch;
        final CheckRequest request;
        final CheckRequest replacedCheck;
        // Reading closed and bumping generation in one lock step makes this request the newest.
        // For example, generation 5 gives request 6, and a later call making 7 causes this one to
        // be dropped at the recheck.
        synchronized (lock) {
            closedAtStart = closed;
            if (closedAtStart) {
                requestGeneration = 0;
                requestTunnelEpoch = 0;
                replacedCheck = null;
            } else {
                requestGeneration = generation + 1;
                generation = requestGeneration;
                // Only the cancellation flag is set here; the active check is not reported, unlike
                // the replaced pending one.
                if (activeCheck != null) {
                    if (activeCheck.dropReason == null) {
                        // The first drop reason is kept if one was already set.
                        activeCheck.dropReason = "dropped: replaced";
                    }
                    activeCheck.cancelled.set(true);
                }
                replacedCheck = pendingCheck;
                pendingCheck = null;
                requestTunnelEpoch = tunnelEpoch;
            }
        }
        // Created even when closed, so the finally below can report through it.
        final CheckRequest created = new CheckRequest(
            requestGeneration,
            requestTunnelEpoch,
            tunnelConfigurer,
            startCheck,
            proxyKey,
            skipCheck,
            callback);
        request = created;
        // Failed outside the lock, so its done action and callback run without holding it.
        if (replacedCheck != null) replacedCheck.fail(0, "dropped: replaced");

        boolean accepted = false;
        String result = "check failed";
        int receivedStatus = 0;
        try {
            if (closedAtStart) {
                result = "not checked: closed";
                return;
            }
            int cached = cachedVerdict(proxyKey);
            // The network counts as usable unless nothing is cached and it is unusable.
            int decision = udpPolicy.decide(proxyKey, cached, false,
                cached != 0
                    || !NthbeNativeVpnService.isNetworkUnusable(),
                true,
                elapsedClock.getAsDouble());
            // A decision of 1 or 2 is reported as "kept" with that value as the status, matching
            // the cached kinds.
            if (decision == 1
                || decision == 2) {
                receivedStatus = decision;
                result = "kept";
                return;
            }

            // Any decision other than 3 ends without a check; 4 means a retry cooldown.
            if (decision != 3) {
                result = decision == 4
                    ? "not checked: retry cooldown"
                    : "not checked now: a tunnel carries the proxy, or no usable network";
                return;
            }

            // Queue the request only if nothing closed, started a tunnel or replaced it meanwhile.
            final boolean start;
            // The lock was released during the cache and policy steps, so closing, a new tunnel
            // epoch or a newer request is rechecked here.
            synchronized (lock) {
                if (closed) {
                    result = "not checked: closed";
                    return;
                }
                if (tunnelEpoch != requestTunnelEpoch) {
                    result = "dropped: a tunnel started";
                    return;
                }
                start = generation == requestGeneration;
                if (start) {
                    pendingCheck = request;
                }
            }
            if (!start) {
                result = "dropped: replaced";
                return;
            }
            accepted = true;
        } catch (RuntimeException ex) {
            result = "check failed: " + ex.getMessage();
            return;
        } finally {
            // Covers every early return and caught exception, so an unqueued request is reported
            // exactly once.
            if (!accepted) request.fail(receivedStatus, result);
        }

        try {
            // The worker task is given the manager, not the request.
            executor.execute(new CheckTask(0, this));
        } catch (RuntimeException | OutOfMemoryError ex) {
            // The request is failed only if it is still pending; if a newer request or shutdown
            // took it, that path already reported it.
            boolean removedQueued;
            synchronized (lock) {
                removedQueued = pendingCheck == request;
                if (removedQueued) {
                    pendingCheck = null;
                }
            }
            if (removedQueued) {
                request.fail(0, "not checked: no thread (" + ex + ")");
            }
        }
    }

    /** Stores a verdict for the proxy under the preferences lock. */
    public void recordVerdict(int verdict, String proxyKey) {
        synchronized (prefsLock) { storeVerdict(verdict, proxyKey); }
    }

    /** Cancels the queued and the active check and stops the worker. */
    @Override
    public void close() {
        shutdown(true);
    }

    /**
     * Does not lock by itself; recordVerdict calls it under prefsLock.
     */
    public void storeVerdict(int verdict, String proxyKey) {
        long nowMilliseconds = timeSource.getAsLong();
        SharedPreferences preferences = (SharedPreferences) prefsStore.preferences;
        Map<String, String> existingEntries = new HashMap<>();
        // Non-string values become "", which counts as kind 0.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            existingEntries.put(entry.getKey(),
                entry.getValue() instanceof String text ? text : "");
        }
        // Any verdict other than 1 is stored as unavailable.
        String serialized = (verdict == 1
            ? "available:" : "unavailable:") + nowMilliseconds;
        // The native policy decides which entries survive, including the new one.
        ArrayList<String> keys = new ArrayList<>(existingEntries.keySet());
        // A new key is appended so updatedIndex always points at the entry being written.
        int updatedIndex = keys.indexOf(proxyKey);
        if (updatedIndex < 0) {
            updatedIndex = keys.size();
            keys.add(proxyKey);
        }
        int[] kinds = new int[keys.size()];
        double[] measuredAt = new double[keys.size()];
        for (int keyIndex = 0; keyIndex < keys.size(); keyIndex += 1) {
            String entry = keyIndex == updatedIndex
                ? serialized : existingEntries.get(keys.get(keyIndex));
            kinds[keyIndex] = entry == null ? 0
                : entry.startsWith("available:") ? 1
                : entry.startsWith("unavailable:") ? 2
                : 0;
            // A missing or invalid timestamp gives -1, passed as -0.001 seconds.
            measuredAt[keyIndex] = parseTimestamp(entry) / 1000.0;
        }
        int[] survivors = NativeUdpCapabilityPolicy.prune(
            kinds,
            measuredAt,
            updatedIndex,
            nowMilliseconds / 1000.0);
        // A null result writes nothing, not even the new verdict.
        if (survivors == null) return;
        ArrayList<String> removed = new ArrayList<>();
        for (int keyIndex = 0; keyIndex < keys.size(); keyIndex += 1) {
            // A zero survivor flag marks a key for removal.
            if (survivors[keyIndex] == 0) removed.add(keys.get(keyIndex));
        }
        // The new verdict itself may be pruned. It is then not written, and an existing entry
        // under the key is removed.
        if (survivors[updatedIndex] == 0) {
            serialized = null;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : removed) {
            editor.remove(key);
        }
        if (serialized != null) editor.putString(proxyKey, serialized);
        // apply commits asynchronously.
        editor.apply();
    }

    /**
     * finalRelease false cancels pending and active checks but leaves the manager usable; true
     * also closes it.
     */
    public void shutdown(boolean finalRelease) {
        final String reason = finalRelease ? "dropped: closed" : "dropped: cancelled";
        final CheckRequest queued;
        final CheckRequest active;
        synchronized (lock) {
            if (closed) return;
            this.closed = finalRelease;
            // The bump makes any checkProxy between its two lock steps see a generation mismatch
            // and drop its request.
            this.generation += 1;
            active = activeCheck;
            if (active != null) {
                if (active.dropReason == null) {
                    active.dropReason = reason;
                }
                active.cancelled.set(true);
            }
            queued = pendingCheck;
            pendingCheck = null;
        }
        // Stopping the executor and policy happens outside the lock.
        if (finalRelease) {
            executor.shutdown();
            udpPolicy.close();
        }
        // The queued request runs its done action and then reports.
        if (queued != null) queued.fail(0, reason);
        // The active request is only reported here, without its done action; any later report for
        // it is ignored.
        if (active != null) active.complete(reason, 0, 0);
    }
}
