// Stand-in for the native side of com.evvivo.nthbekit.NativeMeshRelay (library nthbekit_jni, not
// in the tree): the relay envelope "NMR1", type (1 data, 2 keepalive), then platform, network and
// device each as a 2-byte length and UTF-8, then the payload. Decoding checks all three names.
package com.evvivo.nthbekit.engine;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeMeshRelay", isInAndroidSdk = false)
public class ShadowNativeMeshRelay {
    static final byte[] MAGIC = {'N', 'M', 'R', '1'};
    static final int MAX_PAYLOAD = 65535;

    @Implementation
    protected static byte[] nativeTransform(String platform, String network, String device, int type, byte[] input,
                                            boolean decode) {
        if (platform == null || network == null || device == null || input == null) return null;
        byte[][] names = {MeshKeys.utf8(platform), MeshKeys.utf8(network), MeshKeys.utf8(device)};
        if (!decode) {
            if ((type != 1 && type != 2) || (type == 2 && input.length != 0) || input.length > MAX_PAYLOAD) return null;
            ByteBuffer out = ByteBuffer.allocate(5 + 6 + names[0].length + names[1].length + names[2].length + input.length);
            out.put(MAGIC).put((byte) type);
            for (byte[] name : names) out.putShort((short) name.length).put(name);
            return out.put(input).array();
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(input);
            byte[] magic = new byte[4];
            in.get(magic);
            int kind = in.get();
            if (!Arrays.equals(magic, MAGIC) || (kind != 1 && kind != 2)) return null;
            for (byte[] name : names) {
                byte[] found = new byte[in.getShort() & 0xffff];
                in.get(found);
                if (!Arrays.equals(found, name)) return null;
            }
            byte[] payload = new byte[in.remaining()];
            in.get(payload);
            return kind == 2 && payload.length != 0 ? null : payload;
        } catch (BufferUnderflowException truncated) {
            return null;
        }
    }
}
