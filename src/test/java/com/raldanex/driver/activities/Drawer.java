package com.raldanex.driver.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.shadows.ShadowActivity;

/** Base of the drawer screens' tests: a user opening the drawer and tapping a row, coming back from a screen. */
public abstract class Drawer extends HostTest {
    /** Taps the hamburger, then the drawer's row titled as the menu item. */
    static void tap(DriverActivity driver, int itemId) {
        driver.findViewById(R.id.hamburgerIconDriver).performClick();
        NavigationView nav = driver.findViewById(R.id.navigationView);
        // Fails here if the drawer stayed closed, rather than on a missing row.
        if (!nav.isShown()) throw new AssertionError("the drawer did not open");
        CharSequence title = nav.getMenu().findItem(itemId).getTitle();
        // Picked by its shown title, as a user would pick it, not by menu id.
        View row = find((ViewGroup) nav, title.toString());
        if (row == null) throw new AssertionError("no drawer row " + title);
        row.performClick();
    }

    static View find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
            // Depth-first search. Adapter views are not searched, so no list row is matched.
            if (v instanceof ViewGroup && !(v instanceof android.widget.AdapterView)) {
                View found = find((ViewGroup) v, text);
                if (found != null) return found;
            }
        }
        // Null when no TextView in the tree holds exactly this text.
        return null;
    }

    /** Taps the row and opens the screen it asked for. */
    static Activity open(AppHost host, DriverActivity driver, int itemId) throws Exception {
        tap(driver, itemId);
        Activity screen = host.follow();
        if (screen == null) throw new AssertionError("the drawer row opened nothing");
        return screen;
    }

    /** The list's row at this position as laid out on screen. */
    View row(ListView list, int position) {
        // Lets the list lay out its rows before the visible range is read.
        host.idle(100);
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position); // scrolled to, as a user would
            host.idle(100);
        }
        // Children are only the visible rows: position 7, with 5 the first visible, is child 2.
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        if (v == null) throw new AssertionError("row " + position + " not shown of " + list.getCount());
        return v;
    }

    static String text(Activity parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The message of the alert the screen shows now (not a progress dialog), or null. */
    static String alert() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is an AlertDialog too, so it has to be ruled out here.
        if (d == null || !d.isShowing() || d instanceof android.app.ProgressDialog) return null;
        CharSequence m = shadowOf(d).getMessage();
        // An alert without a message gives "", which keeps it apart from no alert (null).
        return m == null ? "" : m.toString();
    }

    /** Hands the finished screen's result back to the driver's screen, as the system would. */
    static void back(DriverActivity driver, Activity screen) {
        // Only a finishing screen has a final result to hand back.
        if (!screen.isFinishing()) throw new AssertionError(screen.getClass().getSimpleName() + " did not close");
        ShadowActivity s = shadowOf(screen);
        // The screen's starting intent tells the driver's screen which request this result
        // answers.
        shadowOf(driver).receiveResult(screen.getIntent(), s.getResultCode(), s.getResultIntent());
    }

    // ---- the radar's map ----

    static final double NEAR_LAT = 44.4405, NEAR_LNG = 26.0970;
    @SuppressWarnings("unchecked")
    static ItemizedIconOverlay<OverlayItem> taxis(Activity radar) {
        ItemizedIconOverlay<OverlayItem> layer = null; // the taxis' layer is the last one added
        for (Overlay o : ((MapView) radar.findViewById(R.id.mapDriver)).getOverlays())
            if (o instanceof ItemizedIconOverlay) layer = (ItemizedIconOverlay<OverlayItem>) o;
        // Null when the map has no icon layer.
        return layer;
    }

    /** A frame of the map drawn, as the screen would (Robolectric draws none): its scroll animation advances, its pins get their bounds. Returns the centre's latitude. */
    static double centre(MapView map) {
        map.computeScroll();
        // At least 1×1, because a bitmap cannot be created with zero width or height before
        // layout.
        map.draw(new Canvas(Bitmap.createBitmap(Math.max(1, map.getWidth()), Math.max(1, map.getHeight()), Bitmap.Config.ARGB_8888)));
        return map.getMapCenter().getLatitude();
    }

    /** A finger tapping the taxi's pin. */
    void tap(Activity radar, OverlayItem taxi) {
        MapView map = radar.findViewById(R.id.mapDriver);
        centre(map);
        Point p = map.getProjection().toPixels(taxi.getPoint(), null);
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one spot: a tap, not a drag or a long press.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
        // Gives the tap time to act before the caller checks.
        host.idle(500);
    }

    /** The radar of a controlor standing near Maria (102), her pin shown. */
    Activity openRadar() throws Exception {
        // A controlor, since a plain driver has no radar row (see DriverActivityTest).
        host.server.setProfile(AppHost.EMAIL, "controlor", 1);
        DriverActivity driver = host.startDriverScreen();
        host.fix(NEAR_LAT, NEAR_LNG); // the driver stands near Maria (102), so she is on the radar's screen
        host.idle(1000);
        Activity radar = open(host, driver, R.id.radar);
        MapView map = radar.findViewById(R.id.mapDriver);
        // A centre above 0 means the map has been placed, and exactly one pin means only Maria is
        // in view.
        assertTrue(host.await(() -> centre(map) > 0 && taxis(radar).size() == 1));
        return radar;
    }
}
