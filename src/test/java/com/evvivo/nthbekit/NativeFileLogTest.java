/*
 * Starts the native file log in a temporary directory, writes lines that are accepted and lines
 * that are refused, and checks that only the accepted line reaches the single log file, which
 * clear then empties. The log is process-wide state, so it is stopped before and after each test
 * as well as at the start of the test itself.
 */
package com.evvivo.nthbekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The native file log writes into the directory the app gives it, and clears it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeFileLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    @After
    public void stop() {
        NativeFileLog.stop();
    }

    @Test
    public void writtenLinesReachTheLogFileAndClearEmptiesIt() throws Exception {
        // An earlier test's NthbeApplication started the log: a shadow named in robolectric.properties is not reset.
        NativeFileLog.stop();
        // Before start a write returns false, and the later contains check shows the line never
        // reached the file.
        assertFalse(NativeFileLog.write(NativeFileLog.INFO, "app", "before start"));
        File directory = new File(folder.getRoot(), "logs");
        assertTrue(NativeFileLog.start(directory));
        assertTrue(NativeFileLog.write(NativeFileLog.WARNING, "tunnel", "line lost"));
        // 7 is not a level the log takes, so the write returns false and the line is absent from
        // the file.
        assertFalse(NativeFileLog.write(7, "tunnel", "no such level"));
        assertTrue(NativeFileLog.flush());

        File[] files = directory.listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // A WARNING line ends with the level letter W, the tag, a colon and the message; whatever
        // precedes it on the line is not checked.
        assertTrue(text, text.endsWith(" W tunnel: line lost\n"));
        assertFalse(text, text.contains("before start") || text.contains("no such level"));

        assertTrue(NativeFileLog.clear());
        assertEquals(0, files[0].length());
    }
}
