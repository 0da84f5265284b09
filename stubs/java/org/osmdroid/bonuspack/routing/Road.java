// Stand-in for osmdroid-bonuspack's Road: a route through waypoints with its status, length and duration.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {
    public static final int STATUS_OK = 0;
    public static final int STATUS_INVALID = -1;

    public int mStatus = STATUS_INVALID;
    /** in km */
    public double mLength;
    /** in s */
    public double mDuration;
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<GeoPoint>();
}
