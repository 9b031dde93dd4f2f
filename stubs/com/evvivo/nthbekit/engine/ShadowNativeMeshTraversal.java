// Stand-in for the native side of com.evvivo.nthbekit.NativeMeshTraversal (library nthbekit_jni,
// not in the tree). Gateway routes: the exported IPv4 networks in canonical form, without
// duplicates, default routes, or any that overlap a local network. Path choice: LAN, then direct
// NAT traversal when the two NATs allow it (not both symmetric, none blocked), then a static
// port, then the proxy relay (first when the policy prefers relays). Retry planning: exponential
// backoff per path with a seeded jitter, reset on success or a network change. The NAT probe has
// no network here: it reports the server unreachable without sending anything.
package com.evvivo.nthbekit.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeMeshTraversal", isInAndroidSdk = false)
public class ShadowNativeMeshTraversal {
    static final int NAT_SYMMETRIC = 4, NAT_BLOCKED = 5;
    static final int ENDPOINT_LAN = 0, ENDPOINT_DIRECT_NAT = 1, ENDPOINT_PROXY_RELAY = 2, ENDPOINT_STATIC_PORT = 3;
    static final int PATH_NONE = 0, PATH_LAN = 1, PATH_DIRECT_NAT = 2, PATH_PROXY_RELAY = 3, PATH_STATIC_PORT = 4;
    static final int UNREACHABLE = -101;

    static final class Probe {
        final int timeoutMs;
        final int attempts;
        volatile boolean cancelled;

        Probe(int timeoutMs, int attempts) {
            this.timeoutMs = timeoutMs;
            this.attempts = attempts;
        }
    }

    static final class Retry {
        final int maxFailures;
        final int baseDelayMs;
        final int maxDelayMs;
        final int jitterSeed;
        final Map<Integer, Integer> failures = new HashMap<>();

        Retry(int maxFailures, int baseDelayMs, int maxDelayMs, int jitterSeed) {
            this.maxFailures = maxFailures;
            this.baseDelayMs = baseDelayMs;
            this.maxDelayMs = maxDelayMs;
            this.jitterSeed = jitterSeed;
        }
    }

    /** A network "a.b.c.d/n" as {address, prefix}, the address masked; null when not IPv4. */
    static int[] network(String text) {
        String[] parts = text.trim().split("/");
        String[] octets = parts[0].split("\\.");
        if (octets.length != 4 || parts.length > 2) return null;
        try {
            int address = 0;
            for (String octet : octets) {
                int value = Integer.parseInt(octet);
                if (value < 0 || value > 255) return null;
                address = (address << 8) | value;
            }
            int prefix = parts.length == 2 ? Integer.parseInt(parts[1]) : 32;
            if (prefix < 0 || prefix > 32) return null;
            int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
            return new int[] {address & mask, prefix};
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    private static boolean overlap(int[] a, int[] b) {
        int prefix = Math.min(a[1], b[1]);
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        return (a[0] & mask) == (b[0] & mask);
    }

    @Implementation
    protected static String nativeGatewayRoutes(String[] transportAddresses, String[] tunnelAddresses) {
        List<int[]> local = new ArrayList<>();
        for (String address : tunnelAddresses) {
            int[] network = address == null ? null : network(address);
            if (network != null) local.add(network);
        }
        Set<String> routes = new LinkedHashSet<>();
        for (String address : transportAddresses) {
            int[] network = address == null ? null : network(address);
            if (network == null || network[1] == 0) continue;
            boolean clash = false;
            for (int[] each : local) clash |= overlap(network, each);
            if (clash) continue;
            int a = network[0];
            routes.add((a >>> 24) + "." + ((a >>> 16) & 255) + "." + ((a >>> 8) & 255) + "." + (a & 255) + "/" + network[1]);
        }
        return String.join(",", routes);
    }

    @Implementation
    protected static long[] nativeSelectPath(int[] natTypes, int[] types, int[] ports, int[] priorities,
                                             byte[][] addresses, int[] localNatTypes, String[] networkClasses,
                                             int policy, int runtimeRequirements, int maximumLatencyMs,
                                             boolean cellular) {
        int count = types.length;
        if (natTypes.length != count || ports.length != count || priorities.length != count
                || addresses.length != count) return null;
        boolean localSymmetric = false, localBlocked = false;
        for (int type : localNatTypes) {
            localSymmetric |= type == NAT_SYMMETRIC;
            localBlocked |= type == NAT_BLOCKED;
        }
        int[] order = policy == 1
                ? new int[] {PATH_PROXY_RELAY, PATH_LAN, PATH_DIRECT_NAT, PATH_STATIC_PORT}
                : new int[] {PATH_LAN, PATH_DIRECT_NAT, PATH_STATIC_PORT, PATH_PROXY_RELAY};
        for (int path : order) {
            int best = -1;
            for (int i = 0; i < count; i++) {
                if (ports[i] <= 0 || ports[i] > 65535 || addresses[i] == null) continue;
                boolean fits;
                switch (types[i]) {
                    case ENDPOINT_LAN:
                        fits = path == PATH_LAN && !cellular;
                        break;
                    case ENDPOINT_DIRECT_NAT:
                        fits = path == PATH_DIRECT_NAT && !localBlocked && natTypes[i] != NAT_BLOCKED
                                && !(localSymmetric && natTypes[i] == NAT_SYMMETRIC);
                        break;
                    case ENDPOINT_PROXY_RELAY:
                        fits = path == PATH_PROXY_RELAY;
                        break;
                    case ENDPOINT_STATIC_PORT:
                        fits = path == PATH_STATIC_PORT && !localBlocked;
                        break;
                    default:
                        fits = false;
                }
                if (fits && (best < 0 || priorities[i] > priorities[best])) best = i;
            }
            if (best >= 0) return new long[] {0, path, best};
        }
        return new long[] {0, PATH_NONE, -1};
    }

    @Implementation
    protected static long nativeCreateRetry(int maxFailures, int baseDelayMs, int maxDelayMs, int jitterSeed) {
        if (maxFailures <= 0 || baseDelayMs <= 0 || maxDelayMs < baseDelayMs) return 0;
        return Engine.register(new Retry(maxFailures, baseDelayMs, maxDelayMs, jitterSeed));
    }

    /** {path to try next, failures of the failed path, when to retry}. */
    @Implementation
    protected static long[] nativeRetryFailure(long handle, int pathType, boolean networkChanged, long nowMs) {
        Retry retry = Engine.lookup(handle, Retry.class);
        if (retry == null || pathType <= PATH_NONE || pathType > 5) return null;
        synchronized (retry) {
            if (networkChanged) retry.failures.clear();
            int failures = retry.failures.merge(pathType, 1, Integer::sum);
            long delay = Math.min((long) retry.maxDelayMs, (long) retry.baseDelayMs << Math.min(failures - 1, 20));
            long jitter = Math.floorMod((long) retry.jitterSeed * 31 + failures * 17L, Math.max(1, retry.baseDelayMs / 4));
            int next = failures >= retry.maxFailures && pathType != PATH_PROXY_RELAY ? PATH_PROXY_RELAY : pathType;
            return new long[] {next, failures, nowMs + Math.min(retry.maxDelayMs, delay + jitter)};
        }
    }

    @Implementation
    protected static void nativeRetryReset(long handle, boolean networkChanged) {
        Retry retry = Engine.lookup(handle, Retry.class);
        if (retry != null) {
            synchronized (retry) {
                retry.failures.clear();
            }
        }
    }

    @Implementation
    protected static void nativeCloseRetry(long handle) {
        Engine.remove(handle, Retry.class);
    }

    @Implementation
    protected static long nativeCreateProbe(byte[] localDeviceKey, int localPort, byte[] serverAddress, int serverPort,
                                            byte[] key, int keyFill, int timeoutMs, int attempts,
                                            @ClassName("com.evvivo.nthbekit.NativeTun$SocketProtector") Object protector) {
        if (localDeviceKey.length == 0 || serverAddress == null || (serverAddress.length != 4 && serverAddress.length != 16)
                || serverPort <= 0 || serverPort > 65535 || localPort < 0 || localPort > 65535
                || timeoutMs <= 0 || attempts <= 0) return 0;
        return Engine.register(new Probe(timeoutMs, attempts));
    }

    /** {status, NAT type, reachable flags x4, ports x2, requests, responses, duration}. */
    @Implementation
    protected static long[] nativeRunProbe(long handle) {
        Probe probe = Engine.lookup(handle, Probe.class);
        if (probe == null) return null;
        return new long[] {probe.cancelled ? -125 : UNREACHABLE, NAT_BLOCKED, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    @Implementation
    protected static byte[] nativeProbeAddress(long handle, boolean alternate) {
        return null;
    }

    @Implementation
    protected static void nativeCancelProbe(long handle) {
        Probe probe = Engine.lookup(handle, Probe.class);
        if (probe != null) probe.cancelled = true;
    }

    @Implementation
    protected static int nativeTakeProbeSocket(long handle) {
        return -1;
    }

    @Implementation
    protected static void nativeCloseProbe(long handle) {
        Engine.remove(handle, Probe.class);
    }
}
