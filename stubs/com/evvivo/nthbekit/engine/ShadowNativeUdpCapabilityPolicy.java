// Stand-in for the native side of com.evvivo.nthbekit.NativeUdpCapabilityPolicy (library
// nthbekit_jni, not in the tree): the "does this node relay UDP" policy. A known verdict (1 yes,
// 2 no) is kept; otherwise a probe (3) is allowed when probing is, unless the key's last probe
// ended within the cooldown (4). Verdicts stay valid for a day (yes) or an hour (no); prune keeps
// the valid ones, the newest 64 at most, and always the record being written.
package com.evvivo.nthbekit.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeUdpCapabilityPolicy", isInAndroidSdk = false)
public class ShadowNativeUdpCapabilityPolicy {
    static final double COOLDOWN_SECONDS = 30;
    static final double AVAILABLE_SECONDS = 24 * 3600;
    static final double UNAVAILABLE_SECONDS = 3600;
    static final int KEPT = 64;

    /** The time of the last finished probe per key. */
    static final class Policy {
        final Map<String, Double> probed = new HashMap<>();
    }

    @Implementation
    protected static long create() {
        return Engine.register(new Policy());
    }

    @Implementation
    protected static void destroy(long handle) {
        Engine.remove(handle, Policy.class);
    }

    @Implementation
    protected static int decide(long handle, String key, int cachedState, boolean restricted,
                                boolean probeAllowed, boolean remember, double nowSeconds) {
        Policy policy = Engine.lookup(handle, Policy.class);
        if (policy == null || key == null) return 0;
        if (cachedState == 1 || cachedState == 2) return cachedState;
        if (restricted || !probeAllowed) return 0;
        synchronized (policy) {
            Double last = policy.probed.get(key);
            if (last != null && nowSeconds - last < COOLDOWN_SECONDS) return 4;
        }
        return 3;
    }

    @Implementation
    protected static void completed(long handle, String key, int successful, double nowSeconds) {
        Policy policy = Engine.lookup(handle, Policy.class);
        if (policy == null || key == null) return;
        synchronized (policy) {
            policy.probed.put(key, nowSeconds);
        }
    }

    @Implementation
    protected static int cached(int capability, double sinceSeconds, double nowSeconds) {
        if (capability != 1 && capability != 2) return 0;
        if (sinceSeconds < 0 || sinceSeconds > nowSeconds + 60) return 0;
        double lifetime = capability == 1 ? AVAILABLE_SECONDS : UNAVAILABLE_SECONDS;
        return nowSeconds - sinceSeconds <= lifetime ? capability : 0;
    }

    @Implementation
    protected static int[] prune(int[] capabilities, double[] timestamps, int inflight, double nowSeconds) {
        if (capabilities == null || timestamps == null || capabilities.length != timestamps.length
                || inflight < 0 || inflight >= capabilities.length) return null;
        int[] keep = new int[capabilities.length];
        List<Integer> valid = new ArrayList<>();
        for (int i = 0; i < capabilities.length; i++) {
            if (i != inflight && cached(capabilities[i], timestamps[i], nowSeconds) != 0) valid.add(i);
        }
        valid.sort((a, b) -> Double.compare(timestamps[b], timestamps[a]));
        keep[inflight] = 1;
        for (int i = 0; i < valid.size() && i < KEPT - 1; i++) keep[valid.get(i)] = 1;
        return keep;
    }

    @Implementation
    protected static int timeoutMs() {
        return 3000;
    }
}
