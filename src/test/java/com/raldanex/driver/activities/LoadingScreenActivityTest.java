/*
 * Tests the splash screen that starts the app under Robolectric, each test with its own AppHost
 * that is shut down afterwards. Depending on stored session, permissions, overlay permission and
 * GPS state, the splash moves on to the login screen, to the driver screen, or finishes. The tests
 * cover the start delay, asking for and refusing permissions, a saved session opened from a push,
 * GPS switched off, and a failed profile load that offers a retry. dialogSaying checks the latest
 * alert and hands it back so a test can press its buttons.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LoadingScreenActivityTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
    }

    private LoadingScreenActivity launch(Intent intent) {
        return host.launch(LoadingScreenActivity.class, intent);
    }


    /**
     * Fails unless the latest alert is showing with exactly the given message.
     */
    private static AlertDialog dialogSaying(Activity a, int message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        assertEquals(a.getString(message), shadowOf(d).getMessage().toString());
        return d;
    }

    @Test
    public void withoutSessionTheLoginScreenFollowsAfterTheDelay() throws Exception {
        host.allowAll();
        LoadingScreenActivity splash = launch(new Intent(Intent.ACTION_MAIN));
        // After 1000 ms nothing has started yet; by 1600 ms the login screen has, so the delay
        // lies between them.
        host.idle(1000);
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        host.idle(600);
        assertTrue(splash.isFinishing());
        assertEquals(LoginActivity.class, host.follow().getClass());
    }

    @Test
    public void permissionsAreAskedAndRefusalCloses() throws Exception {
        // With the overlay not allowed, the splash first shows the permissions dialog.
        ShadowSettings.setCanDrawOverlays(false);
        LoadingScreenActivity splash = launch(new Intent(Intent.ACTION_MAIN));
        // The positive button opens the overlay-permission settings and requests the runtime
        // permissions.
        dialogSaying(splash, R.string.dlg_permissions_msg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(0);
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) started.add(i.getAction());
        assertTrue(started.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS"), Arrays.asList(asked.requestedPermissions));
        // Four denied results under request code 1 make the splash finish.
        int[] denied = new int[4];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(1, asked.requestedPermissions, denied);
        assertTrue(splash.isFinishing());

        // granted (and the overlay allowed): the start goes on to the login screen
        LoadingScreenActivity again = launch(new Intent(Intent.ACTION_MAIN));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.allowAll();
        // A new int[4] holds zeros, which is PERMISSION_GRANTED for all four.
        again.onRequestPermissionsResult(1, asked.requestedPermissions, new int[4]);
        host.idle(1600);
        assertTrue(again.isFinishing());
        Intent login = shadowOf(host.app).getNextStartedActivity();
        while (login.getComponent() == null) login = shadowOf(host.app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // granted while the overlay is still to be allowed: its screen's result decides
        ShadowSettings.setCanDrawOverlays(false);
        LoadingScreenActivity third = launch(new Intent(Intent.ACTION_MAIN));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent overlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + host.app.getPackageName()));
        third.onRequestPermissionsResult(1, asked.requestedPermissions, new int[4]);
        // All permissions granted but the overlay still missing: the splash waits for the settings
        // screen.
        assertFalse(third.isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        // The overlay is now allowed, so even a cancelled result lets the start continue to login.
        shadowOf(third).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        host.idle(1600);
        assertTrue(third.isFinishing());
        assertEquals(LoginActivity.class, host.follow().getClass());
    }

    @Test
    public void savedSessionFromPushOpensDriverScreenWithTheAlert() throws Exception {
        host.allowAll();
        SessionManager.saveSession(AppHost.EMAIL, host.server.tokenFor(AppHost.EMAIL), host.app);
        // the push tapped in a fresh process reaches Parse's receiver before any screen
        host.app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(host.app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Tarife noi de luni\"}"));
        host.idle(0);
        LoadingScreenActivity splash = launch(new Intent(Intent.ACTION_MAIN)
                .putExtra("com.parse.Data", "{\"alert\":\"Tarife noi de luni\"}"));
        Activity driver = host.next();
        assertEquals(DriverActivity.class, driver.getClass());
        // The alert text travels to the driver screen as the pushData extra and is shown there in
        // a dialog.
        assertEquals("Tarife noi de luni", driver.getIntent().getStringExtra("pushData"));
        assertTrue(splash.isFinishing());
        AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tarife noi de luni", shadowOf(push).getMessage().toString());
    }

    @Test
    public void gpsOffAsksForTheLocationSettings() throws Exception {
        host.allowAll();
        shadowOf(host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SessionManager.saveSession(AppHost.EMAIL, host.server.tokenFor(AppHost.EMAIL), host.app);
        LoadingScreenActivity splash = launch(new Intent(Intent.ACTION_MAIN));
        host.idle(1600);
        // The negative button on the GPS dialog finishes the splash.
        dialogSaying(splash, R.string.dlg_gps_msg).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(0);
        assertTrue(splash.isFinishing());

        LoadingScreenActivity again = launch(new Intent(Intent.ACTION_MAIN));
        host.idle(1600);
        dialogSaying(again, R.string.dlg_gps_msg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(0);
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS on before the settings screen returns OK lets the start continue to the
        // driver screen.
        shadowOf(again).receiveResult(settings, Activity.RESULT_OK, null);
        host.idle(1600);
        assertEquals(DriverActivity.class, host.next().getClass());
    }

    private AlertDialog retryOn(Activity splash) throws Exception {
        ShadowAlertDialog.reset();
        // Keeps supplying a fix until some alert appears, then requires it to be the retry dialog.
        host.await(() -> {
            host.fix(AppHost.LAT, AppHost.LNG);
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        return dialogSaying(splash, R.string.dlg_retry_msg);
    }

    @Test
    public void failedProfileOffersRetry() throws Exception {
        host.allowAll();
        // A token the server does not accept makes the profile load fail, which brings up the
        // retry dialog.
        SessionManager.saveSession(AppHost.EMAIL, "expired-token", host.app);
        LoadingScreenActivity splash = launch(new Intent(Intent.ACTION_MAIN));
        retryOn(splash).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(0);
        assertTrue(splash.isFinishing());

        LoadingScreenActivity again = launch(new Intent(Intent.ACTION_MAIN));
        AlertDialog retry = retryOn(again);
        // The chain stops at the failed profile, so the city details are never requested.
        assertEquals(0, host.server.hits("city-details-get.php"));
        // retry, now with a valid session: the whole chain runs again
        SessionManager.saveSession(AppHost.EMAIL, host.server.tokenFor(AppHost.EMAIL), host.app);
        // After a valid session is saved, Retry runs the chain from the start, this time reaching
        // the city details and the driver screen.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(DriverActivity.class, host.next().getClass());
        assertTrue(host.server.hits("city-details-get.php") > 0);
    }
}
