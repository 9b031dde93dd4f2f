/*
 * Encrypts and decrypts byte arrays with an AES-256-GCM key held in AndroidKeyStore. Both the key
 * alias and the GCM associated data come from the purpose string and the profile's canonical path,
 * so any instance built for the same path and purpose reaches the same key. transform creates the
 * key on the first encryption; decrypting before any key exists fails. Encrypted output is the
 * 12-byte IV followed by the ciphertext with its 16-byte tag. Because of the associated data, a
 * blob made for one path or purpose fails authentication under another.
 */
package com.evvivo.nthbekit;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AndroidKeyStore AES-256-GCM wrapper bound to one profile path and purpose. */
final class AndroidProfileKeyStore implements NativeProfile.Crypto {
    private final String alias;
    private final byte[] aad;

    public AndroidProfileKeyStore(File profile) {
        this(profile, "profile");
    }

    /**
     * getCanonicalPath can throw IOException; it and any digest failure surface as
     * IllegalArgumentException. With the default purpose, the alias is "nthbekit.profile." plus 64
     * hex digits, 81 characters in all.
     */
    public AndroidProfileKeyStore(File profile, String purpose) {
        try {
            aad = ("libnthbekit." + purpose + ".v1:" + profile.getCanonicalPath())
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(aad);
            StringBuilder alias = new StringBuilder("nthbekit." + purpose + ".");
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes to two hex digits, so -1 becomes "ff".
                alias.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
            }
            this.alias = alias.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid profile key scope", e);
        }
    }

    @Override
    public byte[] transform(boolean encrypt, byte[] data) throws IOException,
            CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchProviderException, NoSuchPaddingException,
            UnrecoverableKeyException, IllegalBlockSizeException, BadPaddingException, KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with a null parameter before its entries can be read.
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(alias, null);
        if (key == null) {
            // A missing key cannot decrypt anything, so only encryption may create it.
            if (!encrypt) {
                throw new IllegalStateException("Profile key is unavailable");
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Randomized encryption is required, so the keystore chooses the IV itself; the
            // encrypt path calls init without one and reads it back afterwards.
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            key = generator.generateKey();
        }

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (encrypt) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.updateAAD(aad);
            byte[] encrypted = cipher.doFinal(data);
            byte[] iv = cipher.getIV();
            if (iv.length != 12) {
                throw new IllegalStateException("Unsupported GCM IV length");
            }
            // copyOf pads the IV out to the full length, then the ciphertext and tag are copied in
            // after it.
            byte[] value = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, value, iv.length, encrypted.length);
            return value;
        }

        // 28 bytes is the minimum: a 12-byte IV plus a 16-byte tag, which is exactly what an empty
        // plaintext encrypts to.
        if (data.length < 12 + 16) {
            throw new IllegalArgumentException("Truncated profile ciphertext");
        }
        // The IV is taken from the first 12 bytes, with a 128-bit tag to match what encryption
        // produced.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        cipher.updateAAD(aad);
        // A wrong associated data value or altered bytes fail the tag check, and GCM reports this
        // as a BadPaddingException subclass.
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
