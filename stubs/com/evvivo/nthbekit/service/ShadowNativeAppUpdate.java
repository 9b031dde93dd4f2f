// Stand-in for the native half of com.evvivo.nthbekit.NativeAppUpdate (library nthbekit_jni, not in
// the tree): the update manifest rules and the download transfer check. The manifest is the JSON
// that the download host would serve (ServiceStandIn.updateManifest(), from stubs/service-data.json
// and the package file); it is judged against the product, channel and package type asked for and
// compared with the app's build and version. A transfer counts the bytes against the declared size
// and checks their SHA-256.
package com.evvivo.nthbekit.service;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.security.MessageDigest;

@Implements(className = "com.evvivo.nthbekit.NativeAppUpdate", isInAndroidSdk = false)
public class ShadowNativeAppUpdate {
    private static final String RELEASE = "com.evvivo.nthbekit.NativeAppUpdate$Release";
    static final int UNREADABLE = -1, OTHER_PRODUCT = -2, BAD_URL = -3, BAD_PACKAGE = -4, BAD_VERSION = -5;
    static final long MAX_SIZE = 1L << 30;

    static final class Transfer {
        final long size;
        final String sha256;
        final MessageDigest digest = ServiceStandIn.sha256();
        long received;
        boolean accepted;

        Transfer(long size, String sha256) {
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * The class's static initializer: the download host it fetches from (DownloadHostStandIn) is put
     * in place first, so every run sees it; then the class initializes as written.
     */
    @Implementation
    protected static void __staticInitializer__() {
        DownloadHostStandIn.install();
        Shadow.directInitialize(ReflectionHelpers.loadClass(ShadowNativeAppUpdate.class.getClassLoader(),
                "com.evvivo.nthbekit.NativeAppUpdate"));
    }

    /**
     * fields: product, channel, package suffix, manifest URL, the app's version and its build, as the
     * app passes them (NthbeNativeAccountBackend.fetchUpdateRelease).
     */
    @Implementation
    protected static Object nativeParse(String[] fields, byte[] note) {
        if (fields == null || fields.length != 6 || note == null) return null;
        JSONObject manifest;
        try {
            manifest = new JSONObject(Jni.text(note));
        } catch (JSONException unreadable) {
            return refused(UNREADABLE);
        }
        if (!fields[0].equals(manifest.optString("product")) || !fields[1].equals(manifest.optString("channel")))
            return refused(OTHER_PRODUCT);
        String url = manifest.optString("url");
        try {
            URI uri = URI.create(url);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || !uri.getPath().endsWith(fields[2]))
                return refused(BAD_URL);
        } catch (IllegalArgumentException malformed) {
            return refused(BAD_URL);
        }
        long size = manifest.optLong("size");
        String sha256 = manifest.optString("sha256");
        if (size <= 0 || size > MAX_SIZE || !sha256.matches("[0-9a-f]{64}")) return refused(BAD_PACKAGE);
        String version = manifest.optString("version");
        String build = manifest.optString("build");
        if (!version.matches("[0-9]+(\\.[0-9]+)*") || !build.matches("[0-9]{1,18}")) return refused(BAD_VERSION);
        boolean newer;
        try {
            long own = Long.parseLong(fields[5]);
            newer = Long.parseLong(build) > own;
        } catch (NumberFormatException noBuild) {
            newer = ShadowNativeVersionClient.compareVersions(version, fields[4]) > 0;
        }
        return Jni.newObject(RELEASE, 0, newer, manifest.optBoolean("mandatory"), version, build, url, sha256,
                manifest.optString("minimumSystemVersion"), size, Jni.utf8(manifest.optString("notes")));
    }

    private static Object refused(int status) {
        return Jni.newObject(RELEASE, status, false, false, "", "", "", "", "", 0L, new byte[0]);
    }

    @Implementation
    protected static long nativeTransferCreate(long size, String sha256) {
        if (size <= 0 || size > MAX_SIZE || sha256 == null || !sha256.matches("[0-9a-f]{64}")) return 0;
        return ServiceStandIn.register(new Transfer(size, sha256));
    }

    @Implementation
    protected static int nativeTransferResponse(long transfer, int code, long length) {
        Transfer value = ServiceStandIn.lookup(transfer, Transfer.class);
        if (value == null || code != 200 || (length != -1 && length != value.size)) return -1;
        value.accepted = true;
        return 0;
    }

    @Implementation
    protected static int nativeTransferAppend(long transfer, byte[] bytes, int length) {
        Transfer value = ServiceStandIn.lookup(transfer, Transfer.class);
        if (value == null || !value.accepted || length < 0 || length > bytes.length) return -1;
        if (value.received + length > value.size) return -2;
        value.digest.update(bytes, 0, length);
        value.received += length;
        return length;
    }

    @Implementation
    protected static int nativeTransferFinish(long transfer) {
        Transfer value = ServiceStandIn.lookup(transfer, Transfer.class);
        if (value == null || value.received != value.size) return -1;
        return ServiceStandIn.hex(value.digest.digest()).equals(value.sha256) ? 0 : -3;
    }

    @Implementation
    protected static void nativeTransferDestroy(long transfer) {
        ServiceStandIn.release(transfer);
    }
}
