// Stand-in for the key work of the Mesh part of the missing native library nthbekit_jni: P-256
// keys (a private key is its 32-byte scalar, a public key the 65-byte uncompressed point), ECDH,
// HKDF-style key derivation with HMAC-SHA256, AES-GCM sealing and HMAC tags, all from the JDK.
package com.evvivo.nthbekit.engine;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * generate draws random 32-byte scalars until validPrivate finds one in 1 to n-1, where n is the
 * group order. publicKey multiplies the generator by double-and-add with the affine add below, and
 * left-pads each coordinate to 32 bytes. agree answers null instead of throwing. derive runs HMAC
 * over the context to get an intermediate key, then HMACs the purpose and a single 1 byte with it.
 * seal puts the nonce before the GCM output with its 128-bit tag, and open rejects any box shorter
 * than nonce plus tag.
 */
final class MeshKeys {
    static final SecureRandom RANDOM = new SecureRandom();
    static final ECParameterSpec P256;
    private static final BigInteger P;
    private static final BigInteger A;

    static {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            P256 = parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
        P = ((java.security.spec.ECFieldFp) P256.getCurve().getField()).getP();
        A = P256.getCurve().getA();
    }

    private MeshKeys() {
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** A new private scalar. */
    static byte[] generate() {
        while (true) {
            byte[] scalar = random(32);
            if (validPrivate(scalar)) return scalar;
        }
    }

    static boolean validPrivate(byte[] scalar) {
        if (scalar == null || scalar.length != 32) return false;
        BigInteger k = new BigInteger(1, scalar);
        return k.signum() > 0 && k.compareTo(P256.getOrder()) < 0;
    }

    /** The public point of a private scalar, 0x04 || X || Y. */
    static byte[] publicKey(byte[] scalar) {
        ECPoint point = multiply(P256.getGenerator(), new BigInteger(1, scalar));
        byte[] key = new byte[65];
        key[0] = 4;
        copy32(point.getAffineX(), key, 1);
        copy32(point.getAffineY(), key, 33);
        return key;
    }

    private static void copy32(BigInteger value, byte[] to, int at) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, to, at + 32 - length, length);
    }

    private static ECPoint multiply(ECPoint point, BigInteger k) {
        ECPoint result = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result);
            if (k.testBit(i)) result = add(result, point);
        }
        return result;
    }

    private static ECPoint add(ECPoint a, ECPoint b) {
        if (a.equals(ECPoint.POINT_INFINITY)) return b;
        if (b.equals(ECPoint.POINT_INFINITY)) return a;
        BigInteger slope;
        if (a.getAffineX().equals(b.getAffineX())) {
            if (!a.getAffineY().equals(b.getAffineY()) || a.getAffineY().signum() == 0) return ECPoint.POINT_INFINITY;
            slope = a.getAffineX().pow(2).multiply(BigInteger.valueOf(3)).add(A)
                    .multiply(a.getAffineY().shiftLeft(1).modInverse(P)).mod(P);
        } else {
            slope = b.getAffineY().subtract(a.getAffineY())
                    .multiply(b.getAffineX().subtract(a.getAffineX()).modInverse(P)).mod(P);
        }
        BigInteger x = slope.pow(2).subtract(a.getAffineX()).subtract(b.getAffineX()).mod(P);
        BigInteger y = slope.multiply(a.getAffineX().subtract(x)).subtract(a.getAffineY()).mod(P);
        return new ECPoint(x, y);
    }

    static boolean validPublic(byte[] key) {
        if (key == null || key.length != 65 || key[0] != 4) return false;
        try {
            ecPublic(key);
            return true;
        } catch (GeneralSecurityException invalid) {
            return false;
        }
    }

    private static ECPublicKey ecPublic(byte[] key) throws GeneralSecurityException {
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(key, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(key, 33, 65)));
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, P256));
    }

    /** The ECDH secret of a private scalar and a peer's public key, or null when invalid. */
    static byte[] agree(byte[] scalar, byte[] peer) {
        try {
            ECPrivateKey own = (ECPrivateKey) KeyFactory.getInstance("EC")
                    .generatePrivate(new ECPrivateKeySpec(new BigInteger(1, scalar), P256));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(own);
            agreement.doPhase(ecPublic(peer), true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException | RuntimeException invalid) {
            return null;
        }
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) mac.update(part);
            return mac.doFinal();
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** A 32-byte key for one purpose from a secret and context. */
    static byte[] derive(byte[] secret, String purpose, byte[]... context) {
        byte[] pseudo = hmac(secret, context);
        return hmac(pseudo, purpose.getBytes(StandardCharsets.UTF_8), new byte[] {1});
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) digest.update(part);
            return digest.digest();
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static byte[] utf8(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /** AES-GCM: a 12-byte nonce, then the ciphertext with its tag. */
    static byte[] seal(byte[] key, byte[] nonce, byte[] plaintext, byte[] associated) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            if (associated != null) cipher.updateAAD(associated);
            byte[] sealed = cipher.doFinal(plaintext);
            byte[] out = new byte[12 + sealed.length];
            System.arraycopy(nonce, 0, out, 0, 12);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return out;
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** The plaintext of a sealed box, or null when it does not open with this key. */
    static byte[] open(byte[] key, byte[] box, byte[] associated) {
        if (box == null || box.length < 12 + 16) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(box, 0, 12)));
            if (associated != null) cipher.updateAAD(associated);
            return cipher.doFinal(box, 12, box.length - 12);
        } catch (GeneralSecurityException rejected) {
            return null;
        }
    }
}
