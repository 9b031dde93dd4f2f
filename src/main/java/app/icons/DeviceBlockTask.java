/*
 * Runs one device call on a mesh runtime: it blocks the device when attach is true and removes it
 * otherwise.
 */
package app.icons;

import com.evvivo.nthbekit.NativeMeshRuntime;

import java.util.function.ToIntFunction;

public final class DeviceBlockTask implements ToIntFunction {
    public final int[] result;
    public final boolean attach;
    public final String deviceId;

    public DeviceBlockTask(int[] answer, boolean shouldBlock, String targetId) {
        result = answer;
        attach = shouldBlock;
        deviceId = targetId;
    }

    @Override
    public int applyAsInt(java.lang.Object runtime) {
        // The return code is also written to result[0], so the caller can read it from the shared
        // array afterwards.
        return result[0] = attach
            ? ((NativeMeshRuntime) runtime).blockDevice(deviceId)
            : ((NativeMeshRuntime) runtime).removeDevice(deviceId);
    }
}
