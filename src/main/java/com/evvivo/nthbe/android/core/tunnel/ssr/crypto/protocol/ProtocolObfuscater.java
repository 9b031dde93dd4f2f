/*
 * Base protocol layer whose input and output hooks leave the buffer untouched.
 */
package com.evvivo.nthbe.android.core.tunnel.ssr.crypto.protocol;

import java.nio.ByteBuffer;

public class ProtocolObfuscater {
    public void input(ByteBuffer buf) {

    }

    public void output(ByteBuffer buf) {
    }
}
