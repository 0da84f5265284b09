/*
 * Checks that a downloaded update file in external storage can be handed out through the app's
 * file provider. The file is mapped to a content URI, then read back and queried through the
 * content resolver as an installer would.
 */
package com.raldanex.driver.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {

    @Test
    public void aDownloadedApkIsServedToTheInstallerByItsContentUri() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        File apk = new File(Environment.getExternalStorageDirectory(), "gtiDriver/update/driver.apk");
        apk.getParentFile().mkdirs();
        byte[] bytes = {'P', 'K', 3, 4, 42};
        Files.write(apk.toPath(), bytes);

        Uri uri = FileProvider.getUriForFile(app, "com.raldanex.driver.provider", apk);
        // The external storage root maps to the external segment, followed by the file's path
        // under that root.
        assertEquals("content://com.raldanex.driver.provider/external/gtiDriver/update/driver.apk", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("driver.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE equals the five bytes written.
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
