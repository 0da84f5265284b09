/*
 * Robolectric tests of the photo rows on the second registration screen, run against the host's
 * fake server. setUp launches the registration activity and waits until its country spinner is
 * filled before any photo is picked. A gallery pick or a camera result switches the row's flipper
 * to its busy child. assertUploadedAndShown then waits for the flipper to go back to child 0 and
 * the thumbnail to change, and checks that the server holds the file, was hit once for it and that
 * no photo descriptor stays open. The failure test checks the other exit: an error toast, the idle
 * child, no server path and no pending upload.
 */
package com.raldanex.driver.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.raldanex.driver.HostTest;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverRegisterActivity2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The photo rows of the registration form: pick or shoot, upload to the server, thumbnail back. */
public class ImageUploadViewTest extends HostTest {
    private DriverRegisterActivity2 reg;

    @Before
    public void setUp() throws Exception {
        reg = host.launch(DriverRegisterActivity2.class, new Intent());
        Spinner country = reg.findViewById(R.id.location_spinner);
        // A non-empty spinner shows the screen has finished loading; picking a photo before that
        // would race the load.
        assertTrue(host.await(() -> country.getCount() > 0));
    }

    /** Waits for the row's upload to end and checks the stored file came back as its thumbnail. */
    private void assertUploadedAndShown(ImageUploadView row) throws Exception {
        ViewFlipper state = row.findViewById(R.id.buttonState);
        ImageView thumb = row.findViewById(R.id.imageHolder);
        // Kept before the upload so the wait below compares by identity; waiting for any non-null
        // drawable would pass at once, since the placeholder is already a bitmap.
        Drawable placeholder = thumb.getDrawable(); // a bitmap too
        assertTrue(host.await(() -> state.getDisplayedChild() == 0 && thumb.getDrawable() != placeholder));
        // The last path segment of the returned URL is the stored file's name, used to look the
        // file up on the fake server.
        String file = Uri.parse(row.serverPathUpdate).getLastPathSegment();
        assertTrue(row.serverPathUpdate.startsWith("http://static.media-host.example/upload-"));
        assertNotNull(host.server.file(file));
        // A count of exactly one rules out a repeated request for the same file.
        assertEquals(1, host.server.hits(file));
        // no file descriptor is left open on the photo written for the upload
        assertFalse(Files.list(Paths.get("/proc/self/fd")).anyMatch(fd -> {
            try {
                return Files.readSymbolicLink(fd).toString().contains(".jpg");
            } catch (IOException closed) {
                return false;
            }
        }));
    }

    @Test
    public void galleryAndCameraPhotosUploadAndShowTheirThumbnails() throws Exception {
        ImageUploadView profile = reg.findViewById(R.id.driver_photo_profile);
        host.pickPhoto(reg, R.id.driver_photo_profile, host.photo("gallery.jpg"));
        // Child 1 of the flipper is the busy state, shown right after the pick and before the
        // upload ends.
        assertEquals(1, ((ViewFlipper) profile.findViewById(R.id.buttonState)).getDisplayedChild());
        assertUploadedAndShown(profile);
        // After a successful upload the button's label switches to the change wording, filled in
        // with the row's name.
        assertEquals(reg.getString(R.string.PHOTO_CHANGE_X, reg.getString(R.string.PROFILE)),
                ((Button) profile.findViewById(R.id.upload_photo)).getText().toString());

        ImageUploadView id = reg.findViewById(R.id.driver_photo_id);
        id.findViewById(R.id.upload_photo2).performClick();
        // The row's second button must start the camera with an output Uri; the test then acts as
        // the camera app by writing into that Uri and returning RESULT_OK.
        Intent camera = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes its photo where it was asked to
        try (OutputStream out = host.app.getContentResolver().openOutputStream(output)) {
            Files.copy(host.photo("shot.jpg").toPath(), out);
        }
        // The result carries no data intent, so the row has to read the photo from the output Uri
        // it handed to the camera.
        shadowOf(reg).receiveResult(camera, Activity.RESULT_OK, null);
        assertUploadedAndShown(id);
    }

    @Test
    public void failedUploadShowsTheErrorAndReturnsToIdle() throws Exception {
        ImageUploadView profile = reg.findViewById(R.id.driver_photo_profile);
        host.serverDown();
        host.pickPhoto(reg, R.id.driver_photo_profile, host.photo("gallery.jpg"));
        // Waits for any toast first, since the failure is reported later, then checks it carries
        // the upload error text.
        assertTrue(host.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(reg.getString(R.string.PHOTO_ERROR_UPLOAD), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewFlipper) profile.findViewById(R.id.buttonState)).getDisplayedChild());
        // A failed upload leaves no server path, so the form has nothing to submit for this row.
        assertNull(profile.serverPathUpdate);
        assertFalse(profile.pendingUpload); // no upload runs, so the form doesn't wait for one
    }
}
