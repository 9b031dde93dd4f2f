package com.evvivo.nthbekit;

/**
 * Owns a native signal runtime handle; paths hold counted references that must all be released
 * before close.
 */
public final class MeshRuntimeHandle implements AutoCloseable {
    public final NativeVersionClient versionClient;
    public final NativeMeshIdentity identity;
    public long handle;
    public int refCount;

    public MeshRuntimeHandle(long handle, NativeVersionClient versionClient, NativeMeshIdentity identity) {
        this.handle = handle;
        this.versionClient = versionClient;
        this.identity = identity;
    }

    /**
     * An unbalanced release throws instead of letting the count go negative.
     */
    public synchronized void releaseReference() {
        if (refCount <= 0) {
            throw new IllegalStateException("Mesh path reference mismatch");
        }
        refCount--;
    }

    @Override
    public void close() {
        long current;
        // The handle is cleared under the lock so close runs only once, while the native close and
        // releases run outside it.
        synchronized (this) {
            current = handle;
            // Closing twice does nothing.
            if (current == 0) return;
            if (refCount != 0) {
                throw new IllegalStateException("Cancel and close Mesh paths before signal runtime");
            }
            handle = 0;
        }
        NativeVersionClient.nativeMeshSignalRuntimeClose(current);
        versionClient.releaseMeshRuntime();
        identity.releaseRuntime();
    }
}
