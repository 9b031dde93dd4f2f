/*
 * Pairs a VPN service with a mesh handle. close clears the service's mesh fields only if they
 * still point at this handle, so closing an older session leaves a newer one in place. It then
 * saves the gateway routes and closes the handle.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeVpnService;

import app.icons.MeshHandle;

import java.util.List;

// 检查实例是否为当前活动实例，然后清除对底层隧道句柄的所有引用。
public final class TunnelSession implements AutoCloseable {

    public final NthbeNativeVpnService service; // VPN服务
    public final MeshHandle tunnel; // 隧道句柄

    // 附加实例
    public TunnelSession(NthbeNativeVpnService service, MeshHandle tunnel) {
        this.service = service;
        this.tunnel = tunnel;
    }

    @Override
    public void close() {
        var service = this.service;
        var tunnel = this.tunnel;
        // The compare and the three clears happen under stateLock, so they are one step for other
        // code that holds the same lock.
        synchronized (service.stateLock) {
            if (service.meshHandle == tunnel) {
                service.meshHandle = null;
                service.meshRuntime = null;
                service.versionClient = null;
            }
        }
        // 保存隧道的路由列表
        List routes = NthbeNativeVpnService.meshGatewayRoutes(tunnel.runtime);
        // A null result keeps the previously exported routes.
        if (routes != null) NthbeNativeVpnService.exportedGatewayRoutes = routes;
        // The handle is closed whether or not it was still the current one.
        tunnel.close(); // 关闭隧道
    }
}
