/*
 * Device-name normalization and default-name selection are done in the native library loaded
 * below, with the Java side only gathering candidates.
 */
package com.evvivo.nthbekit;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/// Android device-name helpers around the native Device Name normalizer and
/// Android-specific candidate collection.
public final class MeshDeviceNames {

    static {
        System.loadLibrary("nthbekit_jni");
    }

    private MeshDeviceNames() {}

    public static String normalize(String raw) {
        // A null input returns an empty string without calling native code.
        return raw == null ? "" : nativeNormalize(raw);
    }

    public static String defaultName(Context context) {
        String global = null;
        try {
            // A failing settings lookup leaves the candidate null rather than aborting.
            global = Settings.Global.getString(context.getContentResolver(), "device_name");
        } catch (RuntimeException ignored) {
        }
        // Candidates go in order: the device_name setting, then the model, with "android" as the
        // fallback.
        return nativeDefault(new String[] { global, Build.MODEL }, "android");
    }

    private static native String nativeNormalize(String raw);

    private static native String nativeDefault(String[] candidates, String fallback);
}
