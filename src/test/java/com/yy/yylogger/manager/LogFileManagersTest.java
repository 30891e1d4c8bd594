/*
 * Checks the size- and time-based log file managers on a temporary folder of dated files. Each
 * test calls writeLog on a fresh manager and checks which file got the text, which file was
 * deleted and how many remain.
 */
package com.yy.yylogger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LogFileManagersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SimpleDateFormat names = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");

    /** Makes prefix_<daysAgo, index seconds after the others>.txt of the given size; higher index = newer. */
    private File make(String prefix, int daysAgo, int index, long size) throws IOException {
        File f = new File(tmp.getRoot(), prefix + "_" + names.format(new Date(System.currentTimeMillis()
                - daysAgo * 86400000L - (100 - index) * 1000L)) + ".txt");
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(size);
        }
        f.setLastModified(System.currentTimeMillis() - (100 - index) * 1000L);
        return f;
    }

    private static String read(File f) throws IOException {
        // setLength pads files with zero bytes, so NULs are stripped to leave only the written
        // text.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).replace("\0", "");
    }

    @Test
    public void sizeManagerAppendsToNewestDeletesOldestOverNineAndRollsAtTwoAndAHalfMB() throws IOException {
        File[] files = new File[10];
        for (int i = 0; i < 10; i++) {
            files[i] = make("app", 3, i, 10);
        }
        new LogFileSizeManager(tmp.getRoot().getPath(), "app").writeLog("first");
        assertFalse(files[0].exists());
        assertEquals("first", read(files[9]));

        // 2621440 bytes is 2.5 × 1024 × 1024. At that size the next line goes to a new file, so
        // the nine kept files plus the new one make ten.
        new RandomAccessFile(files[9], "rw").setLength(2621440L);
        new LogFileSizeManager(tmp.getRoot().getPath(), "app").writeLog("second");
        assertEquals(10, tmp.getRoot().list().length);
        assertFalse(read(files[9]).contains("second"));
    }

    @Test
    public void timeManagerReusesTodaysFileRollsNextDayDeletesOldestAtSeven() throws IOException {
        File today = make("day", 0, 100, 0);
        new LogFileTimeManager(tmp.getRoot().getPath(), "day").writeLog("a");
        assertEquals("a", read(today));
        assertTrue(today.delete());

        File[] old = new File[7];
        for (int i = 0; i < 7; i++) {
            // Files 0 to 6 are 7 down to 1 days old, oldest first.
            old[i] = make("day", 7 - i, i, 0);
        }
        new LogFileTimeManager(tmp.getRoot().getPath(), "day").writeLog("b");
        assertFalse(old[0].exists());
        // Today's new file takes the deleted file's place, leaving seven.
        assertEquals(7, tmp.getRoot().list().length);
        assertEquals("", read(old[6]));

        // A prefix that itself contains an underscore must still roll to a new file on a new day.
        File yesterday = make("my_log", 1, 0, 0);
        new LogFileTimeManager(tmp.getRoot().getPath(), "my_log").writeLog("c");
        assertEquals("", read(yesterday));
    }
}
