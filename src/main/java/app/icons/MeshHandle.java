/*
 * Pairs a mesh runtime with its device so that one close releases both. The runtime closes first,
 * and the device closes in a finally block, so it is released even if closing the runtime throws.
 * If closing the device also throws, that exception replaces the runtime's one.
 */
package app.icons;

import com.evvivo.nthbekit.NativeMeshDevice;
import com.evvivo.nthbekit.NativeMeshRuntime;

/** A native mesh runtime and its device, closed together, runtime first. */
public final class MeshHandle implements AutoCloseable {
    public final NativeMeshRuntime runtime;
    public final NativeMeshDevice account;

    public MeshHandle(NativeMeshRuntime runtime, NativeMeshDevice account) {
        this.runtime = runtime;
        this.account = account;
    }

    @Override public void close() {
        NativeMeshDevice account = this.account;
        try {
            runtime.close();
        } finally {
            account.close();
        }
    }
}
