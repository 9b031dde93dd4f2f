/*
 * Serves camellia-128-cfb, -192-cfb and -256-cfb. The key length is bits / 8, giving 16, 24 or 32
 * bytes, and the IV is 16 bytes, one Camellia block.
 */
package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.CamelliaEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;

import java.util.HashMap;
import java.util.Map;

/**
 * Camellia in CFB mode (camellia-128/192/256-cfb); 16-byte IV.
 */
public class CamelliaCrypt extends CryptBase {

    private static final Map<String, Integer> KEY_LENGTHS = new HashMap<>();

    static {
        for (int bits : new int[]{128, 192, 256}) {
            KEY_LENGTHS.put("camellia-" + bits + "-cfb", bits / 8);
        }
    }

    public CamelliaCrypt(String name, String password) {
        super(name, password, KEY_LENGTHS, 16);
    }

    public static Map<String, String> getCiphers() {
        return ciphers(KEY_LENGTHS, CamelliaCrypt.class);
    }

    @Override
    protected StreamCipher createCipher(boolean forEncryption, byte[] key, byte[] iv) {
        // All three sizes share this engine and mode. The length of the key array selects the
        // Camellia key size when init runs.
        return init(CFBBlockCipher.newInstance(new CamelliaEngine(), 128), forEncryption, key, iv);
    }
}
