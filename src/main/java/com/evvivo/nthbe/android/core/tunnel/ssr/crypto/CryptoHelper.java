/*
 * Derives cipher keys from a password by repeated MD5 digests and makes random IVs, taking sizes
 * from a nested enum of supported stream ciphers. The String-taking overloads resolve the name
 * through the enum first, so an unknown or empty name fails with IllegalArgumentException before
 * any key or IV work is done.
 */
package com.evvivo.nthbe.android.core.tunnel.ssr.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CryptoHelper {
    public static byte[] getIV(CryptoAlgorithm algorithm) {
        byte[] iv = new byte[algorithm.getIVLength()];
        // A new SecureRandom is created on each call, and each call returns fresh random bytes of
        // the algorithm's IV length, for example 16 for aes-128-cfb or 8 for chacha20.
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    // Derives key material by chaining MD5 digests of the previous digest and the password.
    public static byte[] getKey(String key, CryptoAlgorithm algorithm) throws NoSuchAlgorithmException {
        int keyLength = algorithm.getKeyLength();
        int ivLength = algorithm.getIVLength();
        // Sized for the key plus the IV even though only the key part is returned; for aes-256-cfb
        // that is 32+16=48 bytes, filled by three 16-byte MD5 rounds.
        byte[] keyIv = new byte[keyLength + ivLength];
        byte[] password = key.getBytes(StandardCharsets.UTF_8);

        byte[] md5 = computeMD5(password);
        // Holds the latest digest followed by the password; each round overwrites only the first
        // 16 bytes, so the password tail stays fixed.
        byte[] combined = new byte[md5.length + password.length];
        System.arraycopy(md5, 0, combined, 0, md5.length);
        System.arraycopy(password, 0, combined, md5.length, password.length);

        int copied = 0;
        while (copied < keyIv.length) {
            // The last round may copy fewer than 16 bytes; for aes-192-cfb (24+16=40) the rounds
            // copy 16, 16, then 8.
            int toCopy = Math.min(keyIv.length - copied, md5.length);
            System.arraycopy(md5, 0, keyIv, copied, toCopy);
            copied += toCopy;
            md5 = computeMD5(combined);
            System.arraycopy(md5, 0, combined, 0, md5.length);
        }

        // Only the leading keyLength bytes are returned; the derived IV bytes are dropped.
        byte[] finalKey = new byte[keyLength];
        System.arraycopy(keyIv, 0, finalKey, 0, keyLength);
        return finalKey;
    }

    public static byte[] getIV(String algorithmName) {
        return getIV(CryptoAlgorithm.fromString(algorithmName));
    }

    public static byte[] getKey(String key, String algorithmName) throws NoSuchAlgorithmException {
        return getKey(key, CryptoAlgorithm.fromString(algorithmName));
    }

    private static byte[] computeMD5(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return md.digest(input);
    }

    public static int getIVLength(String algorithmName) {
        return CryptoAlgorithm.fromString(algorithmName).getIVLength();
    }

    public static int getKeyLength(String algorithmName) {
        return CryptoAlgorithm.fromString(algorithmName).getKeyLength();
    }

    /**
     * Each constant pairs its lowercase wire name with the key and IV lengths in bytes.
     */
    public enum CryptoAlgorithm {
        AES128CFB("aes-128-cfb", 16, 16),
        AES192CFB("aes-192-cfb", 24, 16),
        AES256CFB("aes-256-cfb", 32, 16),
        CHACHA20("chacha20", 32, 8),
        SALSA20("salsa20", 32, 8),
        RC4MD5("rc4-md5", 16, 16);

        private final String name;
        private final int keyLength;
        private final int ivLength;

        CryptoAlgorithm(String name, int keyLength, int ivLength) {
            this.name = name;
            this.keyLength = keyLength;
            this.ivLength = ivLength;
        }

        public static CryptoAlgorithm fromString(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("Algorithm name cannot be null or empty");
            }
            // Matching trims and lowercases the name, so " AES-128-CFB " resolves; a name made
            // only of whitespace passes the empty check above and then fails here as unknown.
            String normalizedName = name.trim().toLowerCase();
            for (CryptoAlgorithm algorithm : values()) {
                if (algorithm.getName().equals(normalizedName)) {
                    return algorithm;
                }
            }
            throw new IllegalArgumentException("Unknown CryptoAlgorithm: " + name);
        }

        public int getIVLength() {
            return ivLength;
        }

        public int getKeyLength() {
            return keyLength;
        }

        public String getName() {
            return name;
        }
    }
}
