/*
 * Holds two helpers: checkNotMain throws IllegalStateException when called on the main looper's
 * thread, and closeQuietly closes a possibly null Closeable, ignoring any IOException from close.
 */
package com.calrito.lib.kit.network.utils;

import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;

public final class Utils {

    private Utils() {
    }

    public static void checkNotMain() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Method call should not happen from the main thread.");
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
