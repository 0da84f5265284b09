/*
 * Tests the driver screen, one host per test, with the stub dispatch server held in server. It
 * covers the map and drawer header on opening, fixes moving the marker and reaching the server,
 * and the map buttons. It also covers the odometer across pickup and drop, availability gating
 * offers, back handling and the overlay window. fix feeds a GPS location to the app, and
 * acceptedOrder walks an offer through estimate and acceptance into an ongoing order. Messages to
 * the server are checked by type number through lastReceived, after clearReceived wherever an
 * older message of that type would mislead.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.R;
import com.raldanex.driver.server.DriverService;
import com.raldanex.driver.stub.DispatchServer;
import com.raldanex.driver.utils.InvertedTileSource;
import com.raldanex.driver.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The driver's screen: opening, position and map buttons, odometer, availability, back. */
public class DriverActivityTest extends HostTest {
    /**
     * JUnit 4 runs the superclass's startHost before this setUp, so host is already built when its
     * server is taken.
     */
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        server = host.server;
    }

    /**
     * Builds a GPS fix stamped with the current wall and elapsed-realtime clocks, hands it to the
     * shadow location manager, then idles 300 ms so the app has handled it before the caller
     * asserts.
     */
    private void fix(double lat, double lng, float accuracy, float bearing, boolean mock) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setBearing(bearing);
        l.setMock(mock);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(host.locationManager()).simulateLocation(l);
        host.idle(300);
    }

    /**
     * The message of the latest dialog while it shows, else null; the cast expects that dialog to
     * be an AlertDialog.
     */
    private static String dialogMessage() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    /** An offer near the driver, his estimate, and the client accepting it: the order in progress. */
    private int acceptedOrder(DriverActivity driver, double lat, double lng) throws Exception {
        // The offer is followed by an estimate of 5 for it, a type-4 message, then by the server
        // accepting it for the host's driver; the ongoing layout showing ends the wait.
        int id = server.placeOrder(501, lat, lng, "Calea Victoriei", "12");
        assertTrue(host.await(() -> driver.orderAdapter.isOrderInList(id)));
        driver.driverSendEstimatedTime(id, 5);
        assertTrue(host.await(() -> server.lastReceived(4) != null));
        server.acceptEstimate(id, AppHost.EMAIL);
        assertTrue(host.await(() -> driver.ongoingControler.isOnGoingLayoutShown()));
        return id;
    }

    @Test
    public void opensWithMapDrawerAndHeader() throws Exception {
        // A saved radius of 3 shows as 5 km; picking item 1 shows 2 km and saves 1, so the saved
        // value is a list position, not kilometres.
        SessionManager.setRadius(host.app, 3);
        DriverActivity driver = host.startDriverScreen();
        host.idle(300);
        fix(AppHost.LAT, AppHost.LNG, 5, 0, false);
        assertTrue(host.await(() -> driver.mapController.getDriverLocation() != null));

        DrawerLayout drawer = driver.findViewById(R.id.drawerLayout);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        driver.findViewById(R.id.hamburgerIconDriver).performClick();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        NavigationView nav = driver.findViewById(R.id.navigationView);
        View header = nav.getHeaderView(0);
        assertEquals("Ion Popescu", ((TextView) header.findViewById(R.id.driverUsername)).getText().toString());
        assertEquals(AppHost.EMAIL, ((TextView) header.findViewById(R.id.email)).getText().toString());
        ImageView photo = header.findViewById(R.id.profile_image);
        assertTrue(host.await(() -> photo.getDrawable().getIntrinsicWidth() == 8)); // the 8 px photo the server holds
        // With the default profile the radar row is hidden; Drawer's openRadar sets the controlor
        // profile before opening it.
        assertFalse(nav.getMenu().findItem(R.id.radar).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.ballance).isVisible());

        TextView radius = driver.findViewById(R.id.orderRadius);
        assertEquals("Raza:\n5 km", radius.getText().toString());
        radius.performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("Raza:\n2 km", radius.getText().toString());
        assertEquals(1, SessionManager.getRadius(host.app));
    }

    @Test
    public void positionMovesMarkerAndGoesToServer() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        host.idle(300);
        MapView map = driver.findViewById(R.id.mapDriver);
        ImageView gps = driver.findViewById(R.id.gpsLocation);
        fix(44.4400, 26.1100, 5, 0, false);
        assertEquals(44.4400, driver.mapController.getDriverLocation().getLatitude(), 1e-6);
        // Clearing first, then idling five seconds, makes sure the type-1 message checked carries
        // this fix and not an earlier one.
        server.clearReceived();
        host.idle(5000);
        assertTrue(host.await(() -> server.lastReceived(1) != null));
        assertEquals(44.4400, server.lastReceived(1).getJSONObject("data").getDouble("lat"), 1e-6);

        // Tapping the GPS button shows the disabled icon, yet the next fix still moves the marker;
        // a second tap brings the normal icon back.
        gps.performClick();
        assertEquals(R.drawable.location_icon_disabled, shadowOf(gps.getDrawable()).getCreatedFromResId());
        fix(44.4500, 26.1200, 5, 0, false);
        assertEquals(44.4500, driver.mapController.getDriverLocation().getLatitude(), 1e-6);
        gps.performClick();
        assertEquals(R.drawable.location_icon, shadowOf(gps.getDrawable()).getCreatedFromResId());

        // With rotation on, a bearing of 90 turns the map to -90 so the heading points up; with it
        // off, the next fix puts it back to 0.
        driver.findViewById(R.id.rotationSetting).performClick();
        fix(44.4501, 26.1200, 5, 90, false);
        assertEquals(-90, map.getMapOrientation(), 0.1);
        driver.findViewById(R.id.rotationSetting).performClick();
        fix(44.4502, 26.1200, 5, 90, false);
        assertEquals(0, map.getMapOrientation(), 0.1);

        // Day and night swap the tile source for the inverted one and back.
        driver.findViewById(R.id.daynight).performClick();
        assertTrue(map.getTileProvider().getTileSource() instanceof InvertedTileSource);
        driver.findViewById(R.id.daynight).performClick();
        assertFalse(map.getTileProvider().getTileSource() instanceof InvertedTileSource);

        // A fix flagged as mock raises the mock-location dialog, and no type-1 message follows in
        // the next five seconds.
        fix(44.4600, 26.1300, 5, 0, true);
        server.clearReceived();
        host.idle(5000);
        assertTrue(host.await(() -> driver.getString(R.string.dlg_mock_location_msg).equals(dialogMessage())));
        assertNull(server.lastReceived(1));
    }

    /** 10 m steps and more count, weak fixes as the best of three; the total survives recreating the screen, whose init restores the order (122). */
    @Test
    public void odometerCountsFromAcceptanceToPickupAndDrop() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        host.idle(300);
        fix(AppHost.LAT, AppHost.LNG, 5, 0, false);
        int id = acceptedOrder(driver, 44.4400, AppHost.LNG);
        // One degree of latitude is about 111.2 km, so the 0.0009 degree step here is about 100 m
        // and the following 0.00005 step about 5.5 m, under the 10 m threshold.
        fix(44.4355, AppHost.LNG, 5, 0, false);
        fix(44.4364, AppHost.LNG, 5, 0, false);
        fix(44.43645, AppHost.LNG, 5, 0, false);

        // The last controller in host.activities is the driver screen's; recreate tears it down
        // and builds a new instance, reached as again.
        @SuppressWarnings("unchecked")
        ActivityController<DriverActivity> c = (ActivityController<DriverActivity>) host.activities.get(host.activities.size() - 1);
        c.recreate();
        DriverActivity again = c.get();
        assertTrue(host.await(() -> again.ongoingControler.isOnGoingLayoutShown()));
        // The restored order leaves the driver unavailable.
        assertFalse(again.toggleAvailability.isAvailable());
        // the restored order knows its client's app, so the client's buttons stay enabled
        for (int button : new int[]{R.id.buzzButton, R.id.lateOneMinute, R.id.messageButton})
            assertTrue(again.findViewById(button).isEnabled());
        // The new instance's first fix repeats the last point, so the walk on from here starts at
        // 44.43645: 0.00085 degrees is about 94.5 m and then 0.0018 about 200 m.
        fix(44.43645, AppHost.LNG, 5, 0, false);
        fix(44.4373, AppHost.LNG, 5, 0, false);
        fix(44.4391, AppHost.LNG, 5, 0, false);
        again.findViewById(R.id.pickup).performClick();
        // Type 16 is awaited as the message sent on pickup, carrying the distance in kilometres.
        assertTrue(host.await(() -> server.lastReceived(16) != null));
        // 100 m, the 5 m step left out, the restart point after recreating, then 94.5 m and 200 m
        assertEquals(0.3945, server.lastReceived(16).getJSONObject("data").getDouble("distance"), 0.002);

        fix(44.4391, AppHost.LNG, 5, 0, false);
        // Three weak fixes with accuracies of 50, 30 and 40 m; the 30 m one at 44.4409 is 0.0018
        // degrees, or 200 m, from 44.4391.
        fix(44.4400, AppHost.LNG, 50, 0, false);
        fix(44.4409, AppHost.LNG, 30, 0, false);
        fix(44.4418, AppHost.LNG, 40, 0, false);
        again.findViewById(R.id.dropClient).performClick();
        assertTrue(host.await(() -> server.lastReceived(17) != null));
        JSONObject dropped = server.lastReceived(17).getJSONObject("data");
        assertEquals(id, dropped.getInt("id_order"));
        assertEquals(0.2, dropped.getDouble("distance"), 0.002); // the best of the three weak fixes
    }

    @Test
    public void availabilityGatesOffers() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        host.idle(300);
        fix(AppHost.LAT, AppHost.LNG, 5, 0, false);
        server.placeOrder(501, 44.4360, AppHost.LNG, "Calea Victoriei", "1");
        server.placeOrder(502, 44.4365, AppHost.LNG, "Strada Lipscani", "2");
        assertTrue(host.await(() -> driver.orderAdapter.getCount() == 2));
        ListView list = driver.findViewById(R.id.listView);
        // Estimates are sent for both offers through views built by the adapter; lastReceived(4)
        // gives the latest estimate, whose order is rejected later.
        for (int i = 0; i < 2; i++)
            driver.orderAdapter.getView(i, null, list).findViewById(R.id.orderEstimateButton1).performClick();
        assertTrue(host.await(() -> server.lastReceived(4) != null));
        int sent = server.lastReceived(4).getJSONObject("data").getInt("id_order");

        ToggleButton toggle = driver.findViewById(R.id.toggleAvailability);
        // Unavailable, a rejected estimate drops its order with no new estimate sent, and an order
        // placed afterwards never reaches the list.
        toggle.performClick();
        assertFalse(driver.toggleAvailability.isAvailable());
        server.clearReceived();
        server.rejectEstimate(sent, AppHost.EMAIL);
        assertTrue(host.await(() -> !driver.orderAdapter.isOrderInList(sent)));
        host.idle(500);
        assertNull(server.lastReceived(4));
        int third = server.placeOrder(501, 44.4360, AppHost.LNG, "Piata Romana", "3");
        host.idle(1000);
        assertFalse(driver.orderAdapter.isOrderInList(third));

        // Available again, an accepted order then unchecks the toggle and makes it unclickable
        // while the order runs.
        toggle.performClick();
        assertTrue(driver.toggleAvailability.isAvailable());
        acceptedOrder(driver, 44.4370, AppHost.LNG);
        assertFalse(toggle.isChecked());
        assertFalse(toggle.isClickable());
    }

    @Test
    public void backClosesWrapperDrawerThenAsksToExit() throws Exception {
        // In advanced mode the fix is followed by a dialog; its positive button leads to another
        // whose estimate button puts the driver in the server's fast-list queue 2.
        SessionManager.setAdvancedMode(host.app, 1);
        DriverActivity driver = host.startDriverScreen();
        host.idle(300);
        fix(44.4469, 26.0753, 5, 0, false);
        assertTrue(host.await(() -> ShadowAlertDialog.getLatestDialog() != null));

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
        View times = ShadowAlertDialog.getLatestDialog().findViewById(R.id.orderEstimateButton1);
        times.performClick();
        assertTrue(host.await(() -> server.fastListQueue(2).contains(AppHost.EMAIL)));

        int id = server.placeOrder(501, 44.4470, 26.0760, "Gara de Nord", "1");
        assertTrue(host.await(() -> driver.orderAdapter.isOrderInList(id)));
        ListView list = driver.findViewById(R.id.listView);
        host.idle(100);
        // Clicking the first offer row shows the wrapper controller, and the first back hides it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        View wrapper = driver.findViewById(R.id.wrapperController);
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        driver.onBackPressed();
        assertEquals(View.GONE, wrapper.getVisibility());

        // Back then closes the open drawer, and only a third back asks to exit; confirming
        // finishes the screen, stops DriverService and, in time, takes the driver out of queue 2.
        driver.findViewById(R.id.hamburgerIconDriver).performClick();
        DrawerLayout drawer = driver.findViewById(R.id.drawerLayout);
        driver.onBackPressed();
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        driver.onBackPressed();
        assertEquals(driver.getString(R.string.dlg_exit_msg), dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertTrue(driver.isFinishing());
        assertFalse(DriverService.isRunning());
        assertTrue(host.await(() -> !server.fastListQueue(2).contains(AppHost.EMAIL)));
    }

    @Test
    public void closingTheScreenTakesItsOverlayDown() throws Exception {
        // With the overlay on, a ListView appears among the window manager's views, and destroying
        // the screen must take it away.
        SessionManager.setOverlayEnabled(host.app, true);
        DriverActivity driver = host.startDriverScreen();
        ShadowWindowManagerImpl wm = Shadow.extract(driver.getBaseContext().getSystemService(Context.WINDOW_SERVICE));
        assertTrue(wm.getViews().stream().anyMatch(v -> v instanceof ListView));
        // The last controller is the driver screen's; pause, stop and destroy walk it through an
        // ordinary teardown.
        host.activities.get(host.activities.size() - 1).pause().stop().destroy();
        assertFalse(wm.getViews().stream().anyMatch(v -> v instanceof ListView));
    }

    @Test
    public void backDoesNothingDuringAnOrder() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        host.idle(300);
        fix(AppHost.LAT, AppHost.LNG, 5, 0, false);
        acceptedOrder(driver, 44.4370, AppHost.LNG);
        // Resetting clears the dialogs left by the order flow, so a null latest dialog shows back
        // raised none.
        ShadowAlertDialog.reset();
        driver.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertFalse(driver.isFinishing());
    }
}
