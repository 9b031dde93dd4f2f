/*
 * Serves chacha20 and chacha20-ietf, both with a 32-byte key derived from the password. Only the
 * IV length and the engine differ between them.
 */
package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.engines.ChaChaEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * ChaCha20 (chacha20: 8-byte IV; chacha20-ietf: 12-byte IV); 32-byte key.
 */
public class Chacha20Crypt extends CryptBase {

    private static final Map<String, Integer> KEY_LENGTHS = new HashMap<>();

    static {
        KEY_LENGTHS.put("chacha20", 32);
        KEY_LENGTHS.put("chacha20-ietf", 32);
    }

    public Chacha20Crypt(String name, String password) {
        // This check runs before CryptBase stores the name in lower case, so it ignores case
        // itself. chacha20-ietf gets a 12-byte IV and every other name gets 8.
        super(name, password, KEY_LENGTHS, "chacha20-ietf".equalsIgnoreCase(name) ? 12 : 8);
    }

    public static Map<String, String> getCiphers() {
        return ciphers(KEY_LENGTHS, Chacha20Crypt.class);
    }

    @Override
    protected StreamCipher createCipher(boolean forEncryption, byte[] key, byte[] iv) {
        // This compares against the lower-cased name kept by CryptBase. ChaCha7539Engine takes the
        // 12-byte nonce, and ChaChaEngine takes the 8-byte one.
        return init(name.equals("chacha20-ietf") ? new ChaCha7539Engine() : new ChaChaEngine(), forEncryption, key, iv);
    }
}
