/*
 * Checks the library's file provider authority in both directions. A file in external storage is
 * written through its content URI, as a camera app would. A file in the app's private files folder
 * is read back through its URI.
 */
package com.talnotix.conceptlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {
    private static final String AUTHORITY = "com.raldanex.driver.conceptlib.provider";

    @Test
    public void theCameraWritesItsPhotoThroughTheUriAndAPrivateFileIsServed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(Environment.getExternalStorageDirectory(), "IMG_1.jpg");
        Uri uri = FileProvider.getUriForFile(app, AUTHORITY, photo);
        // External storage maps to the external segment.
        assertEquals("content://" + AUTHORITY + "/external/IMG_1.jpg", uri.toString());
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 7};
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(jpeg);
        }
        // Bytes written to the URI land in the file itself.
        assertArrayEquals(jpeg, Files.readAllBytes(photo.toPath()));

        File own = new File(app.getFilesDir(), "photos/profile.jpg");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), jpeg);
        Uri ownUri = FileProvider.getUriForFile(app, AUTHORITY, own);
        // The private files folder maps to the files segment and keeps its subfolder.
        assertEquals("content://" + AUTHORITY + "/files/photos/profile.jpg", ownUri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(ownUri)) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
    }
}
