/*
 * Encrypts a fixed HTTP request in two calls with each cipher CryptFactory lists, then decrypts
 * the wire bytes in two pieces with a second instance made from the same name and password.
 */
package com.evvivo.nthbe.android.core.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evvivo.nthbe.android.core.tunnel.ss.crypt.CryptFactory;
import com.evvivo.nthbe.android.core.tunnel.ss.crypt.ICrypt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Every cipher CryptFactory names: a stream encrypted in pieces decrypts when its IV itself arrives split. */
public class CryptFactoryTest {

    @Test
    public void everyNamedCipherRoundTripsAcrossSplitReads() {
        byte[] first = "GET / HTTP/1.1\r\n".getBytes(StandardCharsets.UTF_8);
        byte[] second = "Host: example\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        for (String name : CryptFactory.getSupportedCiphers()) {
            ICrypt encryptor = CryptFactory.get(name, "secret");
            ICrypt decryptor = CryptFactory.get(name, "secret");
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            encryptor.encrypt(first, wire);
            encryptor.encrypt(second, wire);
            byte[] bytes = wire.toByteArray();
            // The IV is written once, before the first chunk, and nothing is padded: the two lines
            // are 16 and 17 bytes, so a 16-byte IV gives 49 bytes.
            assertEquals(name, encryptor.getIVLength() + first.length + second.length, bytes.length);

            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            // Only the first 3 bytes go in, so with any longer IV the decryptor must keep the
            // partial IV until the rest arrives.
            decryptor.decrypt(bytes, 3, plain);
            byte[] rest = new byte[bytes.length - 3];
            System.arraycopy(bytes, 3, rest, 0, rest.length);
            decryptor.decrypt(rest, plain);
            assertArrayEquals(name, (new String(first, StandardCharsets.UTF_8) + new String(second, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), plain.toByteArray());
        }
        assertFalse(CryptFactory.isCipherExisted("none"));
    }
}
