// Stand-in for the native half of com.evvivo.nthbekit.NativeSessionOwner (library nthbekit_jni, not
// in the tree): the owner of the VPN session lease. It walks the states the Java side names (IDLE,
// PREPARING, READY, RUNNING, STOPPING ...), hands out request ids and reports in its snapshot the
// account that the version client it is bound to is signed in to.
package com.evvivo.nthbekit.service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeSessionOwner", isInAndroidSdk = false)
public class ShadowNativeSessionOwner {
    static final int IDLE = 0, PREPARING = 1, READY = 2, STOPPING = 4, STALE = -4, REJECTED = -1;

    static final class Owner {
        int state = IDLE;
        long epoch;
        long pending;
        long completed;
        long expires;
        byte[] seed;
        /** The device of the version client bound by bindSession; 0 while unbound. */
        long device;
    }

    static Owner owner(long handle) {
        return ServiceStandIn.lookup(handle, Owner.class);
    }

    @Implementation
    protected static long nativeCreate() {
        return ServiceStandIn.register(new Owner());
    }

    @Implementation
    protected static long nativeBegin(long handle, long request) {
        Owner owner = owner(handle);
        if (owner == null) return REJECTED;
        synchronized (owner) {
            if (owner.state == STOPPING) return STALE;
            owner.pending = ++owner.epoch;
            owner.state = PREPARING;
            return owner.pending;
        }
    }

    @Implementation
    protected static int nativeCancel(long handle, long id) {
        Owner owner = owner(handle);
        if (owner == null) return REJECTED;
        synchronized (owner) {
            if (id != owner.pending) return STALE;
            owner.pending = 0;
            owner.state = IDLE;
            return 0;
        }
    }

    @Implementation
    protected static int nativeComplete(long handle, long id, long vpn_address, byte[] seed) {
        Owner owner = owner(handle);
        if (owner == null) return REJECTED;
        synchronized (owner) {
            if (id == 0 || id != owner.pending) return STALE;
            owner.pending = 0;
            owner.completed = id;
            owner.expires = vpn_address;
            owner.seed = seed == null ? null : seed.clone();
            owner.state = READY;
            return 0;
        }
    }

    @Implementation
    protected static int nativeReset(long handle, long id) {
        Owner owner = owner(handle);
        if (owner == null) return REJECTED;
        synchronized (owner) {
            owner.pending = 0;
            owner.completed = 0;
            owner.seed = null;
            owner.state = IDLE;
            return 0;
        }
    }

    @Implementation
    protected static void nativeStop(long handle) {
        Owner owner = owner(handle);
        if (owner != null) synchronized (owner) {
            owner.state = STOPPING;
        }
    }

    @Implementation
    protected static long[] nativeSnapshot(long handle) {
        Owner owner = owner(handle);
        if (owner == null) return null;
        ServiceStandIn.Account account = owner.device == 0 ? null : ServiceStandIn.get().session(owner.device);
        synchronized (owner) {
            return new long[] {owner.state, account == null ? 0 : account.id, owner.epoch, owner.completed,
                    owner.expires};
        }
    }

    @Implementation
    protected static void nativeClose(long handle) {
        ServiceStandIn.release(handle);
    }
}
