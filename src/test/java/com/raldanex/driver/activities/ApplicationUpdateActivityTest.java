/*
 * Tests the update path of the driver app. With the stub server holding a newer apk, opening the
 * driver screen, and later the update screen's button, each end with the package installer started
 * on a content URI of the app's provider whose bytes equal the served apk. With no newer version
 * the update screen reports no update, and with the server shut down it reports a server error; in
 * both cases it hides the button and starts nothing.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import java.io.InputStream;

import org.junit.Test;

public class ApplicationUpdateActivityTest extends Drawer {
    /**
     * A one-slot array lets the await lambda store the intent it polled, since a local variable
     * cannot be assigned from inside a lambda.
     */
    private final Intent[] installer = new Intent[1];

    /** Waits for the next activity the app asks for, which must be the package installer with the server's apk. */
    private void assertInstallerOpened() throws Exception {
        // getNextStartedActivity also removes the intent it returns, so each call of this check
        // waits for a start that has not been seen yet.
        assertTrue(host.await(() -> (installer[0] = shadowOf(host.app).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals("com.raldanex.driver.provider", installer[0].getData().getAuthority());
        assertTrue(installer[0].getData().getPath().startsWith("/files/")); // the app's own files, out of other apps' reach
        // Reading through the app's own content resolver shows the provider serves the downloaded
        // file, and that it matches the server's apk byte for byte.
        try (InputStream in = host.app.getContentResolver().openInputStream(installer[0].getData())) {
            assertArrayEquals(host.server.file("driver.apk"), in.readAllBytes());
        }
    }

    @Test
    public void aNewerApkIsDownloadedAndTheInstallerOpened() throws Exception {
        host.server.holdApk(2);
        DriverActivity driver = host.startDriverScreen();
        // the check when the driver screen opens while available
        assertInstallerOpened();

        Activity update = open(host, driver, R.id.app_update);
        assertEquals("Versiunea instalata: 1.0 (1)", text(update, R.id.appVersion));
        assertTrue(host.await(() -> AppHost.shown(update, R.id.updateButton)));
        assertEquals(update.getString(R.string.APPUP_AVAILABLE), text(update, R.id.updateStatus));
        update.findViewById(R.id.updateButton).performClick();
        // The button is checked disabled right after the tap and enabled again once the installer
        // has opened.
        assertFalse(update.findViewById(R.id.updateButton).isEnabled());
        assertInstallerOpened();
        assertTrue(update.findViewById(R.id.updateButton).isEnabled());
    }

    @Test
    public void noNewerVersionOrNoServerOffersNothing() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        Activity update = open(host, driver, R.id.app_update);
        // The progress bar going away marks the server's answer as handled, so the status text can
        // be checked.
        assertTrue(host.await(() -> !AppHost.shown(update, R.id.updateProgress)));
        assertEquals(update.getString(R.string.APPUP_NO_UPDATE), text(update, R.id.updateStatus));
        assertFalse(AppHost.shown(update, R.id.updateButton));
        // Nothing was started, so no installer was opened.
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // With the server down, a fresh update screen must show the server error instead of the
        // no-update message.
        host.server.shutdown();
        update.onBackPressed();
        Activity again = open(host, driver, R.id.app_update);
        assertTrue(host.await(() -> !AppHost.shown(again, R.id.updateProgress)));
        assertEquals(again.getString(R.string.SERVER_ERR), text(again, R.id.updateStatus));
        assertFalse(AppHost.shown(again, R.id.updateButton));
    }
}
