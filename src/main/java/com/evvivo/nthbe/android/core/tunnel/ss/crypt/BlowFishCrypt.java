/*
 * Serves only bf-cfb, with a 16-byte key derived from the password and an 8-byte IV. The IV
 * matches Blowfish's 64-bit block.
 */
package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;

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
        super(name, password, KEY_LENGTHS, 8);
    }

    public static Map<String, String> getCiphers() {
        return ciphers(KEY_LENGTHS, BlowFishCrypt.class);
    }

    @Override
    protected StreamCipher createCipher(boolean forEncryption, byte[] key, byte[] iv) {
        // CFB with a 64-bit segment, one whole Blowfish block, so the 8-byte IV fills the feedback
        // register exactly.
        return init(CFBBlockCipher.newInstance(new BlowfishEngine(), 64), forEncryption, key, iv);
    }
}
