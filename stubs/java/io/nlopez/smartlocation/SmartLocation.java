// Stand-in for the SmartLocation library: location updates from the framework LocationManager's GPS provider.
// Listeners started through any instance are kept per context, so with(context).location().stop() stops them.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import io.nlopez.smartlocation.location.config.LocationParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartLocation {
    private static final String TAG = "SmartLocation";
    private static final Map<Context, List<LocationListener>> STARTED = new HashMap<>();

    private final Context context;
    private final boolean logging;

    private SmartLocation(Context context, boolean logging) {
        this.context = context;
        this.logging = logging;
    }

    public static SmartLocation with(Context context) {
        return new Builder(context).build();
    }

    public LocationControl location() {
        return new LocationControl();
    }

    public static class Builder {
        private final Context context;
        private boolean logging;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder logging(boolean logging) {
            this.logging = logging;
            return this;
        }

        public SmartLocation build() {
            return new SmartLocation(context, logging);
        }
    }

    public class LocationControl {
        private LocationParams params = new LocationParams.Builder().build();

        /** Updates keep coming until stop(). */
        public LocationControl continuous() {
            return this;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        public void start(final OnLocationUpdatedListener listener) {
            stop(); // one provider per context: a new start replaces the listener, as in the library
            LocationListener gps = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationUpdated(location);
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
            };
            try {
                // The library's default provider uses Google Play Services' fused location and
                // falls back to the framework providers. This stub asks only LocationManager's GPS
                // provider.
                manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, params.getInterval(),
                        params.getDistance(), gps, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                if (logging)
                    Log.w(TAG, "location updates not started", e);
                return;
            }
            synchronized (STARTED) {
                if (!STARTED.containsKey(context))
                    STARTED.put(context, new ArrayList<LocationListener>());
                STARTED.get(context).add(gps);
            }
            if (logging)
                Log.d(TAG, "location updates started");
        }

        public void stop() {
            List<LocationListener> listeners;
            synchronized (STARTED) {
                listeners = STARTED.remove(context);
            }
            if (listeners != null)
                for (LocationListener gps : listeners)
                    manager().removeUpdates(gps);
            if (logging)
                Log.d(TAG, "location updates stopped");
        }

        /**
         * The library gives the last location of the provider it uses. This stub gives only the
         * GPS provider's last known fix, and null when that is refused.
         */
        public Location getLastLocation() {
            try {
                return manager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException | IllegalArgumentException e) {
                return null;
            }
        }

        private LocationManager manager() {
            return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
