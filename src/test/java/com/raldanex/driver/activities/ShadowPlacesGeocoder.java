package com.raldanex.driver.activities;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoding service for SearchActivityTest: it knows the places a test names, by their full query. */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {
    static final Map<String, double[]> PLACES = new HashMap<>();

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> found = new ArrayList<>();
        double[] point = PLACES.get(name);
        if (point != null) {
            Address a = new Address(Locale.getDefault());
            a.setLatitude(point[0]);
            a.setLongitude(point[1]);
            found.add(a);
        }
        return found;
    }
}
