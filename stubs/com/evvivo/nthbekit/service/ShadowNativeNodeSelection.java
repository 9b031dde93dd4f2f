// Stand-in for the native half of com.evvivo.nthbekit.NativeNodeSelection (library nthbekit_jni, not
// in the tree): the node-selection state of one account. Begin hands out positive request ids;
// Complete takes the chosen node only for the pending id of the current revision.
package com.evvivo.nthbekit.service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashSet;
import java.util.Set;

@Implements(className = "com.evvivo.nthbekit.NativeNodeSelection", isInAndroidSdk = false)
public class ShadowNativeNodeSelection {
    static final int REJECTED = -1, STALE = -4, OUTDATED = -5;

    static final class Selection {
        long revision;
        long nextId;
        final Set<Long> pending = new LinkedHashSet<>();
        long completed;
        byte[] node = new byte[0];
    }

    static Selection selection(long handle) {
        return ServiceStandIn.lookup(handle, Selection.class);
    }

    @Implementation
    protected static long nativeCreate() {
        return ServiceStandIn.register(new Selection());
    }

    @Implementation
    protected static int nativeReset(long handle, long revision) {
        Selection selection = selection(handle);
        if (selection == null || revision < 0) return REJECTED;
        synchronized (selection) {
            selection.revision = revision;
            selection.pending.clear();
            selection.node = new byte[0];
            return 0;
        }
    }

    @Implementation
    protected static long nativeBegin(long handle, long nowSeconds) {
        Selection selection = selection(handle);
        if (selection == null) return REJECTED;
        synchronized (selection) {
            selection.pending.add(++selection.nextId);
            return selection.nextId;
        }
    }

    @Implementation
    protected static int nativeComplete(long handle, long requestId, long revision, byte[] response) {
        Selection selection = selection(handle);
        if (selection == null || response == null) return REJECTED;
        synchronized (selection) {
            if (!selection.pending.remove(requestId)) return STALE;
            if (revision != selection.revision) return OUTDATED;
            selection.completed = requestId;
            selection.node = response.clone();
            return 0;
        }
    }

    @Implementation
    protected static int nativeCancel(long handle, long requestId) {
        Selection selection = selection(handle);
        if (selection == null) return REJECTED;
        synchronized (selection) {
            return selection.pending.remove(requestId) ? 0 : STALE;
        }
    }

    @Implementation
    protected static long[] nativeSnapshot(long handle) {
        Selection selection = selection(handle);
        if (selection == null) return null;
        synchronized (selection) {
            return new long[] {selection.revision, selection.pending.size(), selection.completed,
                    selection.node.length};
        }
    }

    @Implementation
    protected static void nativeClose(long handle) {
        ServiceStandIn.release(handle);
    }
}
