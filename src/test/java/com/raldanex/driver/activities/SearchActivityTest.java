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
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = ShadowPlacesGeocoder.class)
public class SearchActivityTest extends Drawer {
    static boolean hasRoute(Activity a) {
        for (Overlay o : ((MapView) a.findViewById(R.id.mapDriver)).getOverlays())
            if (o instanceof Polyline) return true;
        return false;
    }

    @Test
    public void searchShowsTheRouteAndNavigateDrawsItOnTheDriverScreen() throws Exception {
        ShadowPlacesGeocoder.PLACES.put("Romania, Bucuresti, Calea Victoriei 12", new double[]{44.4390, 26.0970});
        DriverActivity driver = host.startDriverScreen();
        Activity search = open(host, driver, R.id.search);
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

        street.setText("Calea Victoriei");
        ((EditText) search.findViewById(R.id.search_nr)).setText("12");
        search.findViewById(R.id.search_btn).performClick();
        assertTrue(host.await(() -> hasRoute(search)));
        assertFalse(hasRoute(driver));

        search.findViewById(R.id.search_navigate).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(44.4390, shadowOf(search).getResultIntent().getDoubleExtra("lat", 0), 1e-9);
        back(driver, search);
        assertTrue(host.await(() -> hasRoute(driver)));
    }

    @Test
    public void anAddressNotFoundShowsTheToastAndNavigateCancels() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        Activity search = open(host, driver, R.id.search);
        AutoCompleteTextView street = search.findViewById(R.id.search_street);
        assertTrue(host.await(() -> street.getAdapter() != null));
        street.setText("Strada Inexistenta");
        search.findViewById(R.id.search_btn).performClick();
        assertTrue(host.await(() -> "Adresa nu a fost gasita".equals(ShadowToast.getTextOfLatestToast())));
        search.findViewById(R.id.search_navigate).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        back(driver, search);
        host.idle(500);
        assertFalse(hasRoute(driver));
    }
}
