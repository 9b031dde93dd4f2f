/*
 * Validates and collects mesh settings, then produces an immutable MeshConfig. Required values
 * come in through the constructor and are checked at once: a positive account, a non-null
 * identity, trimmed non-blank strings, a 4- or 16-byte address with a port in 1..65535, and a
 * non-empty CA. Optional parts are set afterwards through the public fields, bindDevice and
 * setHeaders. build() checks how those parts combine before copying everything.
 */
package com.evvivo.nthbekit;

import java.util.Objects;

public final class MeshConfigBuilder {
    public final long account;
    public final NativeMeshIdentity identity;
    public final String identityDir;
    public final String network;
    public final String deviceId;
    public final String deviceName;
    public final byte[] serviceAddress;
    public final int servicePort;
    public final byte[] trustedCa;
    public final NativeTun.SocketProtector socketProtector;
    /**
     * These default to empty arrays so MeshConfig can clone them even when setHeaders is never
     * called.
     */
    public String[] headerNames = new String[0];
    public String[] headerValues = new String[0];
    public NativeTun tun;
    public NativeLocalService localService;
    public NativeMeshListener listener;
    public byte[] pathKey;
    public int mtu;
    public boolean defaultName;
    public NativeMeshDevice device;

    public MeshConfigBuilder(
            long account,
            NativeMeshIdentity identity,
            String identityDir,
            String network,
            String deviceId,
            String deviceName,
            byte[] serviceAddress,
            int servicePort,
            byte[] trustedCaPem,
            NativeTun.SocketProtector socketProtector) {
        if (account <= 0) throw new IllegalArgumentException("Mesh account must be positive");
        this.account = account;
        this.identity = Objects.requireNonNull(identity);
        this.identityDir = requireText(identityDir, "Mesh identity directory");
        this.network = requireText(network, "Mesh network");
        this.deviceId = requireText(deviceId, "Mesh device identifier");
        this.deviceName = requireText(deviceName, "Mesh device name");
        validateService(serviceAddress, servicePort, "Mesh service");
        this.serviceAddress = serviceAddress.clone();
        this.servicePort = servicePort;
        // The caller's CA bytes are copied, so clearing or reusing the passed array does not
        // change this builder.
        this.trustedCa = Objects.requireNonNull(trustedCaPem, "Mesh trusted CA").clone();
        if (this.trustedCa.length == 0) throw new IllegalArgumentException("Mesh trusted CA is empty");
        // socketProtector is stored without a null check and may be null.
        this.socketProtector = socketProtector;
    }

    /**
     * Checks only the address length and the port range. For example, a 4-byte address with port
     * 443 passes, while port 0 or a 5-byte address fails. A null address throws
     * NullPointerException when its length is read.
     */
    public static void validateService(byte[] address, int port, String label) {
        if (address.length != 4 && address.length != 16) {
            throw new IllegalArgumentException(label + " address must be IPv4 or IPv6");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException(label + " port is out of range");
        }
    }

    /**
     * Returns the trimmed text, so " home " is stored as "home". Null throws NullPointerException
     * with the label as its message, and whitespace-only input throws IllegalArgumentException.
     */
    public static String requireText(String value, String label) {
        String text = Objects.requireNonNull(value, label).trim();
        if (text.isEmpty()) throw new IllegalArgumentException(label + " is empty");
        return text;
    }

    public MeshConfig build() {
        // A default name is allowed only with a bound device and no listener.
        if (defaultName && (device == null || listener != null)) {
            throw new IllegalStateException("A default Mesh name needs the device and no listener");
        }
        // A path key with none of TUN, local service or listener is refused. When pathKey is null,
        // this check never fails.
        if (tun == null && localService == null && listener == null && pathKey != null) {
            throw new IllegalStateException("Automatic Mesh paths need a TUN, local service or listener");
        }
        return new MeshConfig(this);
    }

    public void bindDevice(NativeMeshDevice owner) {
        // Identities are compared by reference, so the device must hold the very same
        // NativeMeshIdentity instance, not merely an equal one.
        if (owner.identity() != identity) {
            throw new IllegalArgumentException("Mesh device identity differs");
        }
        device = owner;
    }
    public void setHeaders(String[] names, String[] values) {
        Objects.requireNonNull(names);
        Objects.requireNonNull(values);
        // Allows up to eight name/value pairs. For example, three names with two values fail, and
        // so do nine matching pairs.
        if (names.length != values.length || names.length > 8) {
            throw new IllegalArgumentException("Mesh headers must have matching size up to 8");
        }
        headerNames = names.clone();
        headerValues = values.clone();
        for (int i = 0; i < headerNames.length; i++) {
            // Names are trimmed and must be non-blank. Values need only be non-null and are kept
            // exactly as given, including empty strings.
            headerNames[i] = requireText(headerNames[i], "Header name");
            headerValues[i] = Objects.requireNonNull(headerValues[i], "Header value");
        }
    }
}
