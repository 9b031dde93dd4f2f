// Stand-in for the descriptor number of a tun: Robolectric's ParcelFileDescriptor reads the
// number from a java.io.FileDescriptor by reflection, which Java 17 refuses, and it has no
// socket pairs. For a descriptor made by ShadowVpnServiceBuilder this shadow answers getFd(),
// dup() and close() from the TunDevice; every other descriptor keeps Robolectric's behaviour.
package com.evvivo.nthbekit.engine;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor descriptor;
    private TunDevice device;
    private boolean released;

    static ParcelFileDescriptor wrap(TunDevice device) {
        ParcelFileDescriptor descriptor = ShadowVpnServiceBuilder.newDescriptor();
        ShadowTunFileDescriptor shadow = ShadowVpnServiceBuilder.shadowOf(descriptor);
        device.retain();
        shadow.device = device;
        return descriptor;
    }

    @Override
    @Implementation
    protected int getFd() {
        if (device == null) return super.getFd();
        if (released) throw new IllegalStateException("Already closed");
        return device.fd;
    }

    @Override
    @Implementation
    protected ParcelFileDescriptor dup() throws IOException {
        if (device == null) return super.dup();
        if (released) throw new IOException("Already closed");
        return wrap(device);
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (device == null) {
            super.close();
            return;
        }
        synchronized (this) {
            if (released) return;
            released = true;
        }
        Object guard = ReflectionHelpers.getField(descriptor, "mGuard");
        if (guard != null) ReflectionHelpers.callInstanceMethod(guard, "close");
        device.release();
    }

    @Resetter
    public static void reset() {
        ShadowParcelFileDescriptor.reset();
    }
}
