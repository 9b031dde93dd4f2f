/*
 * Encrypts and authenticates single Mesh signal payloads with a NativeMeshIdentity's native
 * control token. encrypt and decrypt both delegate to crypt, which checks the arguments and then
 * calls nativeCrypt while holding the identity's monitor. A null native result becomes an
 * IllegalArgumentException. Step and the role and action constants describe results and parameters
 * of the native exchange API declared here.
 */
package com.evvivo.nthbekit;

/** Encrypts and authenticates Mesh signal payloads. */
public final class NativeMeshSignal {
    /**
     * These role values match the 0 and 1 role encoding that NativeMeshSession passes to native
     * code.
     */
    public static final int ROLE_INITIATOR = 0;
    public static final int ROLE_RESPONDER = 1;
    /**
     * Each action is a distinct bit (1, 2, 4, 8), so several can be combined with OR in one int.
     */
    public static final int ACTION_ACK = 1;
    public static final int ACTION_SEND = 1 << 1;
    public static final int ACTION_START_PATH = 1 << 2;
    public static final int ACTION_ACTIVE = 1 << 3;

    static {
        System.loadLibrary("nthbekit_jni");
    }

    /**
     * Step holds the result of one exchange step: an action bit set, the outgoing payload, and the
     * signal type, transaction id and remote endpoint it concerns. Its fields are final, but the
     * arrays are stored as given, without copies.
     */
    public static final class Step {
        public final int actions, remotePort;
        public final byte[] payload, remoteAddress;
        public final String signalType, transactionId;

        private Step(int actions, byte[] payload, String signalType,
                String transactionId, byte[] remoteAddress, int remotePort) {
            this.actions = actions;
            this.payload = payload;
            this.signalType = signalType;
            this.transactionId = transactionId;
            this.remoteAddress = remoteAddress;
            this.remotePort = remotePort;
        }
    }

    private static native Step nativeExchange(long exchange, long controlToken,
            String signalType, byte[] payload, byte[] remoteAddress,
            int remotePort, boolean inbound);
    private static native void nativeResetExchange(long exchange);
    private static native void nativeCloseExchange(long exchange);
    private static native long nativeCreateExchange(long controlToken, byte[] remotePublicKey,
            String localNodeId, String remoteNodeId, String transactionId,
            int role, int hopLimit, int maxRelayInbandBytes);
    private static native byte[] nativeCrypt(long controlToken, byte[] remotePublicKey,
            String localNodeId, String remoteNodeId, byte[] payload,
            boolean authenticated);

    private NativeMeshSignal() {
    }

    private static byte[] crypt(NativeMeshIdentity identity, byte[] remotePublicKey,
            String localNodeId, String remoteNodeId, byte[] payload, boolean authenticated) {
        // Arguments are rejected before native code sees them: the remote key must be exactly 65
        // bytes, the payload must be non-empty, and the identity and both ids must be present.
        if (identity == null || remotePublicKey == null || remotePublicKey.length != 65 ||
                localNodeId == null || remoteNodeId == null || payload == null ||
                payload.length == 0) {
            throw new IllegalArgumentException("Mesh signal configuration is incomplete");
        }
        byte[] output;
        // Locking the identity serializes use of its control token with any other code that
        // synchronizes on the same identity.
        synchronized (identity) {
            output = nativeCrypt(identity.controlToken(), remotePublicKey, localNodeId,
                    remoteNodeId, payload, authenticated);
            // A null result signals failure, and the message names the direction, since only the
            // decrypt path verifies authenticity.
            if (output == null) throw new IllegalArgumentException(authenticated ?
                    "Mesh signal authentication failed" : "Mesh signal encryption failed");
        }
        return output;
    }

    /** Encrypts one signal payload with the local Mesh identity. */
    public static byte[] encrypt(NativeMeshIdentity identity, byte[] remotePublicKey,
            String localNodeId, String remoteNodeId, byte[] plaintext) {
        // Passing false selects encryption, while decrypt passes true to verify and decrypt.
        return crypt(identity, remotePublicKey, localNodeId, remoteNodeId, plaintext, false);
    }

    /** Authenticates and decrypts one signal payload. */
    public static byte[] decrypt(NativeMeshIdentity identity, byte[] remotePublicKey,
            String localNodeId, String remoteNodeId, byte[] ciphertext) {
        return crypt(identity, remotePublicKey, localNodeId, remoteNodeId, ciphertext, true);
    }

}
