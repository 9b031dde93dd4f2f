/*
 * One class with two roles chosen by its constructor arguments. With a VPN service and a List of
 * "address/length" strings, it configures a builder with a fixed IPv4 address, DNS and the listed
 * routes, and allows IPv6. With an AccountCore and a Long generation, or null, it prepares an 8
 * MiB version-client request. Each method casts owner and argument to the types of its own role.
 * In the request role, a non-null generation is checked before and after the request is stored as
 * active, as in LineRefreshRequester.
 */
package app.account;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.system.OsConstants;

import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.StatusListener;
import com.evvivo.nthbekit.VpnBuilderConfigurer;

import app.icons.RequestFactory;
import app.icons.VpnSocketProtector;

import java.util.List;

// 会话构建器：配置 VPN（服务 + 路由列表），或准备版本请求（账户 + 请求代数）
public final class VpnSessionConfigurer implements StatusListener, RequestFactory, VpnBuilderConfigurer {

    // VPN 服务或账户
    public final Object owner;
    // 路由列表或请求代数
    public final Object argument;

    public VpnSessionConfigurer(Object owner, Object argument) {
        this.owner = owner;
        this.argument = argument;
    }

    // 构建VPN
    @SuppressWarnings("unchecked")
    @Override public void configureBuilder(VpnService.Builder builder) {
        NthbeNativeVpnService service = (NthbeNativeVpnService) owner;
        builder.setSession("Nthbe")
                .addAddress("10.77.0.2", 32)
                .addDnsServer("10.77.0.1")
                .setConfigureIntent(PendingIntent.getActivity(
                        service, 0, new Intent(service, NthbeActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE));
        // Without this call, Android blocks IPv6 traffic when no IPv6 address, route or DNS server
        // is set. With it, such traffic goes over the underlying network.
        builder.allowFamily(OsConstants.AF_INET6);

        // 添加路由
        for (String route : (List<String>) argument) {
            int slash = route.indexOf('/');
            builder.addRoute(
                    route.substring(0, slash),
                    Integer.parseInt(route.substring(slash + 1)));
        }
    }

    @Override
    public NativeVersionClient.Request createRequest(
            NativeVersionClient.Transport transport, String[] keys, String[] values) {
        AccountCore deployment = (AccountCore) owner;
        Long generation = (Long) argument;
        // A null generation skips both checks, and the request is not recorded as active.
        if (generation != null && deployment.generation.get() != generation.longValue()) {
            throw new IllegalStateException("Line refresh gave way");
        }
        // 8388608 = 8 MiB
        NativeVersionClient.Request request = deployment.versionClient.prepare(
                transport, 8388608, new VpnSocketProtector(), keys, values);
        if (generation != null) {
            deployment.activeRequest.set(request);
            // Re-reading after the store catches a generation change that happened during
            // preparation; the cancelled request is still returned.
            if (deployment.generation.get() != generation.longValue()) {
                request.cancel();
            }
        }
        return request;
    }
}
