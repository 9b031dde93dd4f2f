package com.calrito.lib.kit.network.downloader;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a resource over HTTP with the platform's response cache; a cache-only load asks for
 * the cached copy alone.
 */
public class Downloader {

    /** An open body and whether it came from the cache. */
    public static class Response {
        final InputStream stream;
        public final boolean cached;

        public Response(InputStream stream, boolean cached) {
            this.stream = stream;
            this.cached = cached;
        }

        public InputStream getInputStream() {
            return stream;
        }
    }

    /** Null when the server answers 300 or above. */
    public Response load(Uri uri, boolean localCacheOnly) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(true);
        if (localCacheOnly) {
            connection.setRequestProperty("Cache-Control", "only-if-cached,max-age=2147483647");
        }
        int code = connection.getResponseCode();
        if (code >= 300) {
            connection.disconnect();
            return null;
        }
        boolean cached = connection.getHeaderField("X-Android-Response-Source") != null
                && connection.getHeaderField("X-Android-Response-Source").startsWith("CACHE");
        return new Response(connection.getInputStream(), cached);
    }
}
