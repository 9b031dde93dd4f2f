/*
 * Converts payloads to and from relay envelopes bound to a platform, network and device string.
 * Both directions go through one native transform, selected by its decode flag. Neither direction
 * returns null, because a null native result becomes IllegalArgumentException.
 */
package com.evvivo.nthbekit;

public final class NativeMeshRelay {
    public static final int DATA = 1;
    public static final int KEEPALIVE = 2;

    static {
        System.loadLibrary("nthbekit_jni");
    }

    private NativeMeshRelay() {
    }

    public static byte[] encode(
            String platform,
            String network,
            String device,
            int type,
            byte[] payload) {
        // A null payload is sent as an empty array, so encode never passes null input.
        byte[] result = nativeTransform(
                platform,
                network,
                device,
                type,
                payload == null ? new byte[0] : payload,
                false);
        if (result == null)
            throw new IllegalArgumentException("Mesh relay envelope rejected");
        return result;
    }

    public static byte[] decode(
            String platform,
            String network,
            String device,
            byte[] envelope) {
        // Decoding passes type 0, and the envelope goes through as given, including null.
        byte[] result = nativeTransform(
                platform,
                network,
                device,
                0,
                envelope,
                true);
        if (result == null)
            throw new IllegalArgumentException("Mesh relay envelope rejected");
        return result;
    }

    private static native byte[] nativeTransform(
            String platform,
            String network,
            String device,
            int type,
            byte[] input,
            boolean decode);
}
