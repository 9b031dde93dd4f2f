/*
 * Wraps two javax.crypto ciphers into a stream layer that puts its own random IV in front of the
 * first outgoing chunk and reads the peer's IV from the front of incoming data. The encryptor is
 * ready at construction, but the decryptor is keyed only once enough input has arrived to fill
 * readIV, so decrypt fails before then. Cipher state carries across update calls, so chunks must
 * pass through output and input in stream order. Factory derives the key once; every processor it
 * builds shares that key and gets its own write IV.
 */
package com.evvivo.nthbe.android.core.tunnel.ssr.crypto;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoStreamProcessor {
    private final CryptoAlgorithm algorithm;
    private final byte[] key;
    private byte[] writeIV;
    private byte[] readIV;
    private Cipher encryptor;
    private Cipher decryptor;
    /**
     * Set on the first output call so the IV prefix goes out only once.
     */
    private boolean sendKey = false;
    /**
     * Holds incoming bytes until a full peer IV has arrived.
     */
    private byte[] pendingIV = new byte[0];

    public CryptoStreamProcessor(byte[] key, CryptoAlgorithm algorithm) {
        this.key = key;
        this.algorithm = algorithm;
        initIVs();
        initCiphers();
    }
    private void initCiphers() {
        try {
            String transformation = algorithm.getTransformation();
            encryptor = Cipher.getInstance(transformation);
            // Created here but initialised later in initDecryptor, once the peer's IV is known.
            decryptor = Cipher.getInstance(transformation);

            SecretKeySpec secretKey = new SecretKeySpec(key, algorithm.getKeyAlgorithm());
            IvParameterSpec ivSpec = new IvParameterSpec(writeIV);
            encryptor.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize ciphers", e);
        }
    }
    private void initDecryptor() {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, algorithm.getKeyAlgorithm());
            IvParameterSpec ivSpec = new IvParameterSpec(readIV);
            decryptor.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize decryptor", e);
        }
    }
    private void initIVs() {
        writeIV = new byte[algorithm.getIvLength()];
        new SecureRandom().nextBytes(writeIV);
    }
    public byte[] decrypt(byte[] input) {
        try {
            if (readIV == null) {
                throw new IllegalStateException("readIV is not set");
            }
            // update keeps the stream position between calls; the Cipher API returns null for a
            // zero-length array, so a chunk that is exactly the IV yields null here.
            return decryptor.update(input);
        } catch (Exception e) {
            throw new RuntimeException("Failed to decrypt data", e);
        }
    }

    public byte[] encrypt(byte[] input) {
        try {
            return encryptor.update(input);
        } catch (Exception e) {
            throw new RuntimeException("Failed to encrypt data", e);
        }
    }
    // The first incoming chunk starts with the peer's IV.
    public byte[] input(byte[] input) {
        if (readIV == null) {
            byte[] buffered = Arrays.copyOf(pendingIV, pendingIV.length + input.length);
            System.arraycopy(input, 0, buffered, pendingIV.length, input.length);
            // With a 16-byte IV, a 10-byte first chunk is stored and empty output is returned; a
            // following 20-byte chunk makes buffered 30 bytes, readIV takes the first 16, and the
            // last 14 are decrypted.
            if (buffered.length < algorithm.getIvLength()) {
                pendingIV = buffered;
                return new byte[0];
            }
            pendingIV = new byte[0];
            readIV = Arrays.copyOf(buffered, algorithm.getIvLength());
            initDecryptor();
            input = Arrays.copyOfRange(buffered, algorithm.getIvLength(), buffered.length);
        }
        return decrypt(input);
    }
    // The first outgoing chunk is prefixed with our IV.
    public byte[] output(byte[] input) {
        byte[] encrypted = encrypt(input);
        if (!sendKey) {
            sendKey = true;
            byte[] result = new byte[writeIV.length + encrypted.length];
            System.arraycopy(writeIV, 0, result, 0, writeIV.length);
            System.arraycopy(encrypted, 0, result, writeIV.length, encrypted.length);
            return result;
        } else {
            return encrypted;
        }
    }

    public static class Factory {
        private final byte[] key;
        private final CryptoAlgorithm algorithm;

        public Factory(String password, CryptoAlgorithm algorithm) {
            this.algorithm = algorithm;
            // Resolves to the nested CryptoHelper below rather than the package-level class, so no
            // MD5 derivation is done and no checked exception is thrown.
            this.key = CryptoHelper.getKey(password, algorithm);
        }

        public CryptoStreamProcessor build() {
            return new CryptoStreamProcessor(key, algorithm);
        }
    }

    public static class CryptoHelper {
        public static byte[] getKey(String password, CryptoAlgorithm algorithm) {
            // Uses the password bytes in the platform default charset, cut or zero-padded to the
            // key length; for example, "abc" with AES_128_CFB gives 3 bytes followed by 13 zeros.
            return Arrays.copyOf(password.getBytes(), algorithm.getKeyLength());
        }
    }

    /**
     * Separate from CryptoHelper.CryptoAlgorithm; it adds the key algorithm and transformation
     * strings passed to SecretKeySpec and Cipher.getInstance.
     */
    public enum CryptoAlgorithm {
        AES_128_CFB("AES", "AES/CFB/NoPadding", 16, 16),
        AES_256_CFB("AES", "AES/CFB/NoPadding", 32, 16),
        CHACHA20("ChaCha20", "ChaCha20", 32, 12);

        private final String keyAlgorithm;
        private final String transformation;
        private final int keyLength;
        private final int ivLength;

        CryptoAlgorithm(String keyAlgorithm, String transformation, int keyLength, int ivLength) {
            this.keyAlgorithm = keyAlgorithm;
            this.transformation = transformation;
            this.keyLength = keyLength;
            this.ivLength = ivLength;
        }

        public int getIvLength() {
            return ivLength;
        }

        public String getKeyAlgorithm() {
            return keyAlgorithm;
        }

        public int getKeyLength() {
            return keyLength;
        }

        public String getTransformation() {
            return transformation;
        }
    }
}
