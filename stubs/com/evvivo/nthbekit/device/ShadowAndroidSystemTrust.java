// Stand-in for the device's system CA store ("AndroidCAStore"), which a JVM does not have: the
// roots of com.evvivo.nthbekit.AndroidSystemTrust come from the JVM's default trust store, put
// under "system:" aliases and bundled by the kit's own buildPemBundle.
package com.evvivo.nthbekit.device;

import com.evvivo.nthbekit.AndroidSystemTrust;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@Implements(className = "com.evvivo.nthbekit.AndroidSystemTrust", isInAndroidSdk = false)
public class ShadowAndroidSystemTrust {
    @Implementation
    protected byte[] loadRootsPem() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        KeyStore system = KeyStore.getInstance("PKCS12");
        try {
            system.load(null, null);
        } catch (java.io.IOException impossible) {
            throw new GeneralSecurityException(impossible);
        }
        int index = 0;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                for (X509Certificate root : ((X509TrustManager) manager).getAcceptedIssuers()) {
                    if (index < 512) system.setCertificateEntry("system:" + index++, root);
                }
            }
        }
        return AndroidSystemTrust.buildPemBundle(system);
    }
}
