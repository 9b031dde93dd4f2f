package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A Shadowsocks stream cipher: the key comes from the password by EVP_BytesToKey (MD5), each
 * direction starts with its own random IV. The first encrypt puts the IV before the ciphertext;
 * the first decrypt takes it from the front of the input (also when it comes in pieces). A cipher
 * class gives the names it serves with their key lengths, its IV length and its cipher.
 */
public abstract class CryptBase implements ICrypt {

    private static final SecureRandom RANDOM = new SecureRandom();

    protected final String name;
    private final int keyLength;
    private final int ivLength;
    private final byte[] key;
    private StreamCipher encryptCipher;
    private StreamCipher decryptCipher;
    private final byte[] decryptIV;
    private int decryptIVFilled;

    /** keyLengths: the names the subclass serves, each to its key length in bytes. */
    protected CryptBase(String name, String password, Map<String, Integer> keyLengths, int ivLength) {
        this.name = name.toLowerCase();
        this.keyLength = keyLengths.get(this.name);
        this.ivLength = ivLength;
        this.key = bytesToKey(password.getBytes(StandardCharsets.UTF_8), keyLength);
        this.decryptIV = new byte[ivLength];
    }

    /** CryptFactory's entries for a cipher class: each name it serves, to the class's name. */
    protected static Map<String, String> ciphers(Map<String, Integer> keyLengths, Class<? extends CryptBase> type) {
        Map<String, String> ciphers = new HashMap<>();
        for (String name : keyLengths.keySet()) {
            ciphers.put(name, type.getName());
        }
        return ciphers;
    }

    /** A cipher for one direction, initialised with the key and iv. */
    protected abstract StreamCipher createCipher(boolean forEncryption, byte[] key, byte[] iv);

    /** The cipher, initialised for one direction with the key and the IV as they are. */
    protected static StreamCipher init(StreamCipher cipher, boolean forEncryption, byte[] key, byte[] iv) {
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        return cipher;
    }

    static byte[] md5(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytesToKey(byte[] password, int keyLength) {
        byte[] key = new byte[keyLength];
        byte[] previous = new byte[0];
        for (int filled = 0; filled < keyLength; filled += previous.length) {
            previous = md5(previous, password);
            System.arraycopy(previous, 0, key, filled, Math.min(previous.length, keyLength - filled));
        }
        return key;
    }

    @Override
    public byte[] getKeyByte() {
        return key;
    }

    @Override
    public int getKeyLength() {
        return keyLength;
    }

    @Override
    public int getIVLength() {
        return ivLength;
    }

    @Override
    public int encrypt(byte[] plaintext, int uOff, int length, byte[] ciphertext, int cOff) {
        byte[] input = Arrays.copyOfRange(plaintext, uOff, uOff + length);
        int written = 0;
        if (encryptCipher == null) {
            byte[] iv = new byte[getIVLength()];
            RANDOM.nextBytes(iv);
            encryptCipher = createCipher(true, key, iv);
            System.arraycopy(iv, 0, ciphertext, cOff, iv.length);
            written = iv.length;
        }
        encryptCipher.processBytes(input, 0, length, ciphertext, cOff + written);
        return written + length;
    }

    @Override
    public byte[] encrypt(byte[] plaintext) {
        byte[] out = new byte[plaintext.length + getIVLength()];
        return Arrays.copyOf(out, encrypt(plaintext, 0, plaintext.length, out, 0));
    }

    @Override
    public void encrypt(byte[] plaintext, int p, ByteArrayOutputStream out) {
        byte[] bytes = encrypt(Arrays.copyOf(plaintext, p));
        out.write(bytes, 0, bytes.length);
    }

    @Override
    public void encrypt(byte[] plaintext, ByteArrayOutputStream out) {
        encrypt(plaintext, plaintext.length, out);
    }

    @Override
    public int decrypt(byte[] ciphertext, int uOff, int length, byte[] plaintext, int pOff) {
        byte[] input = Arrays.copyOfRange(ciphertext, uOff, uOff + length);
        int start = 0;
        if (decryptCipher == null) {
            start = Math.min(length, decryptIV.length - decryptIVFilled);
            System.arraycopy(input, 0, decryptIV, decryptIVFilled, start);
            decryptIVFilled += start;
            if (decryptIVFilled < decryptIV.length) {
                return 0;
            }
            decryptCipher = createCipher(false, key, decryptIV);
        }
        decryptCipher.processBytes(input, start, length - start, plaintext, pOff);
        return length - start;
    }

    @Override
    public byte[] decrypt(byte[] ciphertext) {
        byte[] out = new byte[ciphertext.length];
        return Arrays.copyOf(out, decrypt(ciphertext, 0, ciphertext.length, out, 0));
    }

    @Override
    public void decrypt(byte[] ciphertext, int p, ByteArrayOutputStream out) {
        byte[] bytes = decrypt(Arrays.copyOf(ciphertext, p));
        out.write(bytes, 0, bytes.length);
    }

    @Override
    public void decrypt(byte[] ciphertext, ByteArrayOutputStream out) {
        decrypt(ciphertext, ciphertext.length, out);
    }
}
