/*
 * Tracks the device location and reports it in two ways. Every fix from GPSProvider is stored in
 * lastLocation and pushed to the map through updateMapDriverLocation. A Handler loop sends the
 * stored fix to the server every 5000 ms, but only when GPS is among the allowed providers and the
 * fix is not judged mock. One instance is shared through getInstance, and the static serverUtils
 * always holds the latest ServerUtils passed in.
 */
package com.raldanex.driver.timers;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.server.ServerUtils;
import com.raldanex.driver.utils.GPSProvider;

public class UpdateLocationTimer {

    private static ServerUtils serverUtils;
    private static Location lastLocation;
    private final int sendToServer = 5 * 1000;


    private static UpdateLocationTimer instance;
    private final Handler handler;
    public final GPSProvider gpsLocation;
    private final Runnable runnable;
    private boolean isRunning = false;

    private UpdateLocationTimer(ServerUtils serverUtils) {
        UpdateLocationTimer.serverUtils = serverUtils;
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (isRunning) {
                    // The repost comes before the send, so the cadence holds even before a first
                    // fix arrives; a null lastLocation just skips that tick.
                    handler.postDelayed(this, sendToServer);
                    if (lastLocation != null) {
                        sendLocationUpdatetoServer(lastLocation);
                    }
                }
            }
        };
        // Building GPSProvider starts updates at once, because both of its back ends call
        // connect() in their constructors.
        gpsLocation = new GPSProvider(serverUtils.getContext(), new GPSProvider.LocationResult() {

            @Override
            public void gotLocation(Location location) {
                lastLocation = location;
                Log.d("is location null:" + (lastLocation == null));
                if (lastLocation != null)
                    sendLocationUpdatetoApplication(lastLocation);
            }
        });
    }

    public static UpdateLocationTimer getInstance(ServerUtils serverUtils) {
        // This is set before the null check, so later callers replace the ServerUtils that the
        // existing instance uses.
        UpdateLocationTimer.serverUtils = serverUtils;
        if (instance == null) {
            instance = new UpdateLocationTimer(serverUtils);
        }
        return instance;
    }

    public void startUpdate() {
        // connect() runs on every call, but the send loop is posted only when it is not already
        // running.
        gpsLocation.connect();
        if (!isRunning) {
            handler.postDelayed(runnable, sendToServer);
            isRunning = true;
        }
    }

    public void stopUpdate() {
        gpsLocation.disconnect();
        isRunning = false;
        handler.removeCallbacks(runnable);
    }

    private void sendLocationUpdatetoServer(Location l) {
        Log.d(" sending update -> server");

        // LOCATION_PROVIDERS_ALLOWED lists the enabled providers by name, so a contains check on
        // the GPS provider name tells whether GPS is on.
        String locationProviders = Settings.Secure.getString(serverUtils.getContext().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (locationProviders.contains(LocationManager.GPS_PROVIDER) && !isMockSettingsON(l)) {
            Log.d(" gps is enabled sending update -> server");
            if (serverUtils != null) {
                Log.d("sending position to server: " + l.toString());
                serverUtils.sendLocationUpdatetoServer(l.getLatitude(), l.getLongitude());
            }
        } else
            Log.d(" gps is disabled or mock location is enabled");
    }

    private boolean isMockSettingsON(Location l) {
        // returns true if mock location enabled, false if not enabled.
        boolean isMock = false;
        // Up to API 22, any ALLOW_MOCK_LOCATION value other than "0" counts as mock. Later
        // versions ask the fix itself through isFromMockProvider().
        if (Build.VERSION.SDK_INT <= 22) {
            String enableMockLocations =
                    Settings.Secure.getString(serverUtils.getContext().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);

            if (!enableMockLocations.equals("0"))
                isMock = true;
        } else {

            isMock = l.isFromMockProvider();
            Log.d("location: " + l.toString() + "location is mock:" + l.isFromMockProvider());
        }

        // The broadcast goes out on every tick where a mock location is seen.
        if (isMock) serverUtils.getContext().sendBroadcast(new Intent("MOCK_LOCATION"));

        return isMock;
    }

    private void sendLocationUpdatetoApplication(Location l) {
        Log.d(" sending update -> app");
        if (serverUtils != null)
            serverUtils.updateMapDriverLocation(l);
    }

}
