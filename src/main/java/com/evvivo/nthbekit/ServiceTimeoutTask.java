/*
 * Timed action against a NativeProfileVpnService. Kind 0 stops the tunnel unconditionally, and any
 * other kind acts as a network readiness deadline.
 */
package com.evvivo.nthbekit;

public final class ServiceTimeoutTask implements Runnable {
    public final int kind;
    public final NativeProfileVpnService service;

    public ServiceTimeoutTask(NativeProfileVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                service.stopTunnel();
                break;
            }
            default: {
                // Stops only if the service is still running without an active network. The error
                // is stored before stopTunnel so it is already present while the stop proceeds.
                if (!service.stopped && service.activeNetwork == null) {
                    service.callbackError = new IllegalStateException("VPN network readiness timeout");
                    service.stopTunnel();
                }
                break;
            }
        }
    }
}
