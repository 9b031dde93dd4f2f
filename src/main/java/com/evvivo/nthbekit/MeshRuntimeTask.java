/*
 * Runnable wrapper that calls a static NativeMeshRuntime entry point for one runtime handle: kind
 * 0 runs a single refresh, and any other kind runs the worker.
 */
package com.evvivo.nthbekit;

public final class MeshRuntimeTask implements Runnable {
    public final int kind;
    public final NativeMeshRuntime runtime;
    public final long handle;

    public MeshRuntimeTask(NativeMeshRuntime runtime, long handle, int kind) {
        this.kind = kind;
        this.runtime = runtime;
        this.handle = handle;
    }

    @Override
    public void run() {
        if (kind == 0) {
            NativeMeshRuntime.runRefreshOnce(runtime, handle);
        } else {
            NativeMeshRuntime.runWorker(runtime, handle);
        }
    }
}
