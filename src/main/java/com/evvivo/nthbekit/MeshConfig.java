/*
 * Immutable snapshot of a mesh connection setup, copied field by field from a MeshConfigBuilder.
 * Byte and string arrays are cloned, so later changes to the builder's arrays do not reach the
 * config. Native objects such as identity, tun, listener and device are shared by reference. The
 * timing values and the queue size are fixed here rather than taken from the builder.
 */
package com.evvivo.nthbekit;

public final class MeshConfig {
    public final long account;
    public final NativeMeshIdentity identity;
    public final NativeTun tun;
    public final NativeLocalService localService;
    public final NativeMeshListener listener;
    public final String identityDir;
    public final String network;
    public final String deviceId;
    public final String deviceName;
    public final byte[] serviceAddress;
    public final int servicePort;
    public final byte[] trustedCa;
    public final int connectTimeoutMs;
    public final NativeTun.SocketProtector socketProtector;
    public final String[] headerNames;
    public final String[] headerValues;
    public final int idleTimeoutMs;
    public final int retryMs;
    public final int sessionTtlMs;
    public final int pollMs;
    public final int keepAliveMs;
    public final int queueSize;
    public final byte[] pathKey;
    public final int mtu;
    public final NativeMeshDevice device;
    public final boolean defaultName;

    /**
     * The constructor does no checks of its own, so calling it directly skips the cross-field
     * rules that build() applies.
     */
    public MeshConfig(MeshConfigBuilder builder) {
        account = builder.account;
        identity = builder.identity;
        tun = builder.tun;
        localService = builder.localService;
        listener = builder.listener;
        identityDir = builder.identityDir;
        network = builder.network;
        deviceId = builder.deviceId;
        deviceName = builder.deviceName;
        serviceAddress = builder.serviceAddress.clone();
        servicePort = builder.servicePort;
        trustedCa = builder.trustedCa.clone();
        // These timing constants and the queue size of 64 are the same for every config, whatever
        // the builder holds.
        connectTimeoutMs = 5000;
        socketProtector = builder.socketProtector;
        headerNames = builder.headerNames.clone();
        headerValues = builder.headerValues.clone();
        idleTimeoutMs = 60000;
        retryMs = 1000;
        sessionTtlMs = 300000;
        pollMs = 5000;
        keepAliveMs = 60000;
        queueSize = 64;
        // pathKey is optional, so null is kept as null instead of failing on clone.
        pathKey = builder.pathKey == null ? null : builder.pathKey.clone();
        mtu = builder.mtu;
        device = builder.device;
        defaultName = builder.defaultName;
    }
}
