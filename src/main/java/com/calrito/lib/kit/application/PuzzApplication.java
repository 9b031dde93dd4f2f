package com.calrito.lib.kit.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.calrito.lib.kit.data.PuzzPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

/**
 * Application base of the calrito library: keeps the process-wide {@link #context} (null until
 * the application is created, which PuzzActivity treats as "start from the splash screen") and
 * the library's preference file "calrito", which the application's own keys share.
 */
public class PuzzApplication extends Application {

    public static final String PREFERENCES_NAME = "calrito";
    private static final String KEY_INSTALL_ID = "com.calrito.install_id";

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context context() {
        return context;
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static PuzzPreferences getPreferences() {
        return new PuzzPreferences(preferences());
    }

    public static String getPref(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static void setPref(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }

    public static void removePref(String key) {
        preferences().edit().remove(key).commit();
    }

    /** Reads an object stored by {@link #setPrefObject}; null when absent or unreadable. */
    public static <T> T getPrefObject(String key, Class<T> type) {
        String value = getPref(key, null);
        if (value == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)))) {
            return type.cast(in.readObject());
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores a serializable object as Base64 text under key. */
    public static void setPrefObject(String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            setPref(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A random id made on first use and kept for the life of the installation. */
    public static synchronized String getInstallId() {
        String id = getPref(KEY_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            setPref(KEY_INSTALL_ID, id);
        }
        return id;
    }

    public static String getDefaultUserAgent() {
        return System.getProperty("http.agent", "");
    }
}
