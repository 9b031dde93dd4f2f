/*
 * Writes one error line into a native log started in a temporary folder, exports a report, and
 * checks that the report holds the given facts, one named section and that log line. The @After
 * hook stops the log so that no later test finds it running.
 */
package com.evvivo.nthbekit;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The diagnostics export: a report with the facts, sections and the native log, where asked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeDiagnosticsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        NativeFileLog.stop();
    }

    @Test
    public void theReportHoldsTheFactsTheSectionsAndTheLog() throws Exception {
        File logs = new File(folder.getRoot(), "logs");
        // The log is started and flushed before the export, so the error line is on disk in the
        // directory that exportFile is given.
        NativeFileLog.start(logs);
        NativeFileLog.write(NativeFileLog.ERROR, "tunnel", "relay refused");
        NativeFileLog.flush();
        File export = new File(folder.getRoot(), "export");
        String[] keys = {"app_version", "tunnel_status"};
        // This call gives two keys but only one value, among other zero arguments, and is refused
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> NativeDiagnostics.exportFile(export, 0L, 0, 1, "p", "p",
                "Android", keys, new String[] {"1.0"}, logs, null, null, null));

        File report = NativeDiagnostics.exportFile(export, 1_700_000_000L, 3600, 42, "com.evvivo.nthbe.android",
                "com.evvivo.nthbe.android", "Android 15 (API 35)", keys, new String[] {"1.0", "running"}, logs,
                new String[] {"VPN tunnel"}, new String[] {"tun fd=7"}, null);
        assertTrue(report.getParentFile().equals(export) && report.isFile());
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        // Each fact appears as "key: value", each section as its bracketed title followed by its
        // text, the log line as level letter E with its tag and message, and the pid 42 as "pid:
        // 42".
        assertTrue(text, text.contains("tunnel_status: running") && text.contains("[VPN tunnel]\ntun fd=7")
                && text.contains("E tunnel: relay refused") && text.contains("pid: 42"));
    }
}
