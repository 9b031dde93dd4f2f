/*
 * Serves rc4-md5: RC4 keyed for each direction with MD5 of the 16-byte password key followed by
 * the 16-byte IV. Each fresh random IV therefore gives a different RC4 key.
 */
package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * RC4 keyed with MD5(key + IV) (rc4-md5); 16-byte key and IV.
 */
public class Rc4Md5Crypt extends CryptBase {

    private static final Map<String, Integer> KEY_LENGTHS = new HashMap<>();

    static {
        KEY_LENGTHS.put("rc4-md5", 16);
    }

    public Rc4Md5Crypt(String name, String password) {
        super(name, password, KEY_LENGTHS, 16);
    }

    public static Map<String, String> getCiphers() {
        return ciphers(KEY_LENGTHS, Rc4Md5Crypt.class);
    }

    @Override
    protected StreamCipher createCipher(boolean forEncryption, byte[] key, byte[] iv) {
        StreamCipher cipher = new RC4Engine();
        // RC4 takes no IV parameter, so the IV enters only through this digest. The resulting key
        // is always 16 bytes, the size of an MD5 digest.
        cipher.init(forEncryption, new KeyParameter(md5(key, iv)));
        return cipher;
    }
}
