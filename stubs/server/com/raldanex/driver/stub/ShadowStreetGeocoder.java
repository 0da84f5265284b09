/*
 * Stand-in for the device's geocoding service, whose server can't be had here: a Robolectric shadow
 * of Geocoder, registered in robolectric.properties, that finds the street a query names in the town
 * it names among the streets of seed.json, matching case and diacritics loosely.
 */
package com.raldanex.driver.stub;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowStreetGeocoder {
    /** Answers a query such as "Romania, Bucuresti, Piata Romana 5": the named street's point, or nothing. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        // A null name throws NullPointerException at this split in this stub, unlike Android's
        // Geocoder, which throws IllegalArgumentException for it.
        String[] parts = locationName.split(",", 3);
        if (parts.length < 3)
            return found;
        String town = plain(parts[1]), address = plain(parts[2]);
        try {
            JSONArray streets = DispatchServer.readSeed().getJSONArray("streets");
            for (int i = 0; i < streets.length() && found.size() < maxResults; i++) {
                JSONObject street = streets.getJSONObject(i);
                String name = plain(street.getString("name"));
                if (plain(street.getString("city")).equals(town) && (address.equals(name) || address.startsWith(name + " "))) {
                    Address point = new Address(Locale.getDefault());
                    point.setLatitude(street.getDouble("lat"));
                    point.setLongitude(street.getDouble("lng"));
                    found.add(point);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return found;
    }

    /** Lower case, without diacritics and outer blanks: "Piața Romană " becomes "piata romana". */
    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }
}
