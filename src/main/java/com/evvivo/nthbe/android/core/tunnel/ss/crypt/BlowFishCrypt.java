package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.HashMap;
import java.util.Map;

/**
 * Blowfish in CFB mode (bf-cfb); 16-byte key, 8-byte IV.
 */
public class BlowFishCrypt extends CryptBase {

    private static final Map<String, Integer> KEY_LENGTHS = new HashMap<>();

    static {
        KEY_LENGTHS.put("bf-cfb", 16);
    }

    public BlowFishCrypt(String name, String password) {
        super(name, password);
    }

    public static Map<String, String> getCiphers() {
        Map<String, String> ciphers = new HashMap<>();
        for (String name : KEY_LENGTHS.keySet()) {
            ciphers.put(name, BlowFishCrypt.class.getName());
        }
        return ciphers;
    }

    @Override
    public int getKeyLength() {
        return KEY_LENGTHS.get(name);
    }

    @Override
    public int getIVLength() {
        return 8;
    }

    @Override
    protected StreamCipher createCipher(boolean forEncryption, byte[] key, byte[] iv) {
        StreamCipher cipher = CFBBlockCipher.newInstance(new BlowfishEngine(), 64);
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        return cipher;
    }
}
