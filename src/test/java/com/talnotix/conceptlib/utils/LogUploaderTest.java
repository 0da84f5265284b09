/*
 * Runs LogUploader against the test host's server, using log files in lib/logs that setUp enables
 * with 7 days kept. uploadLogsNow zips each log file and sends it with the given params, and
 * reports one boolean per file to the callback. Afterwards only today's text log is left in the
 * folder. The timer uploads at once when started and then repeats at the period from
 * initWithTimer, or six hours when init set none, until stopped. The second test shows that a
 * refused token still reports true but leaves its zip. A later upload zips the text log again, and
 * a dead server reports false.
 */
package com.talnotix.conceptlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LogUploaderTest extends HostTest {
    private static final String API = "http://app.dispatch.example/api/driver-log-upload.php";
    private File dir;
    /**
     * Filled by upload callbacks and polled through host.await, so access is synchronized.
     */
    private final List<Boolean> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "lib/logs");
        Log.enableWriteToFile("lib", 7);
    }

    @After
    public void tearDown() throws Exception {
        // Stops any timer a test left running so it cannot fire during later tests.
        LogUploader.stopUploadLogsWithTimer();
        Log.disableWriteToFile();
    }

    /**
     * Upload params: a single token pair.
     */
    private static ArrayList<Pair<String, String>> token(String token) {
        return new ArrayList<>(Arrays.asList(new Pair<>("token", token)));
    }

    private String entry(String suffix) throws Exception {
        // Takes the first stored upload whose name matches suffix, unzips its first entry and
        // returns name:content, e.g. 01-01-2020.txt:earlier\n.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(host.server.file(host.server.fileNames(suffix).get(0))))) {
            return in.getNextEntry().getName() + ":" + new String(in.readAllBytes());
        }
    }

    @Test
    public void uploadLogsNowSendsEachFileWithTheParamsAndTheTimerRepeatsUntilStopped() throws Exception {
        // An hour old, well inside the 7 kept days, so it survives cleanup and is uploaded.
        LogTest.file(dir, "01-01-2020.txt", "earlier\n", 3600 * 1000L);
        Log.d("today");
        String today = LogTest.today();

        // A token the server accepts, issued for the host's account.
        LogUploader.init(API, token(host.server.tokenFor(AppHost.EMAIL)));
        LogUploader.uploadLogsNow(results::add);
        // Done once both files have reported and only today's text log remains in the folder.
        assertTrue(host.await(() -> results.size() == 2 && dir.list().length == 1));
        assertEquals(Arrays.asList(true, true), results);
        assertArrayEquals(new String[]{today + ".txt"}, dir.list());
        // Each file goes up as its own zip named with -date.zip at the end, holding just that text
        // file.
        assertEquals("01-01-2020.txt:earlier\n", entry("-01-01-2020.zip"));
        assertTrue(entry("-" + today + ".zip").endsWith("] today\n"));

        // init gave the timer no period: it keeps its six hours
        LogUploader.startUploadLogsWithTimer();
        // The next main-looper task's time minus the current uptime is the timer's delay: 6 *
        // 3600_000 = 21,600,000 ms.
        assertEquals(6 * 3600_000L, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        // Starting uploads at once without the clock moving: today's zip count goes from 1 to 2.
        assertTrue(host.await(() -> host.server.fileNames("-" + today + ".zip").size() == 2 && dir.list().length == 1));

        // A period of 60 seconds; starting again uploads at once, making 3.
        LogUploader.initWithTimer(API, token(host.server.tokenFor(AppHost.EMAIL)), 60);
        LogUploader.startUploadLogsWithTimer();
        assertTrue(host.await(() -> host.server.fileNames("-" + today + ".zip").size() == 3 && dir.list().length == 1));
        // Advancing the clock 60,000 ms fires one timed upload, making 4.
        host.idle(60_000);
        assertTrue(host.await(() -> host.server.fileNames("-" + today + ".zip").size() == 4));
        LogUploader.stopUploadLogsWithTimer();
        host.idle(120_000);
        // Nothing fires in the 120 s after stopping: 2 files from uploadLogsNow plus 3 from the
        // timer make 5 hits.
        assertEquals(5, host.server.hits("driver-log-upload.php"));
    }

    @Test
    public void aRefusedUploadKeepsItsZipAndAFailedOneReportsFalse() throws Exception {
        Log.d("today");
        String zip = LogTest.today() + ".zip";

        // A token the server refuses.
        LogUploader.init(API, token("not-a-token"));
        LogUploader.uploadLogsNow(results::add);
        assertTrue(host.await(() -> results.size() == 1));
        assertEquals(Collections.singletonList(true), results);
        // The refused upload still reports true, and its zip stays beside the text log.
        assertTrue(new File(dir, zip).exists());

        // the next upload zips today's text log again, not the zip left beside it
        LogUploader.init(API, token(host.server.tokenFor(AppHost.EMAIL)));
        LogUploader.uploadLogsNow(results::add);
        assertTrue(host.await(() -> results.size() == 2));
        String sent = entry("-" + zip);
        // The sent zip holds today's .txt, so it was built from the text log.
        assertTrue(sent, sent.startsWith(LogTest.today() + ".txt:") && sent.contains("] today\n"));

        // With the server down the upload cannot connect: it reports false and the zip stays.
        host.server.shutdown();
        LogUploader.uploadLogsNow(results::add);
        assertTrue(host.await(() -> results.size() == 3));
        assertEquals(Arrays.asList(true, true, false), results);
        assertTrue(new File(dir, zip).exists());
    }
}
