/*
 * Sends one HTTP/1.1 request straight to a recovery Seed's address and port over TLS with the
 * server-name list emptied, then reads the whole reply until the server closes the connection. a()
 * checks the certificate against the service host, then writes the request line, headers, jar
 * cookies and a fully buffered body. read() splits status, headers and body, passes the reply's
 * cookies back to the jar and undoes chunked encoding. Every failure reaches the caller as j_2,
 * whose flag tells whether writing of the request had begun.
 */
package n0;

import android.content.Context;

import com.evvivo.nthbe.android.core.proxy.f;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okio.Buffer;

/**
 * The emergency transport: one HTTP/1.1 exchange over TLS to a Seed address without sending a
 * server name (no SNI). The certificate must still be valid for the service host; cookies come
 * from and go to the jar. Returns f(status, body text), a chunked body decoded.
 */
public final class l_2 {

    /**
     * The jar supplies the Cookie lines of each request and receives the cookies parsed from each
     * reply's headers.
     */
    private final CookieJar cookieJar;

    public l_2(Context context, CookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    /**
     * timeoutMillis bounds the TCP connect and, through setSoTimeout, each blocking read
     * separately, so a reply that trickles in can take longer than it in total.
     */
    public f a(Request request, n0.f seed, long timeoutMillis) throws j_2 {
        // Stays false through connect, handshake and host check, so a failure there tells the
        // caller that nothing of the request went out.
        boolean sent = false;
        try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket()) {
            socket.connect(new InetSocketAddress(seed.b, seed.c), (int) timeoutMillis);
            socket.setSoTimeout((int) timeoutMillis);
            SSLParameters parameters = socket.getSSLParameters();
            // An empty server-name list keeps SNI out of the handshake; the handshake still yields
            // the certificate chain that is checked next.
            parameters.setServerNames(Collections.emptyList());
            socket.setSSLParameters(parameters);
            socket.startHandshake();
            // The session is verified against the request URL's host, not the Seed address, with
            // the platform's default hostname verifier.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(request.url().host(), socket.getSession())) {
                throw new IOException("Seed certificate does not match the service host");
            }
            OutputStream out = socket.getOutputStream();
            StringBuilder head = new StringBuilder();
            head.append(request.method()).append(' ').append(request.url().encodedPath());
            if (request.url().encodedQuery() != null) {
                head.append('?').append(request.url().encodedQuery());
            }
            // Connection: close makes the server end the stream after its reply, and read relies
            // on that to stop at end of input.
            head.append(" HTTP/1.1\r\nHost: ").append(request.url().host()).append("\r\nConnection: close\r\n");
            for (int i = 0; i < request.headers().size(); i++) {
                // The request's own Host header is dropped, ignoring case, because one was already
                // written from the URL host.
                if (!"Host".equalsIgnoreCase(request.headers().name(i))) {
                    head.append(request.headers().name(i)).append(": ").append(request.headers().value(i)).append("\r\n");
                }
            }
            List<Cookie> cookies = cookieJar.loadForRequest(request.url());
            for (Cookie cookie : cookies) {
                // Each cookie goes on its own Cookie line as name=value, without attributes.
                head.append("Cookie: ").append(cookie.name()).append('=').append(cookie.value()).append("\r\n");
            }
            // The body is buffered whole first so that Content-Length is exact; with no body,
            // neither a length nor a type is sent.
            Buffer body = new Buffer();
            if (request.body() != null) {
                request.body().writeTo(body);
                if (request.body().contentType() != null) {
                    head.append("Content-Type: ").append(request.body().contentType()).append("\r\n");
                }
                head.append("Content-Length: ").append(body.size()).append("\r\n");
            }
            head.append("\r\n");
            // Set just before the first write: from here on, a failure may leave a partly sent
            // request on the server.
            sent = true;
            // Header text goes out as ISO-8859-1, one byte per char; the body bytes follow
            // unchanged.
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(body.readByteArray());
            out.flush();
            return read(socket.getInputStream(), request.url());
        } catch (IOException | RuntimeException e) {
            // Runtime errors, such as a bad number while parsing the reply, are wrapped as well,
            // so callers only ever see j_2.
            throw new j_2("Emergency route failed", e, sent);
        }
    }

    /**
     * Reads to end of stream, then parses the status line, headers, cookies and body from the
     * collected bytes.
     */
    private f read(InputStream in, HttpUrl url) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            all.write(buffer, 0, n);
        }
        String response = new String(all.toByteArray(), StandardCharsets.UTF_8);
        // The first blank line separates head from body; a reply without one, or one not starting
        // with an HTTP/1 status line, is rejected.
        int split = response.indexOf("\r\n\r\n");
        if (!response.startsWith("HTTP/1.") || split < 0) {
            throw new IOException("Malformed emergency response");
        }
        // Characters 9 to 11 hold the code: in "HTTP/1.1 404 Not Found" they give 404.
        int status = Integer.parseInt(response.substring(9, 12));
        Headers.Builder headers = new Headers.Builder();
        // Lines with no colon after position 0, such as the status line, are skipped; names and
        // values are trimmed.
        for (String line : response.substring(0, split).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.addUnsafeNonAscii(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        // Cookies are parsed against the request URL, so their domain and path rules refer to the
        // service host.
        cookieJar.saveFromResponse(url, Cookie.parseAll(url, headers.build()));
        String text = response.substring(split + 4);
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            // Each chunk is a hex byte count line, the bytes and CRLF; a count of 0 ends the body.
            Buffer chunks = new Buffer().write(all.toByteArray(), split + 4, all.size() - split - 4);
            // Chunks are rebuilt from the raw bytes after the head rather than from the decoded
            // text, so a multi-byte character split across two chunks decodes whole.
            Buffer body = new Buffer();
            long size;
            // The count is hex and any ;extension is dropped: a line "1a;x" gives 26 bytes.
            while ((size = Long.parseLong(chunks.readUtf8LineStrict().split(";")[0].trim(), 16)) > 0) {
                body.write(chunks, size);
                // Consumes the CRLF that closes each chunk's data before the next count line is
                // read.
                chunks.readUtf8LineStrict();
            }
            text = body.readUtf8();
        }
        return new f(status, text);
    }
}
