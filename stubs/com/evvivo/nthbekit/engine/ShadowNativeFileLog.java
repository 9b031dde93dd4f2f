// Stand-in for the native side of com.evvivo.nthbekit.NativeFileLog (library nthbekit_jni, not in
// the tree): Start opens the log under the path the Java side names (a directory gets
// "nthbekit.log" in it; a path ending in ".log" is the file itself), Write appends one line
// "time level tag: message" and writes it through, Flush, Clear and Stop act on that file. The
// file is rolled over to "<name>.1" past 1 MiB. Status 0 is OK, -9 not started, -22 a bad
// argument, -5 an I/O error.
package com.evvivo.nthbekit.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.evvivo.nthbekit.NativeFileLog", isInAndroidSdk = false)
public class ShadowNativeFileLog {
    static final String FILE_NAME = "nthbekit.log";
    private static final long LIMIT = 1 << 20;
    private static final char[] LEVELS = {'E', 'W', 'I', 'D'};
    private static File file;
    private static Writer out;

    @Resetter
    public static synchronized void reset() {
        nativeStop();
    }

    /** The file a started log writes, or null. */
    static synchronized File current() {
        return file;
    }

    @Implementation
    protected static synchronized int nativeStart(String path) {
        if (path == null || path.isEmpty()) return -22;
        nativeStop();
        File target = new File(path);
        if (!path.endsWith(".log") && !target.isFile()) {
            if (!target.isDirectory() && !target.mkdirs()) return -5;
            target = new File(target, FILE_NAME);
        }
        try {
            out = new OutputStreamWriter(new FileOutputStream(target, true), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            return -5;
        }
        file = target;
        return 0;
    }

    @Implementation
    protected static synchronized int nativeWrite(int level, String tag, String message) {
        if (out == null) return -9;
        if (level < 0 || level >= LEVELS.length || message == null) return -22;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String line = format.format(new Date()) + " " + LEVELS[level] + " "
                + (tag == null ? "" : tag) + ": " + message.replace('\n', ' ') + "\n";
        try {
            // Each line reaches the file at once, as the native log writes it: the program never
            // flushes, and the diagnostics export reads the file.
            out.write(line);
            out.flush();
            if (file.length() > LIMIT) roll();
        } catch (IOException failure) {
            return -5;
        }
        return 0;
    }

    private static void roll() throws IOException {
        out.close();
        File old = new File(file.getPath() + ".1");
        old.delete();
        file.renameTo(old);
        out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
    }

    @Implementation
    protected static synchronized int nativeFlush() {
        if (out == null) return -9;
        try {
            out.flush();
        } catch (IOException failure) {
            return -5;
        }
        return 0;
    }

    @Implementation
    protected static synchronized int nativeClear() {
        if (out == null) return -9;
        try {
            out.close();
            new File(file.getPath() + ".1").delete();
            out = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            out = null;
            return -5;
        }
        return 0;
    }

    @Implementation
    protected static synchronized void nativeStop() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        out = null;
        file = null;
    }
}
