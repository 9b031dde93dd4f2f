package com.evvivo.nthbe.android.application;

import com.evvivo.nthbe.android.core.log.PZLogger.LogLevel;
import logging.Log2;

import com.calrito.lib.kit.application.PuzzApplication;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeFileLog;
import com.evvivo.nthbekit.NthbeKitHelper;

import java.util.UUID;

/**
 * Application-level state for the Android client.
 *
 * <p>Initializes:
 * <ul>
 *   <li>The global {@link #appContext}, read by fragments and helpers without a {@link android.content.Context}.</li>
 *   <li>The native file log, installed during process startup.</li>
 *   <li>A persistent, device-bound token.</li>
 * </ul>
 */
public class NthbeApplication extends PuzzApplication {

    /** Global application context for access from other Fragments and helpers. */
    public static Context appContext;

    /**
     * Builds a name-based UUID from the Android ID and the build fields, so the same device and
     * build always give the same token. A missing Android ID becomes "unknown", and the bytes use
     * the platform default charset.
     */
    public static String deviceIdentity() {
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "unknown";
        }
        String buildInfo = Build.BOARD + Build.BRAND + Build.DEVICE + Build.DISPLAY + Build.HOST + Build.ID +
                Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        String identityMaterial = androidId + buildInfo;
        return UUID.nameUUIDFromBytes(identityMaterial.getBytes()).toString();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set first, because deviceIdentity() and every later step read appContext.
        appContext = getApplicationContext();
        try {
            NthbeNativeFileLog.install(this);
        } catch (RuntimeException | LinkageError exception) {
            // Crash logging must not block normal startup.
        }
        try {
            // Written only while empty, so the first token stays fixed across launches; commit()
            // writes before returning.
            if (appContext.getSharedPreferences("calrito", Context.MODE_PRIVATE).getString("com.calrito.user.device_token", "").isEmpty()) {
                appContext.getSharedPreferences("calrito", Context.MODE_PRIVATE).edit().putString("com.calrito.user.device_token", deviceIdentity()).commit();
            }
        } catch (RuntimeException exception) {
            Log2.log(LogLevel.ERROR, "Unable to initialize Android device identity", null, exception);
        }
        // Seeded once: from MODE_PROXY when set, otherwise from the advanced-mode string. Unlike
        // the token step, this step has no try, so a failure here propagates out of onCreate.
        if (appContext.getSharedPreferences("calrito", Context.MODE_PRIVATE).getString("KEY_GLOBAL_MODE_DEMAND", "").isEmpty()) {
            String modeProxy = appContext.getSharedPreferences("calrito", Context.MODE_PRIVATE).getString("MODE_PROXY", "");
            if (modeProxy.isEmpty()) {
                modeProxy = getString(R.string.activity_mode_advanced);
            }
            NthbeKitHelper.savePreference("KEY_GLOBAL_MODE_DEMAND", modeProxy);
        }
    }
}
