// Stand-in for the native half of com.evvivo.nthbekit.NativeServiceRecovery (library nthbekit_jni,
// not in the tree): the store of alternate routes to the service host. It keeps the packaged seeds,
// the migrated checkpoint and the offline flag in memory and names this machine (from
// stubs/service-data.json) as the preferred route. A signed recovery manifest can't be checked
// against the emergency roots here, so importing one is refused.
package com.evvivo.nthbekit.service;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.evvivo.nthbekit.NativeServiceRecovery", isInAndroidSdk = false)
public class ShadowNativeServiceRecovery {
    /** Statuses: the argument was refused, the seeds are malformed, nothing to import, not verifiable. */
    static final int REJECTED = -1, BAD_SEEDS = -4, NOTHING = -10, UNVERIFIED = -3;

    static final class Store {
        final String host;
        final List<String> seeds;
        final long[] stats = new long[10];
        volatile boolean offline;
        boolean transport;
        long checkpoint;
        long floor;
        String lastSeed;
        String lastEmergencySeed;

        Store(String host, List<String> seeds) {
            this.host = host;
            this.seeds = seeds;
        }
    }

    /** Whether the recovery store a client uses sees no network. */
    static boolean offline(long handle) {
        Store store = ServiceStandIn.lookup(handle, Store.class);
        return store != null && store.offline;
    }

    static Store store(long handle) {
        return ServiceStandIn.lookup(handle, Store.class);
    }

    @Implementation
    protected static long nativeCreate(String host, byte[] seeds, byte[] emergency2026Root, byte[] emergency2027Root,
            String directory, int[] status) {
        if (host == null || !host.matches("[a-z0-9.-]{1,253}") || !host.contains(".") || directory == null
                || !new File(directory).isDirectory() || emergency2026Root == null || emergency2026Root.length == 0
                || emergency2027Root == null || emergency2027Root.length == 0) {
            status[0] = REJECTED;
            return 0;
        }
        // Packaged seeds are lines of a host name or address, with an optional port.
        List<String> parsed = new ArrayList<>();
        for (String line : Jni.text(seeds).split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (!line.matches("(\\[[0-9A-Fa-f:]+\\]|[0-9A-Za-z.-]+)(:[0-9]{1,5})?")) {
                status[0] = BAD_SEEDS;
                return 0;
            }
            parsed.add(line);
        }
        status[0] = 0;
        return ServiceStandIn.register(new Store(host, parsed));
    }

    @Implementation
    protected static int nativeImport(long handle, long issued_at, byte[] digest, long anti_rollback_version,
            byte[] manifest, String lastSeed, String lastEmergencySeed, String manifestClient) {
        Store store = store(handle);
        if (store == null) return REJECTED;
        if (issued_at == 0 && anti_rollback_version == 0 && manifest == null && lastSeed == null
                && lastEmergencySeed == null && manifestClient == null) return NOTHING;
        // A signed manifest would have to verify against the emergency roots; none verifies here.
        if (manifest != null) {
            store.stats[3]++;
            return UNVERIFIED;
        }
        if (issued_at > 0 && (digest == null || digest.length != 32)) return REJECTED;
        store.checkpoint = Math.max(store.checkpoint, issued_at);
        store.floor = Math.max(store.floor, anti_rollback_version);
        if (lastSeed != null) store.lastSeed = lastSeed;
        if (lastEmergencySeed != null) store.lastEmergencySeed = lastEmergencySeed;
        return 0;
    }

    @Implementation
    protected static long[] nativeStats(long handle) {
        Store store = store(handle);
        return store == null ? null : store.stats.clone();
    }

    @Implementation
    protected static int nativeSetTransport(long handle, byte[] systemRoots,
            @ClassName("com.evvivo.nthbekit.NativeTun$SocketProtector") Object socketProtector,
            String[] headerNames, String[] headerValues) {
        Store store = store(handle);
        if (store == null || systemRoots == null || systemRoots.length == 0 || socketProtector == null)
            return REJECTED;
        store.transport = true;
        return 0;
    }

    @Implementation
    protected static int nativeSetOffline(long handle, boolean offline) {
        Store store = store(handle);
        if (store == null) return REJECTED;
        store.offline = offline;
        return 0;
    }

    @Implementation
    protected static int nativeReset(long handle) {
        Store store = store(handle);
        if (store == null) return REJECTED;
        store.lastSeed = null;
        store.lastEmergencySeed = null;
        store.checkpoint = 0;
        java.util.Arrays.fill(store.stats, 0);
        return 0;
    }

    @Implementation
    protected static int nativeResetHealth(long handle) {
        Store store = store(handle);
        if (store == null) return REJECTED;
        store.stats[1] = 0;
        store.stats[3] = 0;
        return 0;
    }

    @Implementation
    protected static byte[] nativePreferredEndpoint(long handle) {
        if (store(handle) == null) return null;
        JSONObject endpoint = ServiceStandIn.get().data.optJSONObject("recoveryEndpoint");
        JSONArray address = endpoint.optJSONArray("address");
        byte[] route = new byte[address.length() + 2];
        for (int index = 0; index < address.length(); index++) route[index] = (byte) address.optInt(index);
        int port = endpoint.optInt("port");
        route[route.length - 2] = (byte) (port >> 8);
        route[route.length - 1] = (byte) port;
        return route;
    }

    @Implementation
    protected static String nativeLastSeed(long handle, boolean emergency) {
        Store store = store(handle);
        return store == null ? null : emergency ? store.lastEmergencySeed : store.lastSeed;
    }

    @Implementation
    protected static void nativeClose(long handle) {
        ServiceStandIn.release(handle);
    }
}
