package com.evvivo.nthbekit;

import java.util.concurrent.atomic.AtomicReference;

public final class SocketProtectorAdapter implements NativeTun.SocketProtector {
    public final int kind; public final Object target;
    public SocketProtectorAdapter(int kind, Object target) { this.kind = kind; this.target = target; }

    @Override public boolean protect(int fd) {
        // Kind 0 requires an AtomicReference target; any other kind requires a VpnService such as
        // NativeVpnService.
        return kind == 0 ? NativeServiceRecovery.protectSocket((AtomicReference) target, fd)
                : ((android.net.VpnService) target).protect(fd);
    }
}
