// Stand-in for VpnService.Builder#establish(), which Robolectric leaves to the real framework
// (it needs the system's VPN service): it makes a TunDevice and hands back the app's end as a
// ParcelFileDescriptor, or null while the app holds no VPN consent. kernel() gives tests the
// other end, the device's IP stack. The builder's String forms of addAddress, addRoute and
// addDnsServer parse with an Android-only InetAddress method; here they parse the numeric
// address (no name lookup) and go on to the InetAddress forms.
package com.evvivo.nthbekit.engine;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile TunDevice last;

    @RealObject
    private VpnService.Builder builder;

    /** A numeric IPv4 or IPv6 address, as Android's parseNumericAddress reads it. */
    static InetAddress numeric(String address) {
        if (address == null || !(address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") || address.matches("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*"))) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException invalid) {
            throw new IllegalArgumentException("Not a numeric address: " + address, invalid);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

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
