// Stand-in for the native side of com.evvivo.nthbekit.NativeDiagnostics (library nthbekit_jni,
// not in the tree): ExportFile writes a plain-text report into the directory the Java side names
// (the environment it is given, the runtime facts, the sections, the tail of each log file in the
// log directory, the process memory) and returns the file's name; a set cancel flag ends it with
// -125. ProcessMemory reads this process's resident and Java heap bytes.
package com.evvivo.nthbekit.engine;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeDiagnostics", isInAndroidSdk = false)
public class ShadowNativeDiagnostics {
    static final int CANCELLED = -125;
    private static final int LOG_TAIL = 256 * 1024;

    @Implementation
    protected static String nativeExportFile(String directory, long nowSeconds, int offsetSeconds, int pid,
                                             String packageName, String processName, String system,
                                             String[] facts, String[] runtime, String logDirectory,
                                             String[] names, String[] texts, long cancelToken, int[] error) {
        File folder = new File(directory);
        if (!folder.isDirectory()) {
            error[0] = -2;
            return null;
        }
        StringBuilder report = new StringBuilder("nthbe diagnostics\n");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofTotalSeconds(offsetSeconds)));
        report.append("time: ").append(format.format(new Date(nowSeconds * 1000L)))
                .append(" (UTC").append(offsetSeconds >= 0 ? "+" : "").append(offsetSeconds / 3600.0).append(")\n")
                .append("pid: ").append(pid).append('\n')
                .append("package: ").append(packageName).append('\n')
                .append("process: ").append(processName).append('\n')
                .append("system: ").append(system).append('\n');
        long[] memory = nativeProcessMemory();
        report.append("memory: resident ").append(memory[0]).append(", heap ").append(memory[1]).append('\n');
        report.append("\n[runtime]\n");
        for (int i = 0; i < facts.length; i++) report.append(facts[i]).append(": ").append(runtime[i]).append('\n');
        for (int i = 0; names != null && i < names.length; i++) {
            report.append("\n[").append(names[i]).append("]\n").append(texts[i]).append('\n');
        }
        File[] logs = logDirectory == null ? null : new File(logDirectory).listFiles(
                (dir, name) -> name.endsWith(".log") || name.endsWith(".log.1"));
        if (logs != null) {
            Arrays.sort(logs);
            for (File log : logs) {
                if (ShadowNativeTun.cancelled(cancelToken)) {
                    error[0] = CANCELLED;
                    return null;
                }
                report.append("\n[log ").append(log.getName()).append("]\n").append(tail(log));
            }
        }
        if (ShadowNativeTun.cancelled(cancelToken)) {
            error[0] = CANCELLED;
            return null;
        }
        File file = new File(folder, "nthbe-diagnostics-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(nowSeconds * 1000L)) + ".txt");
        try (Writer out = TunEngine.writer(file)) {
            out.write(report.toString());
        } catch (IOException failure) {
            file.delete();
            error[0] = -5;
            return null;
        }
        return file.getName();
    }

    private static String tail(File log) {
        try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
            long start = Math.max(0, in.length() - LOG_TAIL);
            byte[] bytes = new byte[(int) (in.length() - start)];
            in.seek(start);
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            return "(unreadable: " + unreadable.getMessage() + ")\n";
        }
    }

    @Implementation
    protected static long[] nativeProcessMemory() {
        long resident = 0;
        try {
            String[] statm = new String(Files.readAllBytes(new File("/proc/self/statm").toPath()),
                    StandardCharsets.US_ASCII).trim().split(" ");
            resident = Long.parseLong(statm[1]) * 4096L;
        } catch (IOException | RuntimeException unavailable) {
            resident = 0;
        }
        Runtime runtime = Runtime.getRuntime();
        return new long[] {resident, runtime.totalMemory() - runtime.freeMemory()};
    }
}
