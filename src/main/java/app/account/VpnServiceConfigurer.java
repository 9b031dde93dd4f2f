package app.account;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import app.net.NetUtils;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbekit.NativeTun;
import com.evvivo.nthbekit.VpnBuilderConfigurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// VPN构建器
public final class VpnServiceConfigurer implements VpnBuilderConfigurer {

    public final NthbeNativeVpnService service;

    public VpnServiceConfigurer(NthbeNativeVpnService service) {
        this.service = service;
    }

    private static final String RUNTIME_T_TUN_ADDR6 = "fd77::2"; // IPV6 地址

    @Override public void configureBuilder(VpnService.Builder builder) {
        var RUNTIME_T_TUN_ADDR = "10.77.0.2"; // 隧道地址
        var RUNTIME_T_DNS_ADDR = "10.77.0.1"; // DNS的用地址

        var service = this.service;
        builder.setSession("Nthbe")
                .addAddress(RUNTIME_T_TUN_ADDR, 32)
                // 198.18.0.0/15 路由进隧道
                .addRoute("198.18.0.0", 15)
                .addDnsServer(RUNTIME_T_DNS_ADDR)
                // 配置意图：打开主界面
                .setConfigureIntent(PendingIntent.getActivity(
                        service, 0, new Intent(service, NthbeActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                ));
        // A /128 on the IPv6 tun address claims exactly that one address.
        builder.addAddress(RUNTIME_T_TUN_ADDR6, 128);
        if (Build.VERSION.SDK_INT >= 33) {
            // 全量路由后排除组播、广播与链路本地地址
            builder
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0);
            VpnRouteHelper.excludeRoute(builder, VpnRouteHelper.prefix4(
                    NetUtils.multicastIpv4Address()));
            VpnRouteHelper.excludeRoute(builder, VpnRouteHelper.prefix32(
                    NetUtils.broadcastAddress()));
            VpnRouteHelper.excludeRoute(builder, VpnRouteHelper.prefix10(
                    NetUtils.linkLocalAddress()));
            VpnRouteHelper.excludeRoute(builder, VpnRouteHelper.prefix8(
                    NetUtils.multicastIpv6Address()));
            // Mesh-only (no full tunnel): all of fc00::/7 stays outside except one /64 that is routed
            // back in.
            if (service.meshOnly) {
                // Excluding fc00::/7 and then adding a /64 inside it leaves only that /64 routed
                // into the tunnel.
                VpnRouteHelper.excludeRoute(builder, VpnRouteHelper.prefix7(
                        NetUtils.ulaAddress()));
                builder.addRoute("fd00:6e62:6b69:7400::", 64);
            }
        } else {
            // 旧版本不支持前缀排除，改为逐段添加路由
            boolean fullTunnel = !service.meshOnly;
            List<String> prefixes = new ArrayList<>(Arrays.asList(
                    "0.0.0.0/1",
                    "128.0.0.0/2",
                    "192.0.0.0/3"));
            for (int prefixLength = 5;
                 prefixLength <= 32; prefixLength++) {
                long mask = 0xffffffffL << (33 - prefixLength);
                long address = mask & 0xffffffffL;
                prefixes.add(
                        (address >>> 24) + "." + ((address >>> 16) & 0xff) + "."
                                + ((address >>> 8) & 0xff) + "." + (address & 0xff)
                                + "/" + prefixLength);
            }
            // These prefixes skip fe80::/10 and ff00::/8, matching the newer branch. fc00::/7 is
            // decided separately below.
            Collections.addAll(prefixes,
                    "::/1",
                    "8000::/2",
                    "c000::/3",
                    "e000::/4",
                    "f000::/5",
                    "f800::/6",
                    "fe00::/9",
                    "fec0::/10");
            prefixes.add(
                    fullTunnel ? "fc00::/7" : "fd00:6e62:6b69:7400::/64");
            for (String prefix : prefixes) {
                // Every entry must contain '/': the text before it is the address and the text
                // after it is the prefix length.
                int slash = prefix.indexOf('/');
                builder.addRoute(
                        prefix.substring(0, slash),
                        Integer.parseInt(prefix.substring(slash + 1)));
            }
        }
    }

    // 为原生隧道打开会话
    public TunnelSession createSession(NativeTun handle) {
        // Returns whatever TunnelSession startMeshRuntime creates for this service and handle.
        return NthbeNativeVpnService.startMeshRuntime(service, handle);
    }
}
