/*
 * Protocol layer whose constructor ignores its arguments and whose input and output overrides have
 * empty bodies, so buffers pass through unchanged.
 */
package com.evvivo.nthbe.android.core.tunnel.ssr.crypto.protocol;

import com.evvivo.nthbe.android.core.tunnel.ssr.crypto.CryptoStreamProcessor;

import java.nio.ByteBuffer;

public class OriginProtocolObfuscater extends ProtocolObfuscater {
    public OriginProtocolObfuscater(CryptoStreamProcessor crypto, String key) {}

    @Override
    public void input(ByteBuffer buf) {}

    @Override
    public void output(ByteBuffer buf) {}
}
