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
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
    private static final double NEAR_LAT = 44.4405, NEAR_LNG = 26.0970;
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
        ItemizedIconOverlay<OverlayItem> layer = null; // the taxis' layer is the last one added
        for (Overlay o : ((MapView) radar.findViewById(R.id.mapDriver)).getOverlays())
            if (o instanceof ItemizedIconOverlay) layer = (ItemizedIconOverlay<OverlayItem>) o;
        return layer;
    }

    /** A frame of the map drawn, as the screen would (Robolectric draws none): its scroll animation advances, its pins get their bounds. Returns the centre's latitude. */
    static double centre(MapView map) {
        map.computeScroll();
        map.draw(new Canvas(Bitmap.createBitmap(Math.max(1, map.getWidth()), Math.max(1, map.getHeight()), Bitmap.Config.ARGB_8888)));
        return map.getMapCenter().getLatitude();
    }

    /** A finger tapping the taxi's pin. */
    void tap(Activity radar, OverlayItem taxi) {
        MapView map = radar.findViewById(R.id.mapDriver);
        centre(map);
        Point p = map.getProjection().toPixels(taxi.getPoint(), null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
        host.idle(500);
    }

    private Activity openRadar() throws Exception {
        host.server.setProfile(AppHost.EMAIL, "controlor", 1);
        DriverActivity driver = host.startDriverScreen();
        host.fix(NEAR_LAT, NEAR_LNG); // the driver stands near Maria (102), so she is on the radar's screen
        host.idle(1000);
        return Drawer.open(host, driver, R.id.radar);
    }

    @Test
    public void radarShowsNearTaxisRefreshedSearchesAndOpensADriversOrdersAndObservations() throws Exception {
        Activity radar = openRadar();
        MapView map = radar.findViewById(R.id.mapDriver);
        host.await(() -> Math.abs(centre(map) - NEAR_LAT) < 1e-4);
        assertEquals(NEAR_LNG, map.getMapCenter().getLongitude(), 3e-4);
        assertTrue(host.await(() -> taxis(radar).size() == 1));
        OverlayItem maria = taxis(radar).getItem(0);
        assertEquals("Maria Ionescu", maria.getTitle());
        int hits = host.server.hits("client-radar.php");
        host.idle(5000);
        assertTrue(host.await(() -> host.server.hits("client-radar.php") > hits && taxis(radar).size() == 1));

        ((EditText) radar.findViewById(R.id.indicative)).setText(" 102 ");
        radar.findViewById(R.id.search).performClick();
        assertTrue(host.await(() -> Math.abs(centre(map) - 44.4412) < 1e-4));
        assertEquals(26.0960, map.getMapCenter().getLongitude(), 3e-4);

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
