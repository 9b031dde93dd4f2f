/*
 * Drives one native registration transaction held in token. The transaction is created either from
 * a one-off challenge with open or from a persisted ledger with openPersistent, and both throw
 * rather than return a zero token. A caller reads the pending step with action, which the native
 * side returns as an Action. It reports outcomes with advance or, on the HTTP path, with
 * encodeClientHttp and advanceHttp, each keyed by an operation id and sequence. advance reports a
 * non-zero status as IllegalStateException, while advanceHttp and restart use this class's
 * StoreException. Every transaction method synchronizes on the instance and throws once closed,
 * except close, which returns quietly.
 */
package com.evvivo.nthbekit;

public final class NativeMeshRegistration implements AutoCloseable {
    public static final int CHECKPOINT = 1;
    public static final int UPDATE = 2;
    public static final int REFRESH = 5;

    public static final String CLIENT_HTTP_CONTENT_TYPE =
            "multipart/form-data; boundary=nthbekit-mesh-registration-v1";

    /**
     * Plain value object returned by nativeAction; the constructor stores the arrays by reference,
     * without copying.
     */
    public static final class Action {
        public final int kind;
        public final long operation;
        public final long sequence;
        public final String account;
        public final String network;
        public final String device;
        public final byte[] publicKey;
        public final byte[] previousPublicKey;

        public Action(
                int kind,
                long operation,
                long sequence,
                String account,
                String network,
                String device,
                byte[] publicKey,
                byte[] previousPublicKey) {
            this.kind = kind;
            this.operation = operation;
            this.sequence = sequence;
            this.account = account;
            this.network = network;
            this.device = device;
            this.publicKey = publicKey;
            this.previousPublicKey = previousPublicKey;
        }
    }

    /**
     * Native transaction handle; zero before a factory assigns it and after close.
     */
    private long token;

    static {
        // Must load before any native method of this class runs; a repeat load of the same library
        // in one class loader does nothing.
        System.loadLibrary("nthbekit_jni");
    }

    private NativeMeshRegistration() {
    }

    /**
     * identity is a raw native identity handle; NativeMeshIdentity.registration passes its own
     * handle here while holding that identity's lock.
     */
    public static NativeMeshRegistration open(
            long identity,
            long platformToken,
            String packageName,
            String host,
            String challenge,
            byte[] leaseToken,
            byte[] certificateSha256) {
        NativeMeshRegistration result = new NativeMeshRegistration();
        result.token = nativeCreate(
                identity,
                platformToken,
                packageName,
                host,
                challenge,
                leaseToken,
                certificateSha256);
        // Zero is the only failure signal from the native side; no status is surfaced to tell
        // causes apart.
        if (result.token == 0)
            throw new IllegalStateException("Cannot create Mesh registration transaction");
        return result;
    }

    public static NativeMeshRegistration openPersistent(
            long identity,
            long platformToken,
            String packageName,
            boolean transparencyRequired,
            String ledgerPath,
            String host,
            String deviceRegistrationEndpoint) {
        NativeMeshRegistration result = new NativeMeshRegistration();
        result.token = nativeOpenPersistent(
                identity,
                platformToken,
                packageName,
                transparencyRequired,
                ledgerPath,
                host,
                deviceRegistrationEndpoint);
        if (result.token == 0)
            throw new IllegalStateException("Cannot open Mesh registration ledger");
        return result;
    }

    private void requireOpen() {
        if (token == 0) throw new IllegalStateException("Mesh registration is closed");
    }

    public synchronized Action action() {
        requireOpen();
        return nativeAction(token);
    }

    public synchronized void advance(
            long operationId,
            long sequence,
            int expectedAction,
            String checkpoint,
            String certificatePem,
            String leaseToken,
            byte[] continuity) {
        requireOpen();
        int status = nativeAdvance(
                token,
                operationId,
                sequence,
                expectedAction,
                checkpoint,
                certificatePem,
                leaseToken,
                continuity);
        // Zero status is success, matching SUCCESS below; any other value is carried only in the
        // message.
        if (status != 0)
            throw new IllegalStateException(
                    "Mesh registration rejected result: " + status);
    }

    public synchronized byte[] encodeClientHttp(
            long operationId,
            long sequence,
            byte[] certificateDer,
            String token,
            long expiresEpochMilliseconds) {
        requireOpen();
        // The String parameter token shadows the field, so this.token is the transaction handle
        // and token is passed to the encoder.
        return nativeEncodeClientHttp(
                this.token,
                operationId,
                sequence,
                certificateDer,
                token,
                expiresEpochMilliseconds);
    }

    public synchronized void advanceHttp(
            long operationId,
            long sequence,
            int expectedAction,
            String host,
            byte[] response) {
        requireOpen();
        int status = nativeAdvanceHttp(
                token,
                operationId,
                sequence,
                expectedAction,
                host,
                response);
        // Unqualified StoreException resolves to this class's nested type, not
        // NativeMeshIdentity.StoreException.
        if (status != 0) throw new StoreException(status);
    }

    /**
     * NativeMeshIdentity.restartRegistration calls this with its own handle while holding its
     * lock, so both locks are held here.
     */
    public synchronized void restart(long identity, long platformToken) {
        requireOpen();
        int status = nativeRestart(token, identity, platformToken);
        if (status != 0) throw new StoreException(status);
    }

    public synchronized void cancel() {
        // Unlike close, cancel throws on a closed transaction.
        requireOpen();
        nativeCancel(token);
    }

    @Override
    public synchronized void close() {
        // The first call zeroes token, so any later call returns here.
        if (token == 0) return;
        nativeClose(token);
        token = 0;
    }

    private static native long nativeCreate(
            long identity,
            long platformToken,
            String packageName,
            String host,
            String challenge,
            byte[] leaseToken,
            byte[] certificateSha256);
    private static native long nativeOpenPersistent(
            long identity,
            long platformToken,
            String packageName,
            boolean transparencyRequired,
            String ledgerPath,
            String host,
            String deviceRegistrationEndpoint);
    private static native Action nativeAction(long transaction);
    private static native int nativeAdvance(
            long transaction,
            long operationId,
            long sequence,
            int expectedAction,
            String checkpoint,
            String certificatePem,
            String leaseToken,
            byte[] continuity);
    private static native byte[] nativeEncodeClientHttp(
            long transaction,
            long operationId,
            long sequence,
            byte[] certificateDer,
            String token,
            long expiresEpochMilliseconds);
    private static native int nativeAdvanceHttp(
            long transaction,
            long operationId,
            long sequence,
            int expectedAction,
            String host,
            byte[] response);
    private static native int nativeRestart(
            long transaction,
            long identity,
            long platformToken);
    private static native void nativeCancel(long transaction);
    private static native void nativeClose(long transaction);

    /**
     * SUCCESS is the zero status that every status check in this class treats as success; the
     * other codes are not interpreted in this class.
     */
    public static final int SUCCESS = 0;
    public static final int IDENTITY_MISMATCH = 1;
    public static final int FAILURE = 2;
    public static final int RECOVER = 3;
    public static final int CONFIRM = 4;
    public static final int DONE = 6;
    public static final int FAILED = 7;
    public static final int CANCELLED = 8;

    /**
     * Carries the raw non-zero status from advanceHttp or restart.
     */
    public static final class StoreException extends IllegalStateException {
        public final int status;

        public StoreException(int status) {
            super("Mesh registration ledger status: " + status);
            this.status = status;
        }
    }
}
