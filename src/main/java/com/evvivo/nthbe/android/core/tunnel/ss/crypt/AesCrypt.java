/*
 * Serves six AES names, three key sizes each with CFB or CTR, and a 16-byte IV. KEY_LENGTHS gives
 * the key length for each name, and the name's suffix chooses the mode.
 */
package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;

import java.util.HashMap;
import java.util.Map;

/**
 * AES in CFB or CTR mode (aes-128/192/256-cfb, -ctr); 16-byte IV.
 */
public class AesCrypt extends CryptBase {

    private static final Map<String, Integer> KEY_LENGTHS = new HashMap<>();

    static {
        for (int bits : new int[]{128, 192, 256}) {
            // The key length in bytes is bits / 8, so aes-192-cfb gets a 24-byte key.
            KEY_LENGTHS.put("aes-" + bits + "-cfb", bits / 8);
            KEY_LENGTHS.put("aes-" + bits + "-ctr", bits / 8);
        }
    }

    public AesCrypt(String name, String password) {
        super(name, password, KEY_LENGTHS, 16);
    }

    public static Map<String, String> getCiphers() {
        return ciphers(KEY_LENGTHS, AesCrypt.class);
    }

    @Override
    protected StreamCipher createCipher(boolean forEncryption, byte[] key, byte[] iv) {
        // Names ending in -ctr get AES in counter (SIC) mode, and every other name gets CFB over
        // the full 128-bit block. Either way the result works byte by byte as a StreamCipher.
        StreamCipher cipher = name.endsWith("-ctr")
                ? SICBlockCipher.newInstance(AESEngine.newInstance())
                : CFBBlockCipher.newInstance(AESEngine.newInstance(), 128);
        return init(cipher, forEncryption, key, iv);
    }
}
