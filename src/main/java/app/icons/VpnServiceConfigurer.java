package app.icons;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;

import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbekit.BuilderConfigurer;
import com.evvivo.nthbekit.NativeTun;

public final class VpnServiceConfigurer implements BuilderConfigurer {
    public final NthbeNativeVpnService service;

    public VpnServiceConfigurer(NthbeNativeVpnService service) {
        this.service = service;
    }

    @Override
    public void configure(VpnService.Builder builder) {
        NthbeNativeVpnService service = this.service;
        builder.setSession("Nthbe")
            .addAddress("10.77.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addRoute("198.18.0.0", 15)
            .addDnsServer("10.77.0.1")
            .setConfigureIntent(PendingIntent.getActivity(service, 0, new Intent(service, NthbeActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // ipv6Enabled is read each time configure runs, not captured at construction.
        if (service.ipv6Enabled) builder.addAddress("fd77::2", 128).addRoute("::", 0);
    }

    /** Starts the service's session on the given native tun. */
    public ServiceLease openTunnel(NativeTun tun) {
        return NthbeNativeVpnService.startMesh(service, tun);
    }
}
