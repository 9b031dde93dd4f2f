/*
 * Owns one native identity handle, kept in token, where zero means not yet assigned or closed. An
 * instance comes from one of four paths: importing a raw private key, adopting an existing device
 * token, binding an Android Keystore entry whose key must match an expected 65-byte public key, or
 * opening a persistent store at a path. Each path throws rather than return an instance with a
 * zero token. Once open, the handle is lent to sessions, registration transactions and runtimes.
 * Runtimes pair retainRuntime with releaseRuntime, and close refuses while any retention is
 * outstanding.
 */
package com.evvivo.nthbekit;

import android.os.Build;

public final class NativeMeshIdentity implements AutoCloseable {
    public static final class KeyAccessException extends IllegalStateException {
        public static final int NOT_FOUND = 1;
        public static final int UNSUPPORTED = 2;
        public static final int UNAVAILABLE = 3;
        public static final int CONFLICT = 4;

        /**
         * Holds whatever code the thrower passed; the constructors accept any int, so it is not
         * limited to the four constants above.
         */
        public final int reason;

        public KeyAccessException(int reason, String message) {
            super(message);
            this.reason = reason;
        }

        public KeyAccessException(int reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }
    }

    public static final class StoreException extends IllegalStateException {
        public final int status;

        public StoreException(int status) {
            super("Mesh identity store failed with status " + status);
            this.status = status;
        }
    }

    private long token;
    /**
     * Counts retainRuntime calls not yet matched by releaseRuntime; close throws while it is
     * non-zero.
     */
    private int runtimeRefs;

    static {
        // Must load before any native method of this class runs.
        System.loadLibrary("nthbekit_jni");
    }

    private NativeMeshIdentity() {
    }

    public NativeMeshIdentity(byte[] privateKey) {
        // The native side reports a rejected key as zero, and that zero becomes an
        // IllegalArgumentException.
        token = nativeImport(privateKey);
        if (token == 0) throw new IllegalArgumentException("Invalid Mesh private key");
    }

    /**
     * Checks only that the handle is non-zero; closing the returned instance passes this handle to
     * nativeClose.
     */
    public static NativeMeshIdentity ofDevice(long token) {
        if (token == 0) throw new IllegalStateException("Mesh device identity missing");
        NativeMeshIdentity identity = new NativeMeshIdentity();
        identity.token = token;
        return identity;
    }

    public static NativeMeshIdentity openAndroidKeyStore(
            String alias,
            byte[] expectedPublicKey) {
        // Length is checked before the keystore is opened, so a wrong-sized key fails without
        // touching the bridge; for example, a 64-byte array throws here.
        if (expectedPublicKey == null || expectedPublicKey.length != 65)
            throw new IllegalArgumentException(
                    "Expected Mesh public key must contain 65 bytes");
        NativeMeshIdentity identity = new NativeMeshIdentity();
        AndroidKeyStoreBridge bridge = AndroidKeyStoreBridge.open(alias);
        // The native side gets both the key reported by the keystore entry and the caller's
        // expected key; a zero result is reported as a mismatch.
        identity.token = nativeBindKeyStore(
                bridge,
                bridge.publicKey(),
                expectedPublicKey);
        if (identity.token == 0)
            throw new IllegalArgumentException("Mesh public key does not match registered identity");
        return identity;
    }

    public static boolean persistentKeysSupported() {
        // True on API level 31 (Android 12) and later; openPersistent does not consult this
        // itself.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static NativeMeshIdentity openPersistent(
            String path,
            byte[] authenticatedData,
            boolean authenticateOneUse,
            byte[] unlockCredential) {
        NativeMeshIdentity identity = new NativeMeshIdentity();
        identity.token = nativeOpenPersistent(
                path,
                authenticatedData,
                authenticateOneUse,
                unlockCredential);
        if (identity.token == 0)
            throw new IllegalStateException("Mesh persistent identity was not opened");
        return identity;
    }

    private void requireOpen() {
        if (token == 0) throw new IllegalStateException("Mesh identity is closed");
    }

    @Override
    public synchronized void close() {
        // The reference check runs before the closed check, so close throws while retentions
        // remain. Because retainRuntime fails on a closed identity, no retention can appear after
        // a successful close, and repeated close calls return quietly.
        if (runtimeRefs != 0)
            throw new IllegalStateException("Close Mesh runtimes before identity");
        if (token == 0) return;
        nativeClose(token);
        token = 0;
    }

    public synchronized long controlToken() {
        if (token == 0) throw new IllegalStateException("Mesh identity closed");
        return token;
    }

    public synchronized long createSession(
            int setupKind,
            String server,
            String token,
            byte[] peerPublicKey) {
        requireOpen();
        // The String parameter named token shadows the field, so this.token is the identity handle
        // and token is the caller's string.
        return nativeCreateSession(
                this.token,
                setupKind,
                server,
                token,
                peerPublicKey);
    }

    public synchronized NativeMeshRegistration registration(
            long platformToken,
            String packageName,
            String host,
            String challenge,
            byte[] token,
            byte[] certificateSha256) {
        requireOpen();
        // The byte[] parameter named token shadows the field and goes through as the lease token;
        // this.token is the identity handle.
        return NativeMeshRegistration.open(
                this.token,
                platformToken,
                packageName,
                host,
                challenge,
                token,
                certificateSha256);
    }

    public synchronized NativeMeshRegistration persistentRegistration(
            long platformToken,
            String packageName,
            boolean transparencyRequired,
            String ledgerPath,
            String host,
            String deviceRegistrationEndpoint) {
        requireOpen();
        return NativeMeshRegistration.openPersistent(
                token,
                platformToken,
                packageName,
                transparencyRequired,
                ledgerPath,
                host,
                deviceRegistrationEndpoint);
    }

    public synchronized byte[] publicKey() {
        requireOpen();
        return nativePublicKey(token);
    }

    public synchronized long retainRuntime() {
        // Fetching the handle first means a closed identity throws before the count is raised.
        long controlToken = controlToken();
        runtimeRefs++;
        return controlToken;
    }

    public synchronized void releaseRuntime() {
        if (runtimeRefs <= 0)
            throw new IllegalStateException("Mesh runtime reference mismatch");
        runtimeRefs--;
    }

    public synchronized void revoke() {
        requireOpen();
        nativeRevoke(token);
    }

    public synchronized void restartRegistration(
            NativeMeshRegistration registration,
            long platformToken) {
        // This identity's lock is held while registration.restart takes the registration's own
        // lock, so the locks are taken identity first, then registration.
        requireOpen();
        registration.restart(token, platformToken);
    }

    private static native long nativeImport(byte[] privateKey);
    private static native long nativeBindKeyStore(
            AndroidKeyStoreBridge bridge,
            byte[] keyStorePublicKey,
            byte[] expectedPublicKey);
    private static native byte[] nativePublicKey(long token);
    private static native void nativeRevoke(long token);
    private static native void nativeClose(long token);
    private static native long nativeCreateSession(
            long identity,
            int setupKind,
            String server,
            String token,
            byte[] peerPublicKey);
    private static native long nativeOpenPersistent(
            String path,
            byte[] authenticatedData,
            boolean authenticateOneUse,
            byte[] unlockCredential);
}
