/*
 * Computes a road route through a list of points on a background thread with OSRM and hands its
 * length and a map polyline to a listener. Constructing the task runs it. A failed first request
 * is retried once with the current city's routing service. If no road is produced, only a
 * straight-line distance between the first two points is reported, with no polyline.
 */
package com.raldanex.driver.net;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.server.ServerData;

import java.util.ArrayList;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

public class RouteTask extends AsyncTask<Void, Void, Road> {

    private final Listener listener;
    private final ArrayList<GeoPoint> points;
    private final Context ctx;

    /**
     * Called on the main thread from onPostExecute. When a road exists, distance is always called
     * before polyline.
     */
    public interface Listener {
        void polyline(final Polyline polyline);
        void distance(final double distance);
    }

    public RouteTask(final Context ctx, final ArrayList<GeoPoint> points, final Listener listener) {
        this.ctx = ctx;
        this.listener = listener;
        this.points = points;
        execute();
    }

    @Override
    protected Road doInBackground(Void... params) {
        Log.d("started new RouteTask");
        Road road = null;
        // Null or empty points skip routing and return null.
        if (points != null && points.size() > 0) {
            OSRMRoadManager rm = new OSRMRoadManager(ctx);
            try {
                road = rm.getRoad(points);
                // on failure retry with the routing service configured for the current city
                if (road.mStatus != Road.STATUS_OK) {
                    rm = new OSRMRoadManager(ctx);
                    if (ServerData.getInstance().getCurrentCity() != null &&
                            ServerData.getInstance().getCurrentCity().routeTask.length() > 0) {
                        rm.setService(ServerData.getInstance().getCurrentCity().routeTask);
                        if (ServerData.getInstance().getDriverProfile() != null) {
                            // Identifies the driver to the routing service only when a profile is
                            // loaded.
                            rm.setUserAgent("DriverID[GTI]:" + ServerData.getInstance().getDriverProfile().getId());
                        }
                        road = rm.getRoad(points);
                    }
                }
            } catch (IllegalStateException e) {
                Log.printStackTrace(e);
            }
        }
        return road;
    }

    @Override
    protected void onPostExecute(Road road) {
        super.onPostExecute(road);
        if (road != null) {
            Log.d("Distance: " + road.mLength + " Time: " + road.mDuration);
            listener.distance(road.mLength);
            Polyline routePolyline = RoadManager.buildRoadOverlay(road, ctx);
            Log.d("polyline points:" + routePolyline.getNumberOfPoints());
            listener.polyline(routePolyline);
        } else {
            // Fallback for a null road. distanceBetween writes metres to distance[0], and dividing
            // by 1000 gives kilometres, so 2500 m is reported as 2.5. Points after the second are
            // ignored.
            if (points != null && points.size() >= 2) {
                GeoPoint src = points.get(0);
                GeoPoint dest = points.get(1);
                float[] distance = new float[3];
                Location.distanceBetween(src.getLatitude(), src.getLongitude(), dest.getLatitude(), dest.getLongitude(), distance);
                listener.distance(distance[0] / 1000);
            }
        }
    }

}
