/*
 * Tests for the search screen opened from the driver screen. After a location fix the screen fills
 * in the town and loads town and street suggestions with diacritics removed. Searching an address
 * puts a pin and a route on the search screen's own map. Navigate returns the address's
 * coordinates as the result, and the driver screen then draws the route. A separate test covers an
 * address that is not found, where the toast is shown and navigate cancels.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends Drawer {
    /**
     * Any Polyline overlay on the map counts as a route, whatever its points.
     */
    static boolean hasRoute(Activity a) {
        for (Overlay o : ((MapView) a.findViewById(R.id.mapDriver)).getOverlays())
            if (o instanceof Polyline) return true;
        return false;
    }

    /** A route, and the address's pin at this latitude. */
    static boolean routeTo(Activity a, double lat) {
        // Every ItemizedIconOverlay is scanned for an item whose latitude lies within 1e-6 of
        // `lat`; only then is a route checked, so true needs both the pin and a route. Longitude
        // is not compared.
        for (Overlay o : ((MapView) a.findViewById(R.id.mapDriver)).getOverlays())
            if (o instanceof ItemizedIconOverlay) {
                ItemizedIconOverlay<?> pins = (ItemizedIconOverlay<?>) o;
                for (int i = 0; i < pins.size(); i++)
                    if (Math.abs(pins.getItem(i).getPoint().getLatitude() - lat) < 1e-6) return hasRoute(a);
            }
        return false;
    }

    @Test
    public void searchShowsTheRouteAndNavigateDrawsItOnTheDriverScreen() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        Activity search = open(host, driver, R.id.search);
        // Once the fix is supplied, the town field becomes "Bucuresti" and six streets load. The
        // wait first checks for a null adapter because none is set until the load completes.
        host.fix(AppHost.LAT, AppHost.LNG);
        AutoCompleteTextView town = search.findViewById(R.id.search_town);
        AutoCompleteTextView street = search.findViewById(R.id.search_street);
        assertTrue(host.await(() -> street.getAdapter() != null && street.getAdapter().getCount() == 6));
        assertEquals("Bucuresti", town.getText().toString());
        ListAdapter towns = town.getAdapter();
        assertEquals(3, towns.getCount());
        assertEquals("Cluj-Napoca", towns.getItem(1));
        // diacritics stripped from the server's street names
        assertEquals("Stefan", street.getAdapter().getItem(5).toString().substring(7, 13));

        // typed without diacritics, as the suggestions show them
        EditText nr = search.findViewById(R.id.search_nr);
        street.setText("Piata Romana");
        nr.setText("5");
        search.findViewById(R.id.search_btn).performClick();
        assertTrue(host.await(() -> routeTo(search, 44.4468)));
        // A search alone draws nothing on the driver screen's map.
        assertFalse(hasRoute(driver));

        street.setText("Strada Lipscani");
        nr.setText("41");
        search.findViewById(R.id.search_btn).performClick();
        assertTrue(host.await(() -> routeTo(search, 44.4317)));
        // Navigate returns the coordinates of the last address found, here the second search,
        // which are checked to within 1e-9.
        search.findViewById(R.id.search_navigate).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(44.4317, shadowOf(search).getResultIntent().getDoubleExtra("lat", 0), 1e-9);
        assertEquals(26.1006, shadowOf(search).getResultIntent().getDoubleExtra("lng", 0), 1e-9);
        // Going back delivers the result to the driver screen, which draws the route
        // asynchronously, so the check waits for it.
        back(driver, search);
        assertTrue(host.await(() -> hasRoute(driver)));
    }

    @Test
    public void anAddressNotFoundShowsTheToastAndNavigateCancels() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        Activity search = open(host, driver, R.id.search);
        AutoCompleteTextView street = search.findViewById(R.id.search_street);
        assertTrue(host.await(() -> street.getAdapter() != null && street.getAdapter().getCount() == 6));
        // Typing filters the suggestions: "Lipscani" leaves one, and text that no street matches
        // leaves none.
        street.setText("Lipscani");
        assertTrue(host.await(() -> street.getAdapter().getCount() == 1));
        // no street matches: no suggestion is left
        street.setText("Aleea Nicaieri");
        assertTrue(host.await(() -> street.getAdapter().getCount() == 0));
        ((EditText) search.findViewById(R.id.search_nr)).setText("99");
        search.findViewById(R.id.search_btn).performClick();
        // The search replies asynchronously, so the check waits for the toast rather than reading
        // it at once.
        assertTrue(host.await(() -> "Adresa nu a fost gasita".equals(ShadowToast.getTextOfLatestToast())));
        search.findViewById(R.id.search_navigate).performClick();
        // With no address found, navigate ends the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        back(driver, search);
        // The idle gives the driver screen time to act on the result before checking that it drew
        // no route.
        host.idle(500);
        assertFalse(hasRoute(driver));
    }
}
