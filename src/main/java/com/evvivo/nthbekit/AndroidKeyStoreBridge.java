/*
 * Wraps a P-256 ECDH private key stored in AndroidKeyStore. create generates a key under a
 * reserved alias and then hands off to open, which checks that the alias exists, that it holds a
 * private key with an EC certificate, and that the key is 256 bits with the agree-key purpose. The
 * constructor then checks the public key's curve against secp256r1 and runs a trial agreement with
 * a freshly generated key pair. publicKey exports the certificate's point as 65 bytes, and derive
 * takes a peer point in the same layout and returns a 32-byte shared secret. Failures are reported
 * as KeyAccessException: code 1 for a missing alias, 2 when persistent keys are unsupported, 4 for
 * an existing alias, and 3 for everything else.
 */
package com.evvivo.nthbekit;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;

/** Android KeyStore P-256 key agreement bridge. */
final class AndroidKeyStoreBridge {
    private final ECPublicKey publicKey;
    private final PrivateKey key;
    private final KeyAgreement agreement;
    private final KeyFactory publicFactory;
    /**
     * Reference secp256r1 parameters, built locally; used here to check the stored key and in
     * derive to rebuild peer public keys.
     */
    private final ECParameterSpec parameters;

    private AndroidKeyStoreBridge(PrivateKey key, ECPublicKey publicKey) throws GeneralSecurityException {
        this.key = key;
        this.publicKey = publicKey;
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        this.parameters = parameters.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec spec = publicKey.getParams();
        // All four of curve, generator, order and cofactor must match. When reached through open,
        // this exception is caught there and reported as code 3.
        if (!spec.getCurve().equals(this.parameters.getCurve())
                || !spec.getGenerator().equals(this.parameters.getGenerator())
                || !spec.getOrder().equals(this.parameters.getOrder())
                || spec.getCofactor() != this.parameters.getCofactor()) {
            throw new IllegalArgumentException("Mesh key must use secp256r1");
        }

        // The private key lives in the keystore, so agreement uses the AndroidKeyStore provider;
        // the peer side in verifyPair and the peer key parsing use default providers.
        agreement = KeyAgreement.getInstance("ECDH", "AndroidKeyStore");
        publicFactory = KeyFactory.getInstance("EC");
        // Must run last, because it needs key, publicKey and agreement to be set already.
        verifyPair();
    }

    /** Creates a new AndroidKeyStore P-256 ECDH key under [alias] and opens it. */
    public static synchronized AndroidKeyStoreBridge create(String alias) {
        // 79 characters in total means exactly 65 characters follow the 14-character
        // "nthbekit.mesh." prefix.
        if (alias == null || !alias.startsWith("nthbekit.mesh.")
                || alias.length() != 79) {
            throw new IllegalArgumentException("Invalid reserved Mesh alias");
        }
        if (!NativeMeshIdentity.persistentKeysSupported()) {
            throw new NativeMeshIdentity.KeyAccessException(2,
                    "AndroidKeyStore ECDH requires API 31");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Refuses to replace an existing key; the code 4 exception passes through the first
            // catch unchanged.
            if (keyStore.containsAlias(alias)) {
                throw new NativeMeshIdentity.KeyAccessException(4, "Mesh key alias already exists");
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_AGREE_KEY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .build());
            // The returned pair is discarded; open reloads the key from the keystore, so every
            // validation step applies to the stored entry.
            generator.generateKeyPair();
            return open(alias);
        } catch (NativeMeshIdentity.KeyAccessException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new NativeMeshIdentity.KeyAccessException(3,
                    "Mesh key creation is unavailable", failure);
        }
    }

    /** Opens an existing P-256 ECDH key and validates its certificate agreement. */
    public static AndroidKeyStoreBridge open(String alias) {
        if (alias == null || alias.isEmpty()) {
            throw new IllegalArgumentException("Empty key alias");
        }
        if (!NativeMeshIdentity.persistentKeysSupported()) {
            throw new NativeMeshIdentity.KeyAccessException(2,
                    "AndroidKeyStore ECDH requires API 31");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(alias)) {
                throw new NativeMeshIdentity.KeyAccessException(1,
                        "Mesh key alias does not exist");
            }
            Key key = keyStore.getKey(alias, null);
            Certificate certificate = keyStore.getCertificate(alias);
            // This IllegalArgumentException sits inside the try, so callers see it as a code 3
            // KeyAccessException. The empty-alias check above is outside the try and reaches
            // callers directly.
            if (!(key instanceof PrivateKey) || certificate == null
                    || !(certificate.getPublicKey() instanceof ECPublicKey)) {
                throw new IllegalArgumentException("Mesh key must be an EC private key");
            }

            KeyFactory defaultFactory = KeyFactory.getInstance(
                    "EC", "AndroidKeyStore");
            // KeyInfo can only be read through the AndroidKeyStore KeyFactory; it gives the key
            // size and purposes for the next check.
            KeyInfo info = defaultFactory.getKeySpec(key, KeyInfo.class);
            if (info.getKeySize() != 256 || (info.getPurposes()
                    & KeyProperties.PURPOSE_AGREE_KEY) == 0) {
                throw new IllegalArgumentException("Mesh key must permit P-256 ECDH");
            }
            return new AndroidKeyStoreBridge(
                    (PrivateKey) key, (ECPublicKey) certificate.getPublicKey());
        } catch (NativeMeshIdentity.KeyAccessException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new NativeMeshIdentity.KeyAccessException(3,
                    "Mesh key cannot be opened", failure);
        }
    }

    /**
     * Writes a non-negative BigInteger big-endian and right-aligned into a 32-byte slot starting
     * at s. toByteArray can add a leading zero sign byte, making 33 bytes; keeping only the last l
     * bytes drops it. A 31-byte value lands at s+1..s+31, and byte s keeps the zero of the freshly
     * allocated array.
     */
    private static void coordinate(BigInteger i, byte[] o, int s) {
        byte[] b = i.toByteArray();
        int l = Math.min(b.length, 32);
        System.arraycopy(b, b.length - l, o, s + 32 - l, l);
    }

    /** Checks that the stored private key and its certificate's public key agree with a fresh peer. */
    private void verifyPair() throws GeneralSecurityException {
        byte[] shared = null;
        byte[] peerShared = null;
        try {
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("EC");
            keyGenerator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair peer = keyGenerator.generateKeyPair();
            KeyAgreement peerAgreement = KeyAgreement.getInstance("ECDH");
            // The secret is computed in both directions: keystore private key with the fresh
            // public key, and fresh private key with the certificate's public key. Equal 32-byte
            // results show that the certificate belongs to the stored private key.
            agreement.init(key);
            agreement.doPhase(peer.getPublic(), true);
            shared = agreement.generateSecret();

            peerAgreement.init(peer.getPrivate());
            peerAgreement.doPhase(publicKey, true);
            peerShared = peerAgreement.generateSecret();
            if (shared.length != 32 || peerShared.length != 32
                    || !MessageDigest.isEqual(shared, peerShared)) {
                throw new IllegalStateException("Mesh certificate and private key do not agree");
            }
        } finally {
            // Secrets are zeroed whether the comparison passed or threw.
            if (shared != null) {
                java.util.Arrays.fill(shared, (byte) 0);
            }
            if (peerShared != null) {
                java.util.Arrays.fill(peerShared, (byte) 0);
            }
        }
    }

    /**
     * Uncompressed point encoding: leading byte 4, X in bytes 1–32 and Y in bytes 33–64. A new
     * array is built on each call.
     */
    public byte[] publicKey() {
        byte[] out = new byte[65];
        out[0] = 4;
        coordinate(publicKey.getW().getAffineX(), out, 1);
        coordinate(publicKey.getW().getAffineY(), out, 33);
        return out;
    }

    public byte[] derive(byte[] peer) {
        try {
            // Bytes 1–32 are read as X and 33–64 as Y, both as unsigned values.
            ECPoint point = new ECPoint(
                    new BigInteger(1, java.util.Arrays.copyOfRange(peer, 1, 33)),
                    new BigInteger(1, java.util.Arrays.copyOfRange(peer, 33, 65)));
            // The single KeyAgreement instance is reinitialized with the stored key before each
            // derivation.
            agreement.init(key);
            agreement.doPhase(publicFactory.generatePublic(
                    new ECPublicKeySpec(point, parameters)), true);
            byte[] out = agreement.generateSecret();
            // P-256 ECDH gives a 32-byte secret; any other length is zeroed and rejected, and the
            // catch below reports it as code 3.
            if (out.length != 32) {
                java.util.Arrays.fill(out, (byte) 0);
                throw new IllegalStateException("Invalid P-256 agreement length");
            }
            return out;
        } catch (Exception e) {
            throw new NativeMeshIdentity.KeyAccessException(3, "Mesh key agreement is unavailable", e);
        }
    }
}
