// Stand-in for osmdroid-bonuspack's RoadManager: computes a Road through waypoints and draws it as a Polyline.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road, Context context) {
        Polyline polyline = new Polyline(context);
        polyline.setColor(0xCC0000FF);
        polyline.setWidth(5 * context.getResources().getDisplayMetrics().density);
        polyline.setPoints(road.mRouteHigh);
        return polyline;
    }
}
