/*
 * Passes byte ranges of a first payload to the host parser: HTTP text, a ClientHello built by the
 * JDK's TLS engine, a non-HTTP banner and a truncated hello.
 */
package com.evvivo.nthbe.android.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.Test;

/** The host the rules see for an app's first TCP payload: HTTP Host header, TLS server name, or none. */
public class HttpHostHeaderParserTest {

    @Test
    public void hostComesFromTheHttpHeaderOrTheTlsServerName() throws Exception {
        // The offset of 2 skips the leading bytes, the Host line follows another header, and the
        // port is dropped.
        byte[] http = "xxGET /a HTTP/1.1\r\nUser-Agent: t\r\nHost: www.example.test:8080\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        assertEquals("www.example.test", HttpHostHeaderParser.parseHost(http, 2, http.length - 2));

        // Wrapping no application data in client mode makes the engine emit its ClientHello with
        // this host as server name; position() is its length.
        SSLEngine engine = SSLContext.getDefault().createSSLEngine("tls.example.test", 443);
        engine.setUseClientMode(true);
        ByteBuffer hello = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        engine.wrap(ByteBuffer.allocate(0), hello);
        assertEquals("tls.example.test", HttpHostHeaderParser.parseHost(hello.array(), 0, hello.position()));

        byte[] other = "SSH-2.0-client\r\n".getBytes(StandardCharsets.US_ASCII);
        assertNull(HttpHostHeaderParser.parseHost(other, 0, other.length));
        assertNull("a hello cut short", HttpHostHeaderParser.parseHost(hello.array(), 0, 60));
    }
}
