/*
 * Chooses between TLS and HTTP by the first two bytes. A handshake record (0x16) with major
 * version 3 goes to the SNI walk, and anything else is read as HTTP text. A length field that
 * points past the buffer raises IndexOutOfBoundsException, which parseHost turns into null.
 */
package com.evvivo.nthbe.android.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Finds the host an app's first TCP payload names: the Host header of an HTTP request, or the
 * server name (SNI) of a TLS ClientHello. Null when there is none.
 */
public class HttpHostHeaderParser {

    public static String parseHost(byte[] buffer, int offset, int count) {
        try {
            // count > 5 makes sure the handshake type byte at offset + 5, which parseSni reads
            // first, is present.
            if (count > 5 && buffer[offset] == 0x16 && buffer[offset + 1] == 0x03) {
                return parseSni(buffer, offset, offset + count);
            }
            return parseHttpHost(buffer, offset, count);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static String parseHttpHost(byte[] buffer, int offset, int count) {
        String text = new String(buffer, offset, count, StandardCharsets.ISO_8859_1);
        String[] lines = text.split("\r\n");
        // Needs a request line such as GET /a HTTP/1.1 followed by at least one more line. Any
        // other first line gives null.
        if (lines.length < 2 || !lines[0].matches("[A-Z]+ \\S+ HTTP/1\\.[01]")) {
            return null;
        }
        // Stops at the first empty line, which ends the headers.
        for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
            if (lines[i].toLowerCase(Locale.ROOT).startsWith("host:")) {
                String host = lines[i].substring(5).trim();
                int colon = host.lastIndexOf(':');
                // Strips a port only when the last colon comes after any ']'. example.com:8080
                // becomes example.com, [::1]:80 becomes [::1], and [::1] is kept whole.
                return colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host;
            }
        }
        return null;
    }

    /** Walks record header, handshake header, version, random, session id, ciphers, compression. */
    private static String parseSni(byte[] buffer, int offset, int end) {
        int p = offset + 5;
        if (buffer[p] != 0x01) {
            return null;
        }
        // Skips the 4-byte handshake header, the 2-byte client version and the 32-byte random.
        p += 4 + 2 + 32;
        p += 1 + (buffer[p] & 0xFF);
        p += 2 + readShort(buffer, p);
        p += 1 + (buffer[p] & 0xFF);
        // Capped at end, so an extensions length larger than the data stops the loop at the data's
        // end.
        int extensionsEnd = Math.min(end, p + 2 + readShort(buffer, p));
        p += 2;
        while (p + 4 <= extensionsEnd) {
            int type = readShort(buffer, p);
            int length = readShort(buffer, p + 2);
            p += 4;
            // Type 0 is server_name. Inside it come a two-byte list length, then name type 0 (host
            // name), then a two-byte name length.
            if (type == 0 && p + 5 <= extensionsEnd && buffer[p + 2] == 0) {
                int nameLength = readShort(buffer, p + 3);
                // Returns the first name only. A name running past the buffer throws here, and
                // parseHost turns that into null.
                return new String(buffer, p + 5, nameLength, StandardCharsets.US_ASCII);
            }
            p += length;
        }
        return null;
    }

    private static int readShort(byte[] buffer, int p) {
        return ((buffer[p] & 0xFF) << 8) | (buffer[p + 1] & 0xFF);
    }
}
