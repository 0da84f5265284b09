/*
 * Takes fixes straight from the platform GPS provider and filters them before reporting. Fixes
 * less accurate than 20 m are buffered, and after three of them the most accurate is used; any
 * accepted fix clears the buffer. While the static lastLocation is null, an accepted fix only
 * seeds it. Later fixes get a bearing from the previous fix when they lack one, then go to the
 * LocationResult and to ParseApplicationManager.subscribeChannelCity.
 */
package com.raldanex.driver.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.talnotix.conceptlib.utils.Log;

import java.util.Vector;

public class NewGPSLocation implements LocationListener {
    private final Vector<Location> weakLocations = new Vector<Location>(3);
    /**
     * The unit is metres; a getAccuracy() above this marks a fix as weak. A fix without accuracy
     * reports 0.0 and so counts as good.
     */
    private final static int DESIRED_ACCURACY = 20;
    private final GPSProvider.LocationResult locationResult;
    private final Context ctx;
    private LocationManager mLocationManager;
    private static Location lastLocation;

    public NewGPSLocation(Context context, GPSProvider.LocationResult locationResult) {
        ctx = context;
        this.locationResult = locationResult;
        connect();
    }

    public void connect() {

        mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        long minTime = 200;
        long minDistance = 0;
        LocationProvider provider = mLocationManager.getProvider(LocationManager.GPS_PROVIDER);
        String providerName = null;
        // Without a GPS provider on the device, no updates are requested, so no fixes arrive here.
        if (provider != null) {
            Log.d("network provider not null");
            providerName = provider.getName();
            mLocationManager.requestLocationUpdates(providerName, minTime, minDistance, this);
        }
    }

    public void disconnect() {
        mLocationManager.removeUpdates(this);
    }

    public static Location getLastLocation(Context context) {
        Location useLocation;
        if (lastLocation == null) {
            useLocation = new Location("");
            useLocation.setLatitude(44.4332);
            useLocation.setLongitude(26.0913);
        } else
            useLocation = lastLocation;
        return useLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        Location tempLocation = checkLocation(location);
        if (tempLocation != null) {
            Log.d(tempLocation.toString());
            if (locationResult != null)
                locationResult.gotLocation(tempLocation);
            ParseApplicationManager.subscribeChannelCity(ctx, tempLocation);
        }
    }

    private Location checkLocation(Location location) {
        Location tempLocation = null;
        if (location != null && location.getAccuracy() > DESIRED_ACCURACY)
            location = addBadLocation(location);

        if (location != null) {

            weakLocations.clear();

            // Here there is no earlier fix to take a bearing from, so the fix is stored,
            // tempLocation stays null and nothing is reported.
            if (lastLocation == null)
                lastLocation = location;
            else {
                // The bearing runs from the old fix to the new one, so it must be taken before
                // lastLocation is replaced.
                float bearing = lastLocation.bearingTo(location);
                lastLocation = location;

                if (!lastLocation.hasBearing())
                    lastLocation.setBearing(bearing);

                tempLocation = lastLocation;
            }
        }
        return tempLocation;
    }

    private Location addBadLocation(Location badLocation) {

        weakLocations.add(badLocation);
        Location bestLocation = null;

        if (weakLocations.size() < 3) {
            return null;
        }
        // Worked case: weak fixes of 35, 50 and 28 m. best starts as the last one, 28; neither 35
        // nor 50 is smaller, so 28 is returned and the buffer is cleared.
        bestLocation = weakLocations.lastElement();

        for (Location weakLocation : weakLocations) {
            if (weakLocation.hasAccuracy() && bestLocation.hasAccuracy()) {
                if (weakLocation.getAccuracy() < bestLocation.getAccuracy()) bestLocation = weakLocation;
            } else if (weakLocation.hasAccuracy() && !bestLocation.hasAccuracy()) bestLocation = weakLocation;
        }

        synchronized (weakLocations) {
            weakLocations.clear();
        }
        return bestLocation;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
