// Stand-in for osmdroid-bonuspack's OSRMRoadManager: the routing server can't be had, so the road runs straight
// through the waypoints; each leg is the great-circle distance between consecutive waypoints, and the duration
// assumes an average speed. No server is asked, so the service URL and user agent go unused.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class OSRMRoadManager extends RoadManager {
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double SPEED_KMH = 40.0;

    public OSRMRoadManager(Context context) {
    }

    public void setService(String serviceUrl) {
    }

    public void setUserAgent(String userAgent) {
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        Road road = new Road();
        road.mRouteHigh.addAll(waypoints);
        for (int i = 1; i < waypoints.size(); i++)
            road.mLength += greatCircleKm(waypoints.get(i - 1), waypoints.get(i));
        road.mDuration = road.mLength / SPEED_KMH * 3600;
        road.mStatus = waypoints.size() >= 2 ? Road.STATUS_OK : Road.STATUS_INVALID;
        return road;
    }

    private static double greatCircleKm(GeoPoint a, GeoPoint b) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
