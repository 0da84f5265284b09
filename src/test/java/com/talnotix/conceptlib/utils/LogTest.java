/*
 * Checks Log's file logging through its static switches. Launching the loading screen activity
 * makes Log write to a dd-MM-yyyy.txt file for the day under gtiDriver/logs. It also deletes files
 * past the kept days and lists the rest. Each line carries a time, level and tag prefix. The
 * second test works the switches directly: file writing goes on with logcat output off, and stops
 * when disabled. Moving to the app's internal folder clears old files there and makes it hold
 * today's log. tearDown resets both switches so each test starts alike.
 */
package com.talnotix.conceptlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.raldanex.driver.HostTest;
import com.raldanex.driver.activities.LoadingScreenActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

public class LogTest extends HostTest {
    /**
     * One day in milliseconds, 86,400,000, used to backdate files.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @After
    public void tearDown() throws Exception {
        // The switches live behind static calls and outlast a test, so file writing is turned off
        // and logcat output back on, which the second test disables.
        Log.disableWriteToFile();
        Log.enableLog();
    }

    /**
     * Backdates the file's modification time by ageMillis so deletion by age can be tested;
     * LogUploaderTest also builds its files with this.
     */
    static File file(File dir, String name, String text, long ageMillis) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes());
        f.setLastModified(System.currentTimeMillis() - ageMillis);
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * Same pattern as the log file names, such as 01-01-2020.txt.
     */
    static String today() {
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    @Test
    public void theSplashScreenLogsToTheDaysFileAndDeletesFilesPastTheKeptDays() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "gtiDriver/logs");
        // One file backdated past the kept days and one inside them: 8 days old must go, 6 days
        // old must stay, so the limit lies between.
        File old = file(dir, "01-01-2020.txt", "old\n", 8 * DAY);
        File kept = file(dir, "02-01-2020.txt", "kept\n", 6 * DAY);

        // Launching is all it takes to start file logging here and to run the cleanup.
        host.launch(LoadingScreenActivity.class, new Intent(Intent.ACTION_MAIN));

        assertFalse(old.exists());
        assertTrue(kept.exists());
        File todays = new File(dir, today() + ".txt");
        assertEquals(todays, Log.getTodayLog());
        // Only older files are listed: today's file exists but is not in the list.
        assertEquals(Collections.singletonList(kept), Log.getLogs());
        String lines = read(todays);
        // the tag is the stack frame above the caller on ART; on the JVM it is one frame further up
        assertTrue(lines, lines.matches("(?s)\\[\\d\\d:\\d\\d:\\d\\d\\]\\[D\\]\\[\\w{1,22}\\] .*\n"));
        // The (?s) pattern above checks only the first line's prefix, a debug line with a tag of 1
        // to 22 word characters, since .* then spans the rest; this checks that a launch message
        // is present.
        assertTrue(lines, lines.contains("] onCreate\n"));

        // A later call must append: the earlier text stays an unchanged prefix and the new line
        // ends the file.
        Log.e("second");
        assertEquals(lines, read(todays).substring(0, lines.length()));
        assertTrue(read(todays).endsWith("] second\n"));
    }

    @Test
    public void fileWritingFollowsItsOwnSwitchAndTheInternalFolderWins() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "lib/logs");
        // External folder lib/logs, 7 days kept; right after enabling, no day's file is reported
        // yet.
        Log.enableWriteToFile("lib", 7);
        assertNull(Log.getTodayLog());

        // the file tag of calls made here (see above)
        String tag = new Throwable().getStackTrace()[1].getFileName().replace(".java", "");
        // Frame 0 is this method, frame 1 its caller; the caller's file name without .java, cut to
        // 22 characters, is the tag Log is expected to print, so a 24-letter name keeps its first
        // 22.
        tag = tag.substring(0, Math.min(22, tag.length()));
        // Logcat output off, yet the file must still receive the lines below.
        Log.disableLog();
        Log.w("silent in logcat, kept in the file");
        // A stack trace is written at level EX with the exception's text as the message.
        Log.printStackTrace(new IllegalStateException("boom"));
        String text = read(new File(dir, today() + ".txt"));
        assertTrue(text, text.contains("[W][" + tag + "] silent in logcat, kept in the file\n"));
        assertTrue(text, text.contains("[EX][" + tag + "] java.lang.IllegalStateException: boom\n"));

        Log.disableWriteToFile();
        Log.i("not written");
        // After disabling, a further call leaves the file unchanged.
        assertEquals(text, read(new File(dir, today() + ".txt")));

        File internal = new File(host.app.getFilesDir(), "logs/logs");
        // Only two days old and empty, yet enabling the internal folder must delete it.
        File yesterday = file(internal, "01-01-2020.txt", "", 2 * DAY);
        Log.enableWriteToInternalFile(host.app);
        assertFalse(yesterday.exists());
        Log.d("internal");
        assertTrue(read(new File(internal, today() + ".txt")).endsWith("[D][" + tag + "] internal\n"));
        // The internal file is now the one reported as today's log.
        assertEquals(new File(internal, today() + ".txt"), Log.getTodayLog());
    }
}
