/*
 * Reads a snapshot from a NativeMeshRuntime into the caller's one-slot array and reports a status
 * code. Kind 0 stores the blocked devices, and any other kind stores the relay pool. It returns 0
 * on success and -12 when the runtime throws IllegalStateException, in which case the slot keeps
 * its previous value.
 */
package app.icons;

import com.evvivo.nthbekit.NativeMeshRuntime;

import java.util.function.ToIntFunction;

public final class MeshQuery implements ToIntFunction {
    public final int kind;
    public final Object[] out;

    public MeshQuery(Object[] out, int kind) {
        this.kind = kind;
        this.out = out;
    }

    @Override
    public final int applyAsInt(Object obj) {
        int i;
        switch (this.kind) {
            case 0:
                // The out array must have the runtime array type that matches kind, otherwise this
                // cast throws ClassCastException.
                NativeMeshRuntime.BlockedDevice[][] blockedDevices = (NativeMeshRuntime.BlockedDevice[][]) this.out;
                NativeMeshRuntime nativeMeshRuntime = (NativeMeshRuntime) obj;
                try {
                    blockedDevices[0] = nativeMeshRuntime.blockedDevices();
                    i = 0;
                    break;
                } catch (IllegalStateException e) {
                    i = -12;
                    break;
                }
            default:
                NativeMeshRuntime.RelayPool[] relayPools = (NativeMeshRuntime.RelayPool[]) this.out;
                NativeMeshRuntime relayRuntime = (NativeMeshRuntime) obj;
                try {
                    relayPools[0] = relayRuntime.relayPool();
                    i = 0;
                    break;
                } catch (IllegalStateException e) {
                    i = -12;
                    break;
                }
        }
        return i;
    }
}
