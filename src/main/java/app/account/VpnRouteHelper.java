/*
 * Static wrappers over Android APIs: building an IpPrefix of a fixed length around an address,
 * excluding a route on a VPN builder, registering a back callback at overlay priority, reading a
 * typed extra Intent, and casting to OnBackInvokedCallback. excludeRoute and the typed
 * getParcelableExtra exist only from API 33.
 */
package app.account;

import android.content.Intent;
import android.net.IpPrefix;
import android.net.VpnService;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.net.InetAddress;

// VPN 路由前缀与返回回调的辅助方法
public abstract class VpnRouteHelper {

    /**
     * The fixed length is applied whatever the address family. For example, prefix8 with ff00::
     * gives ff00::/8.
     */
    public static IpPrefix prefix32(InetAddress address) {
        return new IpPrefix(address, 32);
    }

    public static IpPrefix prefix10(InetAddress address) {
        return new IpPrefix(address, 10);
    }

    public static IpPrefix prefix7(InetAddress address) {
        return new IpPrefix(address, 7);
    }

    /**
     * VpnServiceConfigurer calls this only when SDK_INT is 33 or higher, the level where
     * Builder.excludeRoute exists.
     */
    public static void excludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.excludeRoute(prefix);
    }

    // 系统级返回键处理
    public static void registerBackCallback(OnBackInvokedDispatcher d, android.window.OnBackInvokedCallback backCallback) {
        // 1000000 = OnBackInvokedDispatcher.PRIORITY_OVERLAY
        d.registerOnBackInvokedCallback(1000000, backCallback);
    }

    public static IpPrefix prefix8(InetAddress address) {
        return new IpPrefix(address, 8);
    }

    public static IpPrefix prefix4(InetAddress address) {
        return new IpPrefix(address, 4);
    }

    /**
     * Returns null when the intent has no EXTRA_INTENT extra.
     */
    public static Object getExtraIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /**
     * 转换为返回回调
     */
    public static OnBackInvokedCallback toBackCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }
}
