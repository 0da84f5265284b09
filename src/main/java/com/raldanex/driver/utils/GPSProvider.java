/*
 * Picks one of two location back ends per device and forwards connect, disconnect and
 * getLastLocation to it. getGPSProvider returns NEW_GPS only when Build.MANUFACTURER and
 * Build.MODEL contain the checked substrings, and OLD_GPS otherwise. The build values are fixed,
 * so each method reaches the same back end the constructor created. LocationResult is the callback
 * both back ends call with each fix.
 */
package com.raldanex.driver.utils;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.talnotix.conceptlib.utils.Log;

public class GPSProvider {
    /**
     * These are selector values only; any result other than OLD_GPS goes to the default branch,
     * NewGPSLocation.
     */
    private static final int NEW_GPS = 2;
    private static final int OLD_GPS = 1;
    private GPSLocation gpsLocation;
    private NewGPSLocation newGpsLocation;

    public GPSProvider(Context context, LocationResult locationResult) {
        Log.d("using GPS PROVIDER: " + getGPSProvider());
        switch (getGPSProvider()) {
            case OLD_GPS:
                gpsLocation = new GPSLocation(context, locationResult);
                break;
            default:
                newGpsLocation = new NewGPSLocation(context, locationResult);
                break;
        }
    }

    public static int getGPSProvider() {
        // Both checks lowercase the build strings first, so the matches ignore case.
        if (Build.MANUFACTURER.toLowerCase().contains("allview"))
            if (Build.MODEL.toLowerCase().contains("i7") || Build.MODEL.toLowerCase().contains("i7g"))
                return NEW_GPS;
        return OLD_GPS;
    }

    public void connect() {
        Log.d("connecting GPS PROVIDER: " + getGPSProvider());
        switch (getGPSProvider()) {
            case OLD_GPS:
                // Only the back end for this device was constructed, so the other field is null.
                gpsLocation.connect();
                break;
            default:
                newGpsLocation.connect();
                break;
        }
    }

    public void disconnect() {
        Log.d("disconnecting GPS PROVIDER: " + getGPSProvider());
        switch (getGPSProvider()) {
            case OLD_GPS:
                gpsLocation.disconnect();
                break;
            default:
                newGpsLocation.disconnect();
                break;
        }
    }

    public static Location getLastLocation(Context context) {
        Location useLocation;
        Log.d("getLastLocation GPS PROVIDER: " + getGPSProvider());
        switch (getGPSProvider()) {
            case OLD_GPS:
                useLocation = GPSLocation.getLastLocation(context);
                break;
            default:
                useLocation = NewGPSLocation.getLastLocation(context);
                break;
        }
        return useLocation;
    }

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
