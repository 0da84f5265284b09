package com.raldanex.driver.activities;

import static com.raldanex.driver.activities.Drawer.row;
import static com.raldanex.driver.activities.Drawer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DriverRadarTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().allowAll();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
    }

    @SuppressWarnings("unchecked")
    static ItemizedIconOverlay<OverlayItem> taxis(Activity radar) {
        for (Overlay o : ((MapView) radar.findViewById(R.id.mapDriver)).getOverlays())
            if (o instanceof ItemizedIconOverlay) return (ItemizedIconOverlay<OverlayItem>) o;
        throw new AssertionError("no taxi layer");
    }

    /** A finger tapping the map at the taxi's point. */
    void tap(Activity radar, OverlayItem taxi) {
        MapView map = radar.findViewById(R.id.mapDriver);
        Point p = map.getProjection().toPixels(taxi.getPoint(), null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
        host.idle(500);
    }

    private Activity openRadar() throws Exception {
        host.server.setProfile(AppHost.EMAIL, "controlor", 1);
        DriverActivity driver = host.startDriverScreen();
        return Drawer.open(host, driver, R.id.radar);
    }

    @Test
    public void radarShowsNearTaxisRefreshedSearchesAndOpensADriversOrdersAndObservations() throws Exception {
        Activity radar = openRadar();
        MapView map = radar.findViewById(R.id.mapDriver);
        assertEquals(AppHost.LAT, map.getMapCenter().getLatitude(), 1e-3);
        assertTrue(host.await(() -> taxis(radar).size() == 1));
        OverlayItem maria = taxis(radar).getItem(0);
        assertEquals("Maria Ionescu", maria.getTitle());
        int hits = host.server.hits("client-radar.php");
        host.idle(5000);
        assertTrue(host.await(() -> host.server.hits("client-radar.php") > hits && taxis(radar).size() == 1));

        ((EditText) radar.findViewById(R.id.indicative)).setText(" 102 ");
        radar.findViewById(R.id.search).performClick();
        assertTrue(host.await(() -> Math.abs(map.getMapCenter().getLatitude() - 44.4412) < 1e-3));
        assertEquals(26.0960, map.getMapCenter().getLongitude(), 1e-3);

        tap(radar, taxis(radar).getItem(0));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Maria Ionescu", shadowOf(info).getTitle().toString());
        shadowOf(info).clickOnItem(0);
        Activity orders = host.follow();
        ListView list = orders.findViewById(R.id.listview);
        assertTrue(host.await(() -> list.getCount() == 1));
        assertEquals("Piata Romana", text(row(host, list, 0), R.id.orderAddress));
        assertEquals("Stare: finished", text(row(host, list, 0), R.id.status));
        assertEquals(android.view.View.GONE, row(host, list, 0).findViewById(R.id.order_observations).getVisibility());

        tap(radar, taxis(radar).getItem(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity observations = host.follow();
        assertEquals("102", observations.getIntent().getStringExtra("indicative"));
        ListView obs = observations.findViewById(R.id.listview);
        assertTrue(host.await(() -> obs.getCount() == 1));
        assertEquals("Ocupa statia de la Gara de Nord.", text(row(host, obs, 0), R.id.observations));
        assertTrue(AppHost.shown(observations, R.id.fab));
    }

    @Test
    public void radarIsOnlyInTheDrawerOfAControlor() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        driver.findViewById(R.id.hamburgerIconDriver).performClick();
        android.support.design.widget.NavigationView nav = driver.findViewById(R.id.navigationView);
        assertNull(Drawer.find(nav, "Radar"));
        assertFalse(nav.getMenu().findItem(R.id.radar).isVisible());
    }
}
