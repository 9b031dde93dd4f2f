// Stand-in for the app's download host (https://downloads.example, named in
// NthbeNativeAccountBackend.fetchUpdateRelease and in the release's package URL): a server that
// can't be had. install() points https at this process for that host alone (ShadowNativeAppUpdate
// calls it when the kit's update class is loaded, in every run): update.php answers
// the service stand-in's update manifest, and any other path the file of that name in
// target/downloads: the release's package and a copy signed by another key, which the build makes
// (pom.xml, release-package). Other hosts are refused.
package com.evvivo.nthbekit.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

public final class DownloadHostStandIn {
    public static final String HOST = "downloads.example";
    static final File FILES = new File(System.getProperty("basedir", "."), "target/downloads");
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
        if (url.getPath().equals("/update.php")) return ServiceStandIn.get().updateManifest();
        return file(url.getPath());
    }

    /** The host's file that the URL or path names, null for none. */
    static byte[] file(String url) {
        try {
            return Files.readAllBytes(new File(FILES, url.substring(url.lastIndexOf('/') + 1)).toPath());
        } catch (IOException none) {
            return null;
        }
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
