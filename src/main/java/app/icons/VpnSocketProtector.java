/*
 * Lets the native client protect a socket by passing its descriptor to the VPN service's
 * protectSocket and returning that result.
 */
package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbekit.NativeTun;

public final class VpnSocketProtector implements NativeTun.SocketProtector {
    @Override
    public final boolean protect(int fd) {
        return NthbeNativeVpnService.protectSocket(fd);
    }
}
