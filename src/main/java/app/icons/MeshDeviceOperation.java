/*
 * Wraps one mesh runtime call as an int function over a NativeMeshRuntime. Kind 0 unblocks the
 * device with the stored id, and any other kind selects the relay with that id. The call's int
 * result is both written into output[0] and returned, so output needs at least one element.
 */
package app.icons;

import com.evvivo.nthbekit.NativeMeshRuntime;

import java.util.function.ToIntFunction;

public final class MeshDeviceOperation implements ToIntFunction {
    public final int kind;
    public final int[] output;
    public final long id;

    public MeshDeviceOperation(int[] output, long id, int kind) {
        this.kind = kind;
        this.output = output;
        this.id = id;
    }

    @Override
    public final int applyAsInt(Object obj) {
        switch (this.kind) {
            case 0:
                int unblockDevice = ((NativeMeshRuntime) obj).unblockDevice(this.id);
                this.output[0] = unblockDevice;
                return unblockDevice;
            default:
                int selectRelay = ((NativeMeshRuntime) obj).selectRelay(this.id);
                this.output[0] = selectRelay;
                return selectRelay;
        }
    }
}
