/*
 * Serves two roles, depending on what the constructor receives. As a BuilderConfigurer, account
 * holds the VPN service and service holds a List of "address/prefix" route strings. As a
 * RequestFactory, account holds an AccountHolder and service holds a captured line version (Long)
 * or null. In the request role, a non-null version works as in a line refresh: the request is
 * checked before preparation, stored as the active request, and checked again afterwards.
 */
package app.icons;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.system.OsConstants;

import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbekit.BuilderConfigurer;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.StateMarker;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Either configures the tunnel with a given route list, or prepares a version-client
    request that is cancelled when the account's line version moves on. */
public final class TunnelConfigurer implements StateMarker, RequestFactory, BuilderConfigurer {
    public final Object account;
    public final Object service;

    /**
     * The first argument is stored in account and the second in service.
     */
    public TunnelConfigurer(Object service, Object account) {
        this.account = service;
        this.service = account;
    }

    /** Sets the tunnel address, DNS server and configure intent, then adds each
        "address/prefix" route from the list. */
    @Override public void configure(VpnService.Builder builder) {
        NthbeNativeVpnService service = (NthbeNativeVpnService) account;
        builder.setSession("Nthbe")
            .addAddress("10.77.0.2", 32)
            .addDnsServer("10.77.0.1")
            .setConfigureIntent(PendingIntent.getActivity(service, 0, new Intent(service, NthbeActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Lets IPv6 traffic through the interface even though only an IPv4 address is added.
        builder.allowFamily(OsConstants.AF_INET6);
        for (String route : (List<String>) this.service) {
            int slash = route.indexOf('/');
            builder.addRoute(route.substring(0, slash), Integer.parseInt(route.substring(slash + 1)));
        }
    }

    @Override
    public NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport, String[] available, String[] mask) {
        AccountHolder account = (AccountHolder) this.account;
        AtomicLong version = account.lineVersion;
        // A null version skips both checks, and the request is not stored as the account's active
        // request.
        Long captured = (Long) service;
        if (captured != null && version.get() != captured.longValue())
            throw new IllegalStateException("Line refresh gave way");
        NativeVersionClient.Request request = account.client.prepare(transport, 8 * 1024 * 1024, new MeshRuntimeParams(), available, mask);
        if (captured != null) {
            // Stored before the second check, so a version change during preparation still cancels
            // the request. The cancelled request is still returned.
            account.activeRequest.set(request);
            if (version.get() != captured.longValue())
                request.cancel();
        }
        return request;
    }
}
