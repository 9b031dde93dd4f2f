package app.net;

import android.app.Notification;
import android.graphics.Insets;
import android.net.InetAddresses;
import android.view.WindowInsets;

import com.evvivo.nthbekit.NativeVpnService;

import java.net.InetAddress;

// 地址常量与窗口 Insets 的辅助方法
public abstract class NetUtils {

    // 组播地址
    public static InetAddress multicastIpv4Address() {
        // Multicast range: 224.0.0.0 - 239.255.255.255.
        return InetAddresses.parseNumericAddress("224.0.0.0");
    }

    // 广播地址
    public static InetAddress broadcastAddress() {
        // Paired with prefix32, this excludes the single limited-broadcast host.
        return InetAddresses.parseNumericAddress("255.255.255.255");
    }

    // 链路本地地址
    public static InetAddress linkLocalAddress() {
        // actual: fe80::/10.
        return InetAddresses.parseNumericAddress("fe80::");
    }

    // IPv6 组播地址
    public static InetAddress multicastIpv6Address() {
        // Multicast range: ffxx::/8.
        return InetAddresses.parseNumericAddress("ff00::");
    }

    // ULA 唯一本地地址
    public static InetAddress ulaAddress() {
        // fc00::/7.
        return InetAddresses.parseNumericAddress("fc00::");
    }

    /**
     * Starts from empty insets, whereas copyInsetsBuilder starts from an existing WindowInsets.
     */
    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder copyInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    // 前台服务
    public static void startForegroundWithType(
            NativeVpnService service, int id, Notification notification) {
        // 1024 = FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
        service.startForeground(id, notification, 1024);
    }

    /**
     * Stable insets are set on the same builder the caller passes in, alongside any system insets
     * set earlier.
     */
    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

}
