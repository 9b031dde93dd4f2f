/*
 * Wraps one native Mesh handshake session, held as a long token in which 0 means closed or handed
 * off. The session is created either from a raw private key or through a NativeMeshIdentity, with
 * the role encoded as 0 for initiator and 1 for responder. The handshake, encryption and
 * decryption all go through nativeExchange with an operation code. Every public operation is
 * synchronized on the instance, so changes to the token are serialized. close and the two transfer
 * methods zero the token, after which operations throw and state reports CLOSED.
 */
package com.evvivo.nthbekit;

/**
 * Owns one native Mesh authenticated-encryption handshake for its lifetime.
 */
public final class NativeMeshSession implements AutoCloseable {
    /**
     * These are state codes as returned by nativeState, except CLOSED, which state() reports
     * itself once the token is zero.
     */
    public static final int INITIALIZED = 0;
    public static final int HANDSHAKING = 1;
    public static final int KEYS_READY = 2;
    public static final int PEER_AUTHENTICATED = 3;
    public static final int CLOSED = 4;

    static {
        System.loadLibrary("nthbekit_jni");
    }

    private static native byte[] nativeGenerate();
    private static native byte[] nativePublicKey(byte[] privateKey);
    private static native long nativeCreate(
            int role, String localId, String remoteId, byte[] privateKey, byte[] peerPublicKey);
    /**
     * The operation argument selects the action: 0 starts the handshake, 1 processes a peer
     * message, 2 encrypts and 3 decrypts, as the methods below pass them.
     */
    private static native byte[] nativeExchange(
            long token, int operation, byte[] input);
    private static native void nativeClose(long token);
    private static native int nativeState(long token);

    /** Serialized with close() and ordinary session operations. */
    private long token;
    /**
     * The role is kept on the Java side so isInitiator can answer without a native call.
     */
    private boolean initiator;

    /**
     * Only createWithIdentity uses this, and it fills in token and initiator itself.
     */
    private NativeMeshSession() {
    }

    /**
     * Creates a Mesh session from a raw local private key.
     */
    public NativeMeshSession(
            boolean initiator, String localNodeId, String remoteNodeId,
            byte[] localPrivateKey, byte[] remotePublicKey) {
        this.initiator = initiator;
        // A zero token here means native creation rejected the keys or ids, so no half-built
        // object escapes.
        token = nativeCreate(initiator ? 0 : 1, localNodeId,
                remoteNodeId, localPrivateKey, remotePublicKey);
        if (token == 0)
            throw new IllegalArgumentException(
                    "Invalid Mesh identity or session configuration");
    }

    public static NativeMeshSession createWithIdentity(
            boolean initiator, String localNodeId, String remoteNodeId,
            NativeMeshIdentity identity, byte[] remotePublicKey) {
        if (identity == null) throw new IllegalArgumentException(
                "Mesh identity is required");
        NativeMeshSession session = new NativeMeshSession();
        session.initiator = initiator;
        // The native session is created through the identity, so no private key is passed on this
        // path.
        session.token = identity.createSession(initiator ? 0 : 1,
                localNodeId, remoteNodeId, remotePublicKey);
        if (session.token == 0)
            throw new IllegalArgumentException(
                    "Invalid Mesh identity or session configuration");
        return session;
    }

    public static byte[] generateIdentity() {
        return nativeGenerate();
    }

    public static byte[] publicKey(byte[] privateKey) {
        return nativePublicKey(privateKey);
    }

    private void requireOpen() {
        if (token == 0) throw new IllegalStateException("Mesh session is closed");
    }

    @Override
    public synchronized void close() {
        // Zeroing the token makes a repeated close do nothing and makes later calls fail in
        // requireOpen instead of reaching the released native session.
        if (token != 0) {
            nativeClose(token);
            token = 0;
        }
    }

    /** Encrypts outbound data with the session keys. */
    public synchronized byte[] encrypt(byte[] plaintext) {
        requireOpen();
        return nativeExchange(token, 2, plaintext);
    }

    /** Decrypts inbound data with the session keys. */
    public synchronized byte[] decrypt(byte[] ciphertext) {
        requireOpen();
        return nativeExchange(token, 3, ciphertext);
    }

    public synchronized boolean isInitiator() {
        requireOpen();
        return initiator;
    }

    /**
     * Processes one peer handshake message and returns the reply.
     */
    public synchronized byte[] processHandshake(byte[] message) {
        requireOpen();
        return nativeExchange(token, 1, message);
    }

    /** Returns the first handshake message the current role should send. */
    public synchronized byte[] startHandshake() {
        requireOpen();
        // There is no peer message yet, so null is passed as input.
        return nativeExchange(token, 0, null);
    }

    public synchronized int state() {
        // After close or a transfer the token is 0, so CLOSED is returned without calling native
        // code.
        return token == 0 ? CLOSED : nativeState(token);
    }

    /**
     * Hands the native token of this authenticated session over to the caller.
     */
    public synchronized long transferToUdpChannel() {
        requireOpen();
        if (nativeState(token) != PEER_AUTHENTICATED)
            throw new IllegalStateException("Mesh session is not authenticated");
        // Clearing the field hands ownership to the caller: this object's close will no longer
        // release the native session.
        long value = token;
        token = 0;
        return value;
    }

    /**
     * Hands the native token of this fresh session over to the caller.
     */
    public synchronized long transferToUdpTransport() {
        requireOpen();
        // 0 equals INITIALIZED, so the session can be transferred only while native code still
        // reports it as fresh.
        if (nativeState(token) != 0)
            throw new IllegalStateException("Mesh UDP transport requires a fresh session");
        long value = token; token = 0; return value;
    }
}
