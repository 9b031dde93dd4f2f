package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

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
        super(name, password);
    }

    public static Map<String, String> getCiphers() {
        Map<String, String> ciphers = new HashMap<>();
        for (String name : KEY_LENGTHS.keySet()) {
            ciphers.put(name, Chacha20Crypt.class.getName());
        }
        return ciphers;
    }

    @Override
    public int getKeyLength() {
        return KEY_LENGTHS.get(name);
    }

    @Override
    public int getIVLength() {
        return name.equals("chacha20-ietf") ? 12 : 8;
    }

    @Override
    protected StreamCipher createCipher(boolean forEncryption, byte[] key, byte[] iv) {
        StreamCipher cipher = name.equals("chacha20-ietf") ? new ChaCha7539Engine() : new ChaChaEngine();
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        return cipher;
    }
}
