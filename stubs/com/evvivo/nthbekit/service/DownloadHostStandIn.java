// Stand-in for the app's download host (https://downloads.example, named in
// NthbeNativeAccountBackend.fetchUpdateRelease and in the release's package URL): a server that
// can't be had. install() points https at this process for that host alone (ShadowNativeAppUpdate
// calls it when the kit's update class is loaded, in every run): update.php answers
// the service stand-in's update manifest, and the release's package URL answers the package, a
// placeholder of the declared size (zero bytes) that the release's SHA-256 in service-data.json
// describes. It is no signed APK, so the app's package check refuses it. Other hosts are refused.
package com.evvivo.nthbekit.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

public final class DownloadHostStandIn {
    public static final String HOST = "downloads.example";
    private static boolean installed;

    private DownloadHostStandIn() {
    }

    /** Routes https URLs of the download host to this stand-in (once per JVM). */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOST.equals(url.getHost())) throw new IOException("unreachable: " + url.getHost());
                return new Connection(url);
            }
        });
    }

    static byte[] answer(URL url) {
        ServiceStandIn service = ServiceStandIn.get();
        if (url.getPath().equals("/update.php")) return service.updateManifest();
        if (url.toString().equals(service.release().optString("url"))) {
            return new byte[service.release().optInt("size")];
        }
        return null;
    }

    static final class Connection extends HttpsURLConnection {
        private byte[] body;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            if (!connected) body = answer(url);
            connected = true;
        }

        @Override
        public int getResponseCode() {
            connect();
            return body == null ? 404 : 200;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (body == null) throw new IOException("HTTP 404");
            return new ByteArrayInputStream(body);
        }

        @Override
        public long getContentLengthLong() {
            connect();
            return body == null ? -1 : body.length;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            return "TLS_AES_128_GCM_SHA256";
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return new Certificate[0];
        }
    }
}
