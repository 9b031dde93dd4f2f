/*
 * Opens a native Mesh device from a state directory and passcode. The native side returns a
 * control token and an identity handle, and the handle is wrapped as a NativeMeshIdentity. Queries
 * read a four-element state array or a resolved mesh name through the token. close shuts the
 * identity before the device token, then zeroes the token so that later calls throw.
 */
package com.evvivo.nthbekit;

import java.util.Objects;

/** A Mesh device opened through the native provider. */
public final class NativeMeshDevice implements AutoCloseable {
    static {
        System.loadLibrary("nthbekit_jni");
    }

    private final NativeMeshIdentity identity;
    private long token;

    private NativeMeshDevice(long token, long identityHandle) {
        this.token = token;
        identity = NativeMeshIdentity.ofDevice(identityHandle);
    }

    /** Opens the Mesh device state. */
    public static NativeMeshDevice open(
            String stateDirectory, byte[] passcode, boolean create, String deviceName
    ) {
        Objects.requireNonNull(stateDirectory);
        Objects.requireNonNull(passcode);
        long[] opened = nativeOpen(stateDirectory, passcode, create, deviceName);
        // Exactly two values are expected: opened[0] is the device token and opened[1] is the
        // identity handle.
        if (opened == null || opened.length != 2) {
            throw new IllegalStateException("Mesh device was not opened");
        }
        return new NativeMeshDevice(opened[0], opened[1]);
    }

    public NativeMeshIdentity identity() {
        return identity;
    }

    /** The native control token of this device; throws once closed. */
    public synchronized long controlToken() {
        long current = token;
        if (current == 0) throw new IllegalStateException("Mesh device closed");
        return current;
    }

    public synchronized boolean registered() {
        // Layout of the state array as this class reads it: index 0 is the registered flag, where
        // "1" means true, index 2 is the identifier and index 3 is the registration directory;
        // index 1 is not read here.
        return state()[0].equals("1");
    }

    public synchronized String deviceIdentifier() {
        return state()[2];
    }

    public synchronized String registrationDirectory() {
        return state()[3];
    }

    public synchronized String meshName(String mesh, String providedServer) {
        long current = controlToken();
        Objects.requireNonNull(mesh);
        String name = nativeName(current, mesh, providedServer);
        // A null native result becomes an empty string, so callers never receive null.
        return name == null ? "" : name;
    }

    @Override
    public synchronized void close() {
        // A repeated close does nothing, because the token is zeroed after the native close.
        if (token == 0) return;
        identity.close();
        nativeClose(token);
        token = 0;
    }

    private String[] state() {
        String[] state = nativeState(controlToken());
        if (state == null || state.length != 4) {
            throw new IllegalStateException("Mesh device state unavailable");
        }
        return state;
    }

    private static native long[] nativeOpen(
            String stateDirectory, byte[] passcode, boolean create, String deviceName
    );
    private static native String[] nativeState(long token);
    private static native String nativeName(
            long token, String mesh, String providedServer
    );
    private static native void nativeClose(long token);
}
