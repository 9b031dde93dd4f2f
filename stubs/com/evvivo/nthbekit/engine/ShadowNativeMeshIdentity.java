// Stand-in for the native side of com.evvivo.nthbekit.NativeMeshIdentity (library nthbekit_jni,
// not in the tree): a Mesh identity is a P-256 key, imported, generated into a persistent file
// sealed with the unlock credential, or held by the AndroidKeyStoreBridge the Java side binds
// (whose derive() does the ECDH). Sessions made from it are NativeMeshSession handles.
package com.evvivo.nthbekit.engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeMeshIdentity", isInAndroidSdk = false)
public class ShadowNativeMeshIdentity {

    /** One identity: its public key and either its private scalar or a keystore bridge. */
    static final class Identity {
        final byte[] publicKey;
        final byte[] scalar;
        final Object bridge;
        boolean revoked;
        boolean registered;
        ShadowNativeMeshDevice.Device device;

        Identity(byte[] scalar) {
            this.scalar = scalar;
            this.publicKey = MeshKeys.publicKey(scalar);
            this.bridge = null;
        }

        Identity(Object bridge, byte[] publicKey) {
            this.scalar = null;
            this.publicKey = publicKey.clone();
            this.bridge = bridge;
        }

        /** ECDH with a peer's public key, or null. */
        byte[] agree(byte[] peer) {
            if (scalar != null) return MeshKeys.agree(scalar, peer);
            try {
                return (byte[]) Engine.call(bridge, "derive", new Class<?>[] {byte[].class}, (Object) peer);
            } catch (RuntimeException failure) {
                return null;
            }
        }
    }

    static Identity identity(long token) {
        Identity identity = Engine.lookup(token, Identity.class);
        return identity == null || identity.revoked ? null : identity;
    }

    @Implementation
    protected static long nativeImport(byte[] privateKey) {
        return MeshKeys.validPrivate(privateKey) ? Engine.register(new Identity(privateKey.clone())) : 0;
    }

    @Implementation
    protected static long nativeBindKeyStore(@ClassName("com.evvivo.nthbekit.AndroidKeyStoreBridge") Object bridge,
                                             byte[] keyStorePublicKey, byte[] expectedPublicKey) {
        if (bridge == null || !MeshKeys.validPublic(keyStorePublicKey)
                || !Arrays.equals(keyStorePublicKey, expectedPublicKey)) return 0;
        return Engine.register(new Identity(bridge, keyStorePublicKey));
    }

    /** The key file: the private scalar sealed with a key made from the unlock credential. */
    @Implementation
    protected static long nativeOpenPersistent(String path, byte[] authenticatedData, boolean authenticateOneUse,
                                               byte[] unlockCredential) {
        if (path == null || unlockCredential == null || unlockCredential.length == 0) return 0;
        File file = new File(path);
        byte[] key = MeshKeys.sha256(MeshKeys.utf8("nthbekit-mesh-identity"), unlockCredential);
        try {
            if (file.isFile()) {
                byte[] scalar = MeshKeys.open(key, Files.readAllBytes(file.toPath()), authenticatedData);
                return MeshKeys.validPrivate(scalar) ? Engine.register(new Identity(scalar)) : 0;
            }
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return 0;
            byte[] scalar = MeshKeys.generate();
            Files.write(file.toPath(), MeshKeys.seal(key, MeshKeys.random(12), scalar, authenticatedData));
            return Engine.register(new Identity(scalar));
        } catch (IOException failure) {
            return 0;
        }
    }

    @Implementation
    protected static byte[] nativePublicKey(long token) {
        Identity identity = Engine.lookup(token, Identity.class);
        return identity == null ? null : identity.publicKey.clone();
    }

    @Implementation
    protected static void nativeRevoke(long token) {
        Identity identity = Engine.lookup(token, Identity.class);
        if (identity != null) identity.revoked = true;
    }

    @Implementation
    protected static void nativeClose(long token) {
        Engine.remove(token, Identity.class);
    }

    @Implementation
    protected static long nativeCreateSession(long token, int role, String localId, String remoteId,
                                              byte[] peerPublicKey) {
        Identity identity = identity(token);
        return identity == null ? 0 : ShadowNativeMeshSession.create(role, localId, remoteId, identity, peerPublicKey);
    }
}
