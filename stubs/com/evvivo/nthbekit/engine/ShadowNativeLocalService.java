// Stand-in for the native side of com.evvivo.nthbekit.NativeLocalService (library nthbekit_jni,
// not in the tree): the local HTTP / SOCKS5 / DNS listener over a profile. It keeps the protocols
// and timings it is given and Run blocks until Cancel, but it opens no socket (no network here),
// so its endpoints carry port 0 and its counters stay at 0.
// Stats: {running, protocols, connections, bytes up, bytes down}. Endpoints: {protocol, port} pairs.
package com.evvivo.nthbekit.engine;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeLocalService", isInAndroidSdk = false)
public class ShadowNativeLocalService {
    static final int ALL = 1 | 2 | 4;

    static final class Listener extends Engine.Blocker {
        final long profile;
        final int protocols;
        final int mtu;
        volatile boolean running;

        Listener(long profile, int protocols, int mtu) {
            this.profile = profile;
            this.protocols = protocols;
            this.mtu = mtu;
        }
    }

    @Implementation
    protected static long nativeCreate(long profileHandle,
            @ClassName("com.evvivo.nthbekit.NativeTun$SocketProtector") Object protector, int protocols,
            boolean configureTimings, int connectTimeoutMillis, String lanInterfaceExclusion, int mtu,
            int ttlMinMillis, int ttlMaxMillis) {
        if (profileHandle == 0 || protector == null) return -22;
        if (configureTimings && (protocols == 0 || (protocols & ~ALL) != 0 || connectTimeoutMillis <= 0
                || (mtu != 0 && mtu < 576) || ttlMinMillis < 0 || ttlMaxMillis < ttlMinMillis)) return -22;
        return Engine.register(new Listener(profileHandle, configureTimings ? protocols : 1 | 2, mtu));
    }

    @Implementation
    protected static int nativeRun(long handle) {
        Listener listener = Engine.lookup(handle, Listener.class);
        if (listener == null) return -9;
        listener.running = true;
        try {
            return listener.await();
        } finally {
            listener.running = false;
        }
    }

    @Implementation
    protected static void nativeCancel(long handle) {
        Listener listener = Engine.lookup(handle, Listener.class);
        if (listener != null) listener.cancel();
    }

    @Implementation
    protected static void nativeClose(long handle) {
        Listener listener = Engine.remove(handle, Listener.class);
        if (listener != null) listener.cancel();
    }

    @Implementation
    protected static long[] nativeStats(long handle) {
        Listener listener = Engine.lookup(handle, Listener.class);
        return listener == null ? null : new long[] {listener.running ? 1 : 0, listener.protocols, 0, 0, 0};
    }

    @Implementation
    protected static long[] nativeEndpoints(long handle) {
        Listener listener = Engine.lookup(handle, Listener.class);
        if (listener == null) return null;
        int count = Integer.bitCount(listener.protocols);
        long[] endpoints = new long[count * 2];
        int at = 0;
        for (int protocol = 1; protocol <= 4; protocol <<= 1) {
            if ((listener.protocols & protocol) == 0) continue;
            endpoints[at++] = protocol;
            endpoints[at++] = 0;
        }
        return endpoints;
    }
}
