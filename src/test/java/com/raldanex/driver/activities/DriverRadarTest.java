/*
 * Tests the radar screen: near taxis on an osmdroid map, periodic refresh, search by indicative,
 * and the dialog opened by tapping a taxi, which leads to that driver's orders or observations.
 * openRadar, centre, taxis and tap come from Drawer. The second test checks that the default
 * driver's drawer has no radar item, so radar is only for a controlor account.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import java.util.TimeZone;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class DriverRadarTest extends Drawer {
    @Test
    public void radarShowsNearTaxisRefreshedSearchesAndOpensADriversOrdersAndObservations() throws Exception {
        // Fixes the zone so the order date shown later is the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bucharest"));
        Activity radar = openRadar();
        MapView map = radar.findViewById(R.id.mapDriver);
        // Waits for the map to centre on the near position; latitude is compared within 1e-4 and
        // longitude below within 3e-4.
        host.await(() -> Math.abs(centre(map) - NEAR_LAT) < 1e-4);
        assertEquals(NEAR_LNG, map.getMapCenter().getLongitude(), 3e-4);
        assertTrue(host.await(() -> taxis(radar).size() == 1));
        OverlayItem maria = taxis(radar).getItem(0);
        assertEquals("Maria Ionescu", maria.getTitle());
        int hits = host.server.hits("client-radar.php");
        // After five seconds of idle time the radar must have asked the server again and still
        // show one taxi.
        host.idle(5000);
        assertTrue(host.await(() -> host.server.hits("client-radar.php") > hits && taxis(radar).size() == 1));

        ((EditText) radar.findViewById(R.id.indicative)).setText(" 102 ");
        radar.findViewById(R.id.search).performClick();
        // Searching re-centres the map on that driver's position.
        assertTrue(host.await(() -> Math.abs(centre(map) - 44.4412) < 1e-4));
        assertEquals(26.0960, map.getMapCenter().getLongitude(), 3e-4);

        tap(radar, taxis(radar).getItem(0));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Maria Ionescu", shadowOf(info).getTitle().toString());
        // Item 0 of the taxi's dialog opens the driver's orders; item 1, used below, opens the
        // driver's observations.
        shadowOf(info).clickOnItem(0);
        Activity orders = host.follow();
        ListView list = orders.findViewById(R.id.listview);
        assertTrue(host.await(() -> list.getCount() == 1));
        assertEquals("Piata Romana", text(row(list, 0), R.id.orderAddress));
        assertEquals("13 May 2024 21:00", text(row(list, 0), R.id.orderDate));
        assertEquals("Stare: finished", text(row(list, 0), R.id.status));
        assertEquals(android.view.View.GONE, row(list, 0).findViewById(R.id.order_observations).getVisibility());

        // The taxi is tapped again because the first dialog's choice moved to the orders screen.
        tap(radar, taxis(radar).getItem(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity observations = host.follow();
        assertEquals("102", observations.getIntent().getStringExtra("indicative"));
        ListView obs = observations.findViewById(R.id.listview);
        assertTrue(host.await(() -> obs.getCount() == 1));
        assertEquals("Observatii: Ocupa statia de la Gara de Nord.", text(row(obs, 0), R.id.observations));
        // The observations screen shows its floating action button.
        assertTrue(AppHost.shown(observations, R.id.fab));
    }

    @Test
    public void radarIsOnlyInTheDrawerOfAControlor() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        driver.findViewById(R.id.hamburgerIconDriver).performClick();
        android.support.design.widget.NavigationView nav = driver.findViewById(R.id.navigationView);
        // Looks for a drawer entry titled Radar; the menu item also exists but is hidden.
        assertNull(find(nav, "Radar"));
        assertFalse(nav.getMenu().findItem(R.id.radar).isVisible());
    }
}
