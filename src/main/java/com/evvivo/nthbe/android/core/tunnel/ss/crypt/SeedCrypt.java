package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.HashMap;
import java.util.Map;

/**
 * SEED in CFB mode (seed-cfb); 16-byte key and IV.
 */
public class SeedCrypt extends CryptBase {

    private static final Map<String, Integer> KEY_LENGTHS = new HashMap<>();

    static {
        KEY_LENGTHS.put("seed-cfb", 16);
    }

    public SeedCrypt(String name, String password) {
        super(name, password);
    }

    public static Map<String, String> getCiphers() {
        Map<String, String> ciphers = new HashMap<>();
        for (String name : KEY_LENGTHS.keySet()) {
            ciphers.put(name, SeedCrypt.class.getName());
        }
        return ciphers;
    }

    @Override
    public int getKeyLength() {
        return KEY_LENGTHS.get(name);
    }

    @Override
    public int getIVLength() {
        return 16;
    }

    @Override
    protected StreamCipher createCipher(boolean forEncryption, byte[] key, byte[] iv) {
        StreamCipher cipher = CFBBlockCipher.newInstance(new SEEDEngine(), 128);
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        return cipher;
    }
}
