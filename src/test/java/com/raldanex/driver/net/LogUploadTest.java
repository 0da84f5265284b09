/*
 * Checks how log files in the external logs folder reach the server. Each test seeds the folder
 * with back-dated files. The first test starts the driver screen and waits for the uploads it
 * makes; the second runs one upload directly with a bad token. Files the server stored are found
 * by name suffix and unzipped to compare with what was written.
 */
package com.raldanex.driver.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.raldanex.driver.HostTest;
import com.talnotix.conceptlib.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LogUploadTest extends HostTest {
    private static final long HOUR = 3600 * 1000L;
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "gtiDriver/logs");
        dir.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the file logging the driver screen turned on, so it does not carry into later
        // tests.
        Log.disableWriteToFile();
    }

    private File file(String name, byte[] content) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), content);
        f.setLastModified(System.currentTimeMillis() - 20 * HOUR);
        return f;
    }

    /** The one entry of a zip the server stored: its name and its text. */
    static String unzip(byte[] zip) throws Exception {
        // Only the first entry is read. The result is its name, a colon, then its text.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            return entry.getName() + ":" + new String(in.readAllBytes());
        }
    }

    private String[] inFolder() {
        String[] names = dir.list();
        // dir.list() has no set order, so sorting lets the test compare with a fixed array.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void theDriverScreenSendsEarlierLogsAndTodaysCopyAndAgainEverySixHours() throws Exception {
        file("01-01-2020.txt", "yesterday\n".getBytes());
        byte[] leftover = {'P', 'K', 5, 6, 0, 0};
        file("02-01-2020.zip", leftover);
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        host.startDriverScreen();
        // Both conditions must hold: today's copy reached the server, and the folder holds only
        // today's text file, so the earlier files were removed once sent.
        assertTrue(host.await(() -> host.server.fileNames("-" + today + ".zip").size() == 1
                && Arrays.equals(inFolder(), new String[]{today + ".txt"})));
        assertEquals("01-01-2020.txt:yesterday\n", unzip(host.server.file(host.server.fileNames("-01-01-2020.zip").get(0))));
        // The leftover zip is sent byte for byte rather than zipped again.
        assertArrayEquals(leftover, host.server.file(host.server.fileNames("-02-01-2020.zip").get(0)));
        String sent = unzip(host.server.file(host.server.fileNames("-" + today + ".zip").get(0)));
        assertTrue(sent, sent.startsWith(today + ".txt:[") && sent.contains("] onCreate\n"));

        Log.d("six hours later");
        // After six hours today's file is sent again as a second copy, while the earlier day's zip
        // is not resent.
        host.idle(6 * HOUR);
        assertTrue(host.await(() -> host.server.fileNames("-" + today + ".zip").size() == 2
                && Arrays.equals(inFolder(), new String[]{today + ".txt"})));
        assertEquals(1, host.server.fileNames("-01-01-2020.zip").size());
    }

    @Test
    public void aFileStaysUntilTheServerAnswersOk() throws Exception {
        File zip = file("02-01-2020.zip", new byte[]{1, 2, 3});
        // Constructing the upload starts it; the test only waits for the task to finish.
        LogUpload upload = new LogUpload(zip, new java.util.ArrayList<>(Arrays.asList(new android.util.Pair<>("token", "not-a-token"))));
        assertTrue(host.await(() -> upload.getStatus() == android.os.AsyncTask.Status.FINISHED));
        assertEquals(1, host.server.hits("driver-log-upload.php"));
        // The server does not answer ok for the bad token, so the file stays and nothing is
        // stored.
        assertTrue(zip.exists());
        assertTrue(host.server.fileNames(".zip").isEmpty());
    }
}
