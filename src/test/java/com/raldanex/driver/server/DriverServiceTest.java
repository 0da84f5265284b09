/*
 * Starts the driver screen against the stub dispatch server and follows the socket service through
 * its life: the init message, account states pushed by the server, forced logout and dropped
 * connections. Answers arrive from the socket's thread, so tests act on the server stub and then
 * poll the status bar, the alert dialog or the captured log until the expected state shows. The
 * reconnect test relies on the exit and loseAndRegain helpers.
 */
package com.raldanex.driver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.activities.LoginActivity;
import com.raldanex.driver.stub.DispatchServer;
import com.raldanex.driver.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The driver screen's link to the dispatch server: init, account states, losing the server. */
public class DriverServiceTest extends HostTest {
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        server = host.server;
        AccountStatus.isBanned = false; // a fresh process: the ban test's state stays in the JVM
    }

    /**
     * The top status bar's text, where each account or connection state shows.
     */
    private static String status(DriverActivity a) {
        return ((TextView) a.findViewById(R.id.upperToastDriver)).getText().toString();
    }

    /**
     * Counts log lines whose message equals msg exactly, which tells how often the service or
     * socket was started.
     */
    private static long logged(String msg) {
        return ShadowLog.getLogs().stream().filter(l -> msg.equals(l.msg)).count();
    }

    /**
     * Polls until the newest alert dialog is showing with exactly this message; an older dialog
     * that was dismissed no longer matches.
     */
    private boolean alertSays(String text) throws InterruptedException {
        return host.await(() -> {
            Dialog d = ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && text.equals(shadowOf((AlertDialog) d).getMessage().toString());
        });
    }

    @Test
    public void serviceConnectsAndSendsInit() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        assertTrue(DriverService.isRunning());
        assertTrue(server.isConnected(AppHost.EMAIL));
        // The message read with lastReceived(0) carries its fields under data.
        JSONObject init = server.lastReceived(0).getJSONObject("data");
        assertEquals(SessionManager.getToken(), init.getString("token"));
        assertEquals("Ion Popescu", init.getString("name"));
        assertTrue(init.has("udid"));
        assertTrue(init.getInt("versionCode") > 0);
        assertFalse(init.getString("versionName").isEmpty());
        assertFalse(AppHost.shown(driver, R.id.conectivityAllert));
        assertEquals(driver.getString(R.string.D_WAITING_ORDERS), status(driver));
        // started once: the screen's bind creates no second start
        assertEquals(1, logged("startServer"));
    }

    /** After half a minute with nothing from the server, the next message still reaches it before the socket is renewed. */
    @Test
    public void aMessageAfterAQuietHalfMinuteIsSent() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        Thread.sleep(31_000); // the input: the socket counts its quiet time on the wall clock
        // Clearing the record first means sent(14) can only find the buzz sent after the quiet
        // time.
        server.clearReceived();
        driver.sendDriverBuzz(7);
        assertNotNull(host.sent(14));
    }

    /** A new account, as the register screen opens the driver's screen: pending, then activated, then not again. */
    @Test
    public void inactiveAccountWaitsForActivation() throws Exception {
        server.deactivate(AppHost.EMAIL);
        SessionManager.saveSession(AppHost.EMAIL, server.tokenFor(AppHost.EMAIL), host.app);
        host.fix(AppHost.LAT, AppHost.LNG);
        Location here = new Location("gps");
        here.setLatitude(AppHost.LAT);
        here.setLongitude(AppHost.LNG);
        boolean[] loaded = new boolean[2];
        // The city request is made only from the profile's answer, and loaded[0] turns true when
        // the city answers ok. The array lets the lambda set it.
        ServerData.getInstance().getDriverProfile((r, ok) -> ServerData.getInstance().getCurrentCity(here, (r2, ok2) -> loaded[0] = ok2));
        assertTrue(host.await(() -> loaded[0]));
        DriverActivity driver = host.launch(DriverActivity.class, new Intent(host.app, DriverActivity.class));
        assertTrue(host.await(() -> status(driver).equals(driver.getString(R.string.D_PENDING_ACTIV))));

        server.activate(AppHost.EMAIL);
        assertTrue(alertSays(driver.getString(R.string.dlg_account_activated)));
        assertTrue(host.await(() -> status(driver).equals(driver.getString(R.string.D_WAITING_ORDERS))));

        // Dismissing the activation alert makes the next alertSays match come from a new dialog.
        ShadowAlertDialog.getLatestDialog().dismiss();
        server.deactivate(AppHost.EMAIL);
        // Dropping the connections makes the screen reconnect, and the server's answer then
        // reports the account as not activated.
        server.dropConnections();
        assertTrue(alertSays(driver.getString(R.string.USER_NOT_ACTIVATED)));
        assertTrue(host.await(() -> status(driver).equals(driver.getString(R.string.D_PENDING_ACTIV))));
    }

    @Test
    public void banShowsTimeLeft() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        host.fix(AppHost.LAT, AppHost.LNG);
        // The ban ends 3725 s from now, that is 1 h 2 min 5 s. The bar therefore shows hours 1 and
        // minutes 2 while the seconds tick down.
        server.ban(AppHost.EMAIL, System.currentTimeMillis() / 1000 + 3725);
        String banned = driver.getString(R.string.USER_BANNED);
        assertTrue(host.await(() -> status(driver).startsWith(banned + " --- 1:2:")));
        Dialog d = ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf((AlertDialog) d).getMessage().toString().startsWith(banned));

        // lifted: the next position update's ok answer turns the bar back
        server.ban(AppHost.EMAIL, 0);
        assertTrue(host.await(() -> status(driver).equals(driver.getString(R.string.D_WAITING_ORDERS))));
    }

    @Test
    public void forcedLogoutOpensLogin() throws Exception {
        host.startDriverScreen();
        host.fix(AppHost.LAT, AppHost.LNG);
        server.forceLogout(AppHost.EMAIL);
        assertTrue(alertSays(host.app.getString(R.string.dlg_force_logout_msg)));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work, so the login start, the session clear and the service stop
        // are done before the checks.
        host.idle(0);
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SessionManager.isLoggedIn());
        assertFalse(DriverService.isRunning());
    }

    /**
     * The device's network goes and comes back: the alert follows it. The link drops: the bar and the connecting text, then
     * the socket comes back by itself; also after exit and reopen, and not after an exit while it waits to retry.
     */
    @Test
    public void reconnectsAfterLosingTheServer() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network and a broadcast of the change, the alert shows. Restoring the
        // saved info and broadcasting again hides it.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.idle(0);
        assertTrue(AppHost.shown(driver, R.id.conectivityAllert));
        shadowOf(cm).setActiveNetworkInfo(network);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        host.idle(0);
        assertFalse(AppHost.shown(driver, R.id.conectivityAllert));

        loseAndRegain(driver);
        exit(driver);
        // Exiting the screen closes the socket, which the server sees as a disconnect.
        assertTrue(host.await(() -> !server.isConnected(AppHost.EMAIL)));

        DriverActivity again = host.startDriverScreen();
        loseAndRegain(again);

        server.dropConnections();
        // Once the bar says connecting, the service is waiting to retry; exiting now must cancel
        // that retry.
        assertTrue(host.await(() -> status(again).equals(again.getString(R.string.D_SERVER_CONNECTING))));
        exit(again);
        long starts = logged("start webSocket");
        // Five idle seconds give any pending retry time to fire. An unchanged count of socket
        // starts shows none did.
        host.idle(5000);
        assertEquals(starts, logged("start webSocket"));
    }

    private void exit(DriverActivity driver) {
        // Back opens a confirm dialog. Its positive button exits, and the short idle lets the
        // finish go through.
        driver.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertTrue(driver.isFinishing());
    }

    private void loseAndRegain(DriverActivity driver) throws Exception {
        server.dropConnections();
        // the alert (106) and the bar's refresh (103) come as two messages from the socket's thread
        assertTrue(host.await(() -> AppHost.shown(driver, R.id.conectivityAllert)
                && status(driver).equals(driver.getString(R.string.D_SERVER_CONNECTING))));
        assertTrue(host.await(() -> !AppHost.shown(driver, R.id.conectivityAllert)
                && status(driver).equals(driver.getString(R.string.D_WAITING_ORDERS))));
        // This is checked after the screen shows recovery, so the server side has the new socket
        // too.
        assertTrue(server.isConnected(AppHost.EMAIL));
    }
}
