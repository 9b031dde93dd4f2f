// Stand-in for the native half of com.evvivo.nthbekit.NativeCheckoutWatch (library nthbekit_jni,
// not in the tree): after the return from an external checkout it schedules account checks with a
// growing delay and compares the signed-in account's plan with the one it had when the watch began.
// A purchase never completes in the service stand-in, so the watch ends with GAVE_UP.
package com.evvivo.nthbekit.service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(className = "com.evvivo.nthbekit.NativeCheckoutWatch", isInAndroidSdk = false)
public class ShadowNativeCheckoutWatch {
    /** Actions of Next and verdicts of Checked, as NativeCheckoutWatch reads them. */
    static final int WAIT = 1, CHECK = 2, CONTINUE = 0, CHANGED = 1, GAVE_UP = 2;
    static final int MAX_CHECKS = 6;
    static final long FIRST_DELAY_MS = 2_000, MAX_WATCH_MS = 10 * 60_000;

    static final class Watch {
        boolean watching;
        byte[] key;
        long started;
        long due;
        int checks;
        String plan;
    }

    static Watch watch(long handle) {
        return ServiceStandIn.lookup(handle, Watch.class);
    }

    @Implementation
    protected static long nativeCreate() {
        return ServiceStandIn.register(new Watch());
    }

    @Implementation
    protected static int nativeBegin(long handle, byte[] key, long now) {
        Watch watch = watch(handle);
        // Without a selected product there is no purchase to wait for.
        if (watch == null || key == null || key.length == 0) return 1;
        watch.watching = true;
        watch.key = key.clone();
        watch.started = now;
        watch.due = now;
        watch.checks = 0;
        watch.plan = ServiceStandIn.get().planOfLastSession();
        return 0;
    }

    @Implementation
    protected static long nativeNext(long handle, long now, boolean expiring) {
        Watch watch = watch(handle);
        if (watch == null || !watch.watching || watch.due == Long.MAX_VALUE) return 0;
        if (now < watch.due) return ((watch.due - now) << 2) | WAIT;
        watch.due = Long.MAX_VALUE;
        return ((watch.plan.isEmpty() ? 0L : 1L) << 2) | CHECK;
    }

    @Implementation
    protected static int nativeChecked(long handle, long active, byte[] key, long now) {
        Watch watch = watch(handle);
        if (watch == null || !watch.watching || !Arrays.equals(key, watch.key)) return GAVE_UP;
        if (!ServiceStandIn.get().planOfLastSession().equals(watch.plan)) {
            watch.watching = false;
            return CHANGED;
        }
        if (++watch.checks >= MAX_CHECKS || now - watch.started >= MAX_WATCH_MS) {
            watch.watching = false;
            return GAVE_UP;
        }
        watch.due = now + (FIRST_DELAY_MS << (watch.checks - 1));
        return CONTINUE;
    }

    @Implementation
    protected static void nativeEnd(long handle) {
        Watch watch = watch(handle);
        if (watch != null) watch.watching = false;
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        ServiceStandIn.release(handle);
    }
}
