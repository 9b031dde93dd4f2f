/*
 * Static bridge to a native file log: loading the class loads the JNI library, and each public
 * method forwards to one native function and reports success only when that function returns zero.
 * start needs a non-null file, and passes its absolute path on.
 */
package com.evvivo.nthbekit;

import java.io.File;
import java.util.Objects;

/** Native file log sink. */
public final class NativeFileLog {
    static {
        System.loadLibrary("nthbekit_jni");
    }

    /**
     * Level codes are passed to nativeWrite unchanged, and write does not check that a level is
     * one of these four.
     */
    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;

    /** Starts logging to the given file. */
    public static boolean start(File path) {
        Objects.requireNonNull(path);
        return nativeStart(path.getAbsolutePath()) == 0;
    }

    public static boolean write(int level, String tag, String message) {
        return nativeWrite(level, tag, message) == 0;
    }

    public static boolean flush() {
        return nativeFlush() == 0;
    }

    public static boolean clear() {
        return nativeClear() == 0;
    }

    /** Stops the sink. */
    public static void stop() {
        nativeStop();
    }

    private NativeFileLog() {}

    private static native int nativeStart(String path);
    private static native int nativeWrite(int level, String tag, String message);
    private static native int nativeFlush();
    private static native int nativeClear();
    private static native void nativeStop();
}
