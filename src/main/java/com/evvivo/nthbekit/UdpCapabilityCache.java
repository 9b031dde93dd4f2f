/*
 * Caches UDP capability results in SharedPreferences reached through preferenceStore.target, with
 * the static cacheLock guarding entry reads and writes and stateLock guarding the check
 * bookkeeping. startCheck advances the generation and supersedes older sessions. It then reads the
 * cache through lookupState and asks the policy for a decision. Finally it either finishes the
 * session at once or parks it as deferredCheck and submits a CheckTask to the single-thread
 * executor. recordResult writes outcomes through storeState, where the native prune picks which
 * records survive. close and cancelPending finish dropped sessions with a reason string.
 */
package com.evvivo.nthbekit;

import android.content.SharedPreferences;

import app.icons.VpnActiveCheck;
import app.icons.NamedThreadFactory;
import app.icons.VpnSocketProtector;
import app.account.VpnSessionConfigurer;
import app.dispatch.TaggedDispatcher;

import com.evvivo.nthbe.android.core.NthbeNativeVpnService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Caches whether proxied UDP is available, per key and optionally per network, in shared
 * preferences, and runs capability checks as decided by {@link NativeUdpCapabilityPolicy}.
 * Stored values have the form {@code available:<millis>} or {@code unavailable:<millis>}.
 */
public final class UdpCapabilityCache implements AutoCloseable {
    /**
     * Zero marks "no generation" and "no epoch"; sessions created after close carry these values.
     */
    private static final long GENERATION_UNSET = 0L;
    private static final long TUNNEL_EPOCH_UNSET = 0L;

    /**
     * The factory is static, so every instance's executor creates its threads through this one
     * factory.
     */
    public static final NamedThreadFactory threadFactory = new NamedThreadFactory(4);

    public final Object stateLock = new Object();
    public final TaggedDispatcher preferenceStore;
    public final LongSupplier clock;
    public final DoubleSupplier jitterSource;
    public final NativeUdpCapabilityPolicy policy;
    /** One worker with a one-slot queue; further submissions are discarded. */
    public final ThreadPoolExecutor executor;
    /**
     * This is volatile because it is read without a lock. When it is non-null, it supplies the
     * network identity and tightens the caching rules in lookupState and recordResult.
     */
    public volatile Supplier keySupplier;
    /**
     * This is incremented by every startCheck and cancelPending, and a request whose captured
     * value no longer matches is treated as replaced.
     */
    public long generation = GENERATION_UNSET;
    /**
     * This is compared against the value captured when a request started; a mismatch drops a
     * deferred check with "dropped: a tunnel started".
     */
    public long tunnelEpoch = TUNNEL_EPOCH_UNSET;
    public boolean closed;
    /**
     * This is the check currently running. Superseding it only sets its dropReason and cancelled
     * flag.
     */
    public CheckSession pendingCheck;
    /**
     * This is a session waiting for the executor. At most one is held, and a newer request
     * finishes the older one.
     */
    public CheckSession deferredCheck;

    /**
     * The lock is static, so all instances serialize their preference reads and writes on it.
     */
    public static final Object cacheLock = new Object();

    public UdpCapabilityCache(TaggedDispatcher preferenceStore, ClockSource clock) {
        this.jitterSource = new MonotonicSeconds();
        this.preferenceStore = preferenceStore;
        this.clock = clock;
        executor = new ThreadPoolExecutor(
            1,
            1,
            30_000,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1),
            threadFactory,
            new ThreadPoolExecutor.DiscardPolicy()
        );
        // The 30000 ms keep-alive plus core time-out lets the only worker thread exit when idle.
        executor.allowCoreThreadTimeOut(true);
        policy = new NativeUdpCapabilityPolicy();
    }

    /**
     * Returns the cached state (0 none, 1 available, 2 unavailable) for a key, consulting the
     * network-bound key when a network identity is given. Invalid or expired entries are removed.
     */
    public final int lookupState(String authenticationKey, String networkIdentity) {
        // This is computed outside the lock. It equals authenticationKey when the identity is null
        // or empty, which selects the plain-key path below.
        String networkKey = keyWithNetwork(authenticationKey, networkIdentity);

        synchronized (cacheLock) {
            // One timestamp is used for both entries, so they are judged against the same instant.
            long nowMs = clock.getAsLong();

            SharedPreferences preferences = (SharedPreferences) preferenceStore.target;
            String marker;
            try {
                marker = preferences.getString(authenticationKey, null);
            } catch (ClassCastException error) {
                // A wrong-typed value is treated as corruption and removed.
                preferences.edit().remove(authenticationKey).apply();
                marker = null;
            }
            // decodeCachedState returns 0 for an unknown prefix, a malformed time or an entry the
            // policy treats as expired.
            int state = marker == null ? 0 : decodeCachedState(marker, nowMs);

            // An entry that exists but decodes to 0 is deleted, so it is not parsed again.
            if (marker != null && state == 0) {
                ((SharedPreferences) preferenceStore.target).edit().remove(authenticationKey).apply();
            }
            // On the network path, an AVAILABLE on the plain key wins. Otherwise only an
            // UNAVAILABLE stored under the network-bound key is reported.
            if (!Objects.equals(networkKey, authenticationKey)) {
                if (state == 1) {
                    return state;
                }
                SharedPreferences networkPreferences = (SharedPreferences) preferenceStore.target;
                String networkMarker = null;
                try {
                    networkMarker = networkPreferences.getString(networkKey, null);
                } catch (ClassCastException error) {
                    networkPreferences.edit().remove(networkKey).apply();
                }
                if (networkMarker == null) {
                    return 0;
                }
                int networkState = decodeCachedState(networkMarker, nowMs);
                if (networkState == 0) {
                    ((SharedPreferences) preferenceStore.target).edit().remove(networkKey).apply();
                }
                // An AVAILABLE found under the network key yields 0, because recordResult writes
                // only result 2 under network-bound keys.
                return networkState == 2 ? networkState : 0;
            }
            // With a network identity source, only an AVAILABLE result on the plain key counts.
            if (keySupplier != null && state != 1) {
                // This is reached with a null or empty identity, so a plain-key UNAVAILABLE is
                // reported as 0 whenever a supplier is set.
                return 0;
            }

            return state;
        }
    }

    /** Starts a capability check for a profile; the outcome is reported through the created session. */
    public final void startCheck(
        NativeProfile profile,
        String authenticationKey,
        VpnActiveCheck jitter,
        VpnSocketProtector callback,
        NativeEventListener requestListener
    ) {
        Objects.requireNonNull(profile);
        VpnSessionConfigurer configurer = new VpnSessionConfigurer(profile, callback);
        CheckTask task = new CheckTask(4, profile);

        // The key is checked before any state changes, so a null key leaves the generation
        // untouched.
        Objects.requireNonNull(authenticationKey);
        long generation;
        long tunnelEpoch;
        boolean closed;
        CheckSession replacedDeferred;
        synchronized (stateLock) {
            // A closed cache creates the session with unset generation and epoch and replaces
            // nothing; the session is finished below as "not checked: closed".
            closed = this.closed;
            if (!closed) {
                this.generation++;
                generation = this.generation;
                if (pendingCheck != null) {
                    // A running check is superseded by this request.
                    if (pendingCheck.dropReason == null) {
                        pendingCheck.dropReason = "dropped: replaced";
                    }
                    pendingCheck.cancelled.set(true);
                }
                // The earlier deferred session is detached under the lock, but it is finished only
                // after the lock is released.
                replacedDeferred = deferredCheck;
                deferredCheck = null;
                tunnelEpoch = this.tunnelEpoch;
            } else {
                generation = GENERATION_UNSET;
                tunnelEpoch = TUNNEL_EPOCH_UNSET;
                replacedDeferred = null;
            }
        }
        Supplier currentKeySupplier = keySupplier;
        String networkIdentity;
        if (currentKeySupplier != null) {
            try {
                // The identity is read outside stateLock. A supplier that throws counts as no
                // identity, so the plain key is used.
                networkIdentity = (String) currentKeySupplier.get();
            } catch (RuntimeException ignored) {
                networkIdentity = null;
            }
        } else {
            networkIdentity = null;
        }
        String networkKey = keyWithNetwork(authenticationKey, networkIdentity);
        CheckSession session = new CheckSession(
            generation,
            tunnelEpoch,
            configurer,
            task,
            authenticationKey,
            networkKey,
            networkIdentity,
            jitter,
            requestListener
        );
        String reason = "check failed";
        boolean scheduled = false;
        if (replacedDeferred != null) {
            replacedDeferred.runThenFinish(0, "dropped: replaced");
        }
        if (closed) {
            session.runThenFinish(0, "not checked: closed");
        } else {
            int decision;
            try {
                int cachedState = lookupState(authenticationKey, networkIdentity);
                // Probing is disallowed only when nothing is cached and the network is reported
                // down.
                boolean probeAllowed = !(cachedState == 0 && NthbeNativeVpnService.networkDown());
                // The codes as handled below are: 1 or 2 finish as "kept", 3 defers and submits a
                // check, 4 is the retry cooldown, and any other value gets the tunnel/network
                // message.
                decision = policy.decide(
                    networkKey,
                    cachedState,
                    false,
                    probeAllowed,
                    true,
                    jitterSource.getAsDouble()
                );
                // The lookup and decide ran without stateLock, so staleness is checked again. For
                // example, request A captures generation 5, then request B raises it to 6 first,
                // and A ends with "dropped: replaced".
                if (decision == 3) {
                    // Defer the check unless this request went stale in the meantime.
                    synchronized (stateLock) {
                        if (this.closed) {
                            reason = "not checked: closed";
                        } else if (this.tunnelEpoch != tunnelEpoch) {
                            reason = "dropped: a tunnel started";
                        } else if (this.generation == generation) {
                            scheduled = true;
                            deferredCheck = session;
                        } else {
                            reason = "dropped: replaced";
                        }
                    }
                }
            } catch (RuntimeException error) {
                session.runThenFinish(0, "check failed: " + error.getMessage());
                return;
            } catch (Throwable error) {
                if (!scheduled) {
                    session.runThenFinish(0, reason);
                }
                throw error;
            }

            if (decision == 1 || decision == 2) {
                session.runThenFinish(decision, "kept");
                return;
            }
            if (decision != 3) {
                session.runThenFinish(0, decision == 4
                    ? "not checked: retry cooldown"
                    : "not checked now: a tunnel carries the proxy, or no usable network");
                return;
            }
            // The reason was set at the stale check: closed, tunnel started or replaced.
            if (!scheduled) {
                session.runThenFinish(0, reason);
                return;
            }

            try {
                // When the worker is busy and the one queue slot is full, DiscardPolicy silently
                // drops this task. The session then stays parked as deferredCheck.
                executor.execute(new CheckTask(0, this));
            } catch (RuntimeException | OutOfMemoryError error) {
                boolean removedDeferred = false;
                synchronized (stateLock) {
                    // The session is withdrawn only if it is still the deferred one. If a newer
                    // request or cancelPending took it, that caller finishes it instead.
                    if (deferredCheck == session) {
                        deferredCheck = null;
                        removedDeferred = true;
                    }
                }
                if (removedDeferred) {
                    session.runThenFinish(0, "not checked: no thread (" + error + ")");
                }
            }
        }
    }

    public final void recordResult(String authenticationKey, String responseAuthenticationKey, int result) {
        // UNAVAILABLE is skipped only when a supplier exists and no identity was given. Without a
        // supplier, it is stored under the plain key.
        if (result == 2 && keySupplier != null) {
            if (responseAuthenticationKey == null || responseAuthenticationKey.isEmpty()) {
                // An UNAVAILABLE result is not stored without the network it was measured on.
                return;
            }
        }

        // For example, result 2 with identity "wifi" is stored under "key#net=" plus 16 hex
        // digits, while any other result uses the plain key. storeState stamps every result other
        // than 1 as "unavailable:".
        String storeKey = result == 2
            ? keyWithNetwork(authenticationKey, responseAuthenticationKey)
            : authenticationKey;
        // Holding cacheLock keeps storeState's read-prune-write from interleaving with
        // lookupState.
        synchronized (cacheLock) {
            storeState(storeKey, authenticationKey, responseAuthenticationKey, result);
        }

    }

    /**
     * Parses the digits after the first ':' (one leading '+' allowed); returns -1 when the
     * value is missing, malformed or overflows.
     */
    public static long parseTimestamp(String marker) {
        int separator = marker == null ? -1 : marker.indexOf(':');

        if (separator >= 0) {
            int index = separator + 1;
            int end = marker.length();
            if (index < end && marker.charAt(index) == '+') {
                index++;
            }
            // An empty digit run is rejected, and so is any run longer than 19 digits, which is
            // the length of Long.MAX_VALUE.
            if (index == end || end - index > 19) {
                return -1;
            }
            long value = 0;
            for (; index < end; index++) {
                int digit = marker.charAt(index) - '0';
                // value*10+digit stays within range exactly when value ≤ (MAX−digit)/10. A '-' or
                // a letter gives an out-of-range digit, so "available:+1700" yields 1700 and
                // "available:12a" yields -1.
                if (digit < 0 || digit > 9 || value > (Long.MAX_VALUE - digit) / 10) {
                    return -1;
                }
                value = value * 10 + digit;
            }
            return value;
        }

        return -1;
    }

    /**
     * Appends {@code #net=} and a hash of the network identity to the key; returns the key
     * unchanged when either is null or empty.
     */
    public static String keyWithNetwork(String authenticationKey, String networkIdentity) {
        String result = authenticationKey;

        if (authenticationKey != null && !authenticationKey.isEmpty()) {
            if (networkIdentity != null && !networkIdentity.isEmpty()) {
                // FNV-1a 64 over the identity's UTF-8 bytes.
                long hash = 0xCBF29CE484222325L;
                for (byte raw : networkIdentity.getBytes(StandardCharsets.UTF_8)) {
                    hash ^= raw & 0xFF;
                    hash *= 0x100000001B3L;
                }
                // %x prints the hash as unsigned, zero-padded to 16 lowercase hex digits, so the
                // suffix has a fixed length.
                result = String.format(Locale.ROOT, "%s#net=%016x", authenticationKey, hash);
            }
        }

        return result;
    }

    /**
     * The marker must be non-null. Seconds are derived from milliseconds, so "unavailable:90000"
     * at now 120000 calls cached(2, 90.0, 120.0).
     */
    public static int decodeCachedState(String marker, long nowMillis) {
        int state = 0;
        if (marker.startsWith("available:")) {
            state = 1;
        } else if (marker.startsWith("unavailable:")) {
            state = 2;
        }
        long sinceMillis = parseTimestamp(marker);

        return state == 0 || sinceMillis < 0
            ? 0
            : NativeUdpCapabilityPolicy.cached(state, sinceMillis / 1_000.0, nowMillis / 1_000.0);
    }

    /** Returns the non-null item with the highest score among eligible candidates, or null. */
    public static <T> T selectBest(List<T> list, java.util.function.Function<T, NetworkSnapshot> scorer) {
        T best = null;
        // Starting at MIN_VALUE lets the first eligible item win, and the strict > keeps the
        // earliest item on ties. A base of 10 with highPriority and tieBreak scores 112, which
        // beats a plain base of 100.
        int bestScore = Integer.MIN_VALUE;
        for (T item : list) {
            if (item == null) {
                continue;
            }
            NetworkSnapshot candidate = scorer.apply(item);
            if (candidate != null && !candidate.rejected && candidate.eligible) {
                int score = candidate.baseScore;
                if (candidate.topPriority) {
                    score += 200;
                }
                if (candidate.highPriority) {
                    score += 100;
                }
                if (candidate.mediumPriority) {
                    score += 50;
                }
                if (candidate.lowPriority) {
                    score += 40;
                }
                if (candidate.minorPriority) {
                    score += 25;
                }
                if (candidate.tieBreak) {
                    score += 2;
                }
                if (score > bestScore) {
                    best = item;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    public final void storeState(String storeKey, String authenticationKey, String networkIdentity, int result) {
        // The only shown caller, recordResult, holds cacheLock around this call.
        long nowMs = clock.getAsLong();
        TaggedDispatcher store = preferenceStore;
        Map<String, String> existing = new HashMap<>();
        SharedPreferences preferences = (SharedPreferences) store.target;
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            Object value = entry.getValue();
            // Non-string values become "", which gives a state of 0 and a time of -1 / 1000.0 =
            // -0.001 for the prune.
            existing.put(entry.getKey(), value instanceof String marker ? marker : "");
        }
        // A new AVAILABLE clears the UNAVAILABLE bound to the same identity, both in the prune
        // input and in the store below.
        if (result == 1 && networkIdentity != null && !networkIdentity.isEmpty()) {
            existing.remove(keyWithNetwork(authenticationKey, networkIdentity));
        }

        String stamp = (result == 1 ? "available:" : "unavailable:") + nowMs;

        // Every stored record, with the new one in place, is passed to the native prune,
        // which reports for each record whether it is kept.
        ArrayList<String> keys = new ArrayList<>(existing.keySet());
        // An existing storeKey has its old value replaced by the new stamp; otherwise the key is
        // appended last.
        int inflightIndex = keys.indexOf(storeKey);
        if (inflightIndex < 0) {
            inflightIndex = keys.size();
            keys.add(storeKey);
        }
        int[] dated = new int[keys.size()];
        double[] sinces = new double[keys.size()];
        for (int index = 0; index < keys.size(); index++) {
            String marker = index == inflightIndex ? stamp : existing.get(keys.get(index));
            dated[index] = 0;
            if (marker != null) {
                if (marker.startsWith("available:")) {
                    dated[index] = 1;
                } else if (marker.startsWith("unavailable:")) {
                    dated[index] = 2;
                }
            }
            sinces[index] = parseTimestamp(marker) / 1_000.0;
        }

        // keep runs parallel to keys, and 0 means drop. A null result writes nothing, not even the
        // new record.
        int[] keep = NativeUdpCapabilityPolicy.prune(dated, sinces, inflightIndex, nowMs / 1_000.0);

        if (keep == null) {
            return;
        }

        ArrayList<String> remove = new ArrayList<>();
        if (result == 1 && networkIdentity != null && !networkIdentity.isEmpty()) {
            remove.add(keyWithNetwork(authenticationKey, networkIdentity));
        }
        for (int index = 0; index < keys.size(); index++) {
            if (keep[index] == 0) {
                remove.add(keys.get(index));
            }
        }
        if (keep[inflightIndex] == 0) {
            // The new record itself was pruned; it is not written.
            stamp = null;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : remove) {
            editor.remove(key);
        }
        if (stamp != null) {
            editor.putString(storeKey, stamp);
        }
        // All removals and the put go out in one editor; apply writes asynchronously.
        editor.apply();
    }

    /** Closes the cache and drops any running or deferred check. */
    @Override
    public final void close() {
        cancelPending(true);
    }

    public final void cancelPending(boolean closed) {
        final String reason = closed
            ? "dropped: closed"
            : "dropped: cancelled";
        final CheckSession pending;
        final CheckSession deferred;
        synchronized (stateLock) {
            // Once closed, every later call returns at once, including a repeated close.
            if (this.closed) {
                return;
            }
            // A plain cancel passes false, so the cache stays usable for later startCheck calls.
            this.closed = closed;
            // Raising the generation makes an in-flight startCheck see itself as stale when it
            // re-checks.
            generation++;
            pending = this.pendingCheck;
            if (pending != null) {
                if (pending.dropReason == null) {
                    pending.dropReason = reason;
                }
                pending.cancelled.set(true);
            }
            deferred = deferredCheck;
            deferredCheck = null;
        }
        // Shutdown and policy.close happen outside stateLock and only on close.
        if (closed) {
            executor.shutdown();
            policy.close();
        }
        // The deferred session never ran, so it is finished through runThenFinish. The running one
        // is ended through finish with result 0.
        if (deferred != null) {
            deferred.runThenFinish(0, reason);
        }
        if (pending != null) {
            pending.finish(reason, 0, 0L);
        }
    }

}
