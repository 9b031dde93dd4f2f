// Stand-in for VpnService.Builder#establish(), which Robolectric leaves to the real framework
// (it needs the system's VPN service): it makes a TunDevice and hands back the app's end as a
// ParcelFileDescriptor, or null while the app holds no VPN consent. kernel() gives tests the
// other end, the device's IP stack.
package com.evvivo.nthbekit.engine;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile TunDevice last;

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        TunDevice device;
        try {
            device = TunDevice.open();
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot establish the tun", failure);
        }
        last = device;
        return ShadowTunFileDescriptor.wrap(device);
    }

    /** The device end of the last established tun: apps' packets are written here. */
    public static java.nio.channels.SocketChannel kernel() {
        TunDevice device = last;
        return device == null ? null : device.kernel;
    }

    @Resetter
    public static void reset() {
        last = null;
        TunDevice.reset();
    }

    static ParcelFileDescriptor newDescriptor() {
        return new ParcelFileDescriptor(new FileDescriptor());
    }

    static ShadowTunFileDescriptor shadowOf(ParcelFileDescriptor descriptor) {
        return Shadow.extract(descriptor);
    }
}
