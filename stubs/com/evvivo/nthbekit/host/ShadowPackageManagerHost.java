// Stand-in for the device's package manager and installer (PackageManagerService and the system's
// installer app), which Robolectric has only in part: the installed app is signed with the key the
// build makes (target/keys/release.cer, pom.xml), as an app and its update share one key; an
// archive's package, version code and signer are read from the file (Robolectric's manifest parse
// and the JVM's check of the jar signature; an unsigned archive has no signer, a broken one is no
// package). A committed install session is answered as the system answers an install from an
// unknown source: pending the user's confirmation, with the confirmation intent. The rest is
// Robolectric's ShadowApplicationPackageManager and ShadowPackageInstaller.
package com.evvivo.nthbekit.host;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageManagerHost extends ShadowApplicationPackageManager {
    static final File KEY = new File(System.getProperty("basedir", "."), "target/keys/release.cer");

    @Implementation
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if (!packageName.equals(RuntimeEnvironment.getApplication().getPackageName())
                || (flags & (PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES)) == 0) return info;
        try (InputStream in = new FileInputStream(KEY)) {
            return signed(info, flags, CertificateFactory.getInstance("X.509").generateCertificate(in));
        } catch (IOException | GeneralSecurityException noKey) {
            throw new IllegalStateException("No build key: " + KEY, noKey);
        }
    }

    @Implementation
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, 0);
        if (info == null) return null;
        Certificate signer = null;
        try (JarFile jar = new JarFile(archiveFilePath)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // An entry's signers are known once it is read; a changed entry throws here.
                jar.getInputStream(entry).readAllBytes();
                CodeSigner[] signers = entry.getCodeSigners();
                Certificate own = signers == null ? null : signers[0].getSignerCertPath().getCertificates().get(0);
                if (own == null || (signer != null && !signer.equals(own))) return info;
                signer = own;
            }
            return signer == null ? info : signed(info, flags, signer);
        } catch (IOException | SecurityException | GeneralSecurityException broken) {
            return null;
        }
    }

    private static PackageInfo signed(PackageInfo info, int flags, Certificate certificate)
            throws GeneralSecurityException {
        Signature signature = new Signature(certificate.getEncoded());
        if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = new Signature[] {signature};
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            info.signingInfo = new SigningInfo();
            Shadows.shadowOf(info.signingInfo).setSignatures(new Signature[] {signature});
        }
        return info;
    }

    /** A committed session waits for the user: its status receiver is told so, with the confirmation. */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        protected void commit(IntentSender statusReceiver) {
            int session = ReflectionHelpers.getField(this, "sessionId");
            Intent confirmation = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
            Intent status = new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                    .putExtra(Intent.EXTRA_INTENT, confirmation);
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
            } catch (IntentSender.SendIntentException gone) {
                throw new IllegalStateException(gone);
            }
        }
    }
}
