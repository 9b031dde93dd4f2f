/*
 * Serves only seed-cfb, with a 16-byte key derived from the password and a 16-byte IV, one SEED
 * block.
 */
package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;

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
        super(name, password, KEY_LENGTHS, 16);
    }

    public static Map<String, String> getCiphers() {
        return ciphers(KEY_LENGTHS, SeedCrypt.class);
    }

    @Override
    protected StreamCipher createCipher(boolean forEncryption, byte[] key, byte[] iv) {
        // CFB over the full 128-bit block lets the SEED block cipher work byte by byte as a
        // StreamCipher.
        return init(CFBBlockCipher.newInstance(new SEEDEngine(), 128), forEncryption, key, iv);
    }
}
