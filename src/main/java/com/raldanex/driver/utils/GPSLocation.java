/*
 * Streams location fixes through the SmartLocation library and passes each one to a
 * GPSProvider.LocationResult. It also calls ParseApplicationManager.subscribeChannelCity for every
 * non-null fix. Updates start in the constructor, which calls connect(), and end with
 * disconnect(). getLastLocation returns the library's last known fix or fixed fallback
 * coordinates.
 */
package com.raldanex.driver.utils;

import android.content.Context;
import android.location.Location;

import com.talnotix.conceptlib.utils.Log;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;

public class GPSLocation {

    private final Context ctx;
    private final GPSProvider.LocationResult locationResult;


    public GPSLocation(Context context, GPSProvider.LocationResult locationResult) {
        ctx = context;
        this.locationResult = locationResult;
        connect();
    }

    public void connect() {
        Log.d("Location connect");

        SmartLocation.Builder builderForGMS = new SmartLocation.Builder(ctx);
        // Requests high-accuracy fixes at a 200 ms interval with no minimum distance between them.
        LocationParams locationParams = new LocationParams.Builder()
                .setAccuracy(LocationAccuracy.HIGH)
                .setDistance(0.0f)
                .setInterval(200L)
                .build();
        SmartLocation smartLocation = builderForGMS.logging(true).build();
        smartLocation.location()
                .continuous()
                .config(locationParams)
                .start(new OnLocationUpdatedListener() {
                    @Override
                    public void onLocationUpdated(Location location) {
                        // The callback gets the fix before the null check, so a LocationResult may
                        // receive null.
                        if (locationResult != null)
                            locationResult.gotLocation(location);
                        if (location != null) {
                            Log.d(location.toString());
                            ParseApplicationManager.subscribeChannelCity(ctx, location);
                        }
                    }
                });
    }

    public void disconnect() {
        SmartLocation.with(ctx).location().stop();
        Log.d("Location disconnect");
    }


    public static Location getLastLocation(Context context) {
        Location useLocation;

        // When there is no last known fix, a Location with an empty provider name and fixed
        // fallback coordinates is returned, so callers get a Location rather than null.
        if (SmartLocation.with(context).location().getLastLocation() == null) {
            useLocation = new Location("");
            useLocation.setLatitude(44.4332);
            useLocation.setLongitude(26.0913);
        } else
            useLocation = SmartLocation.with(context).location().getLastLocation();

        return useLocation;
    }

}
