/*
 * Wraps an osmdroid MapView that shows the driver's own position, an order pin, a route between
 * them and other drivers' pins. Location updates come in through updateDriverMarker and
 * updateClientMarker. While the map is locked they move a direction arrow and rotate the map by
 * bearing if the saved setting asks for it. Without an order the camera follows the driver; with
 * one it zooms to fit driver and order and asks RouteTask for a route. Routes land in the shared
 * polyline field, and drawRoute clips and thins that line on a worker thread before posting a
 * fresh path overlay back to the map. The DriverActivity constructor also wires the GPS lock,
 * day/night and rotation buttons, while the Activity constructor sets up only the map and
 * overlays.
 */
package com.raldanex.driver.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.activities.DriverRadar;
import com.raldanex.driver.net.RouteTask;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.utils.AlertManager;
import com.raldanex.driver.utils.InvertedTileSource;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;

/**
 * Class for controlling things related to map
 */
public class MapController {

    /**
     * context is always set, but driver is null when built through the Activity constructor, so
     * the button setup methods that use driver run only from the DriverActivity constructor.
     */
    private final Context context;
    private final DriverActivity driver;
    /**
     * Set later through setActivityRadar; while it is null or finishing, taps on other drivers'
     * pins show nothing.
     */
    private DriverRadar activityRadar;

    private MapView map;
    /**
     * The last driver fix, stored even while the map is unlocked so the GPS button can recenter on
     * it. A non-null currentOrderLocation switches updateDriverMarker from following the driver to
     * fitting both markers.
     */
    private Location currentDriverLocation;
    private Location currentOrderLocation;

    /**
     * Only clientMarker is added to currentLocationOverlay; driverMarker is kept just for its
     * point, which showAllMarkers and createSearchPolyline read, while the arrow itself is drawn
     * by directedLocationOverlay.
     */
    private OverlayItem driverMarker, clientMarker;

    /**
     * When true, location updates move the arrow and the camera; when false, updateDriverMarker
     * only stores the fix.
     */
    private boolean isMapLocked = true;
    private ImageButton gpsButton;
    private ItemizedIconOverlay<OverlayItem> currentLocationOverlay;
    private ItemizedIconOverlay<OverlayItem> driversLocationOverlay;

    /**
     * Start point of the last route request; null means the next createRoadOverlay requests a
     * route whatever the distance.
     */
    private GeoPoint lastStart;
    /**
     * polyline is the latest full route from RouteTask, or an empty line after removeRoadOverlay;
     * pathOverlay is the clipped and thinned copy actually on the map, replaced on each redraw.
     */
    private Polyline polyline;
    private boolean isDay = true;
    private Polyline pathOverlay = null;
    private int MAX_POINTS = 500;
    /**
     * Worker of the last redraw; drawRoute starts a new one only after it has finished.
     */
    private Thread updateThread = null;
    private DirectedLocationOverlay directedLocationOverlay;

    /**
     * setupOverlays runs last because it adds to the map that setUpMapIfNeeded looks up.
     */
    public MapController(final DriverActivity driver) {
        this.driver = driver;
        this.context = driver;
        this.driverMarker = null;
        this.clientMarker = null;

        setupGpsButton();
        setupNightDay();
        setupRotationSetting();
        setUpMapIfNeeded(driver);
        setupOverlays();
    }

    public void setActivityRadar(DriverRadar driverRadar) {
        activityRadar = driverRadar;
    }

    /**
     * Constructor for screens without the driver's buttons: no GPS, day/night or rotation button
     * is wired, and driver stays null.
     */
    public MapController(Activity context) {
        this.driver = null;
        this.context = context;
        this.driverMarker = null;
        this.clientMarker = null;
        setUpMapIfNeeded(context);
        setupOverlays();
    }

    private void setUpMapIfNeeded(final Activity context) {
        if (map == null) {
            // osmdroid sends this value as the HTTP User-Agent when downloading tiles; here it is
            // copied from the system http.agent property.
            OpenStreetMapTileProviderConstants.setUserAgentValue(System.getProperty("http.agent"));
            map = (MapView) context.findViewById(R.id.mapDriver);
            for (String s : ServerData.getInstance().getCurrentCity().mapSource) {
                Log.d(s);
            }
            // Tiles come from the current city's mapSource URLs, zoom 0 to 18, 256-pixel PNG
            // tiles; the day/night button rebuilds the same source when switching back to day.
            map.setTileSource(new XYTileSource("Mapnik", 0, 18, 256, ".png", ServerData.getInstance().getCurrentCity().mapSource));
            map.setBuiltInZoomControls(false);
            map.setMultiTouchControls(true);
            map.setTilesScaledToDpi(true);
            // The map starts at a fixed default point at zoom 17 until the first fix arrives.
            Location defaultLoc = new Location("");
            defaultLoc.setLatitude(44.4332);
            defaultLoc.setLongitude(26.0913);
            setCenter(defaultLoc, 17);

            // An empty route, so drawRoute has a non-null line before any route arrives.
            polyline = new Polyline(context);

            // Redraw the route when the map is scrolled or zoomed
            map.setMapListener(new DelayedMapListener(new MapListener() {
                @Override
                public boolean onScroll(ScrollEvent event) {
                    // DelayedMapListener passes the event on only after 100 ms without further
                    // events, so one drag or pinch leads to one redraw instead of many.
                    drawRoute();
                    return false;
                }

                public boolean onZoom(ZoomEvent event) {
                    drawRoute();
                    return false;
                }
            }, 100));
        }
    }

    /**
     * currentLocationOverlay starts empty and later holds only the order pin; its listener returns
     * true, so taps on that pin are consumed. The direction arrow is added after it and so draws
     * on top.
     */
    private void setupOverlays() {

        List<OverlayItem> items = new ArrayList<OverlayItem>();

        currentLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return true;
            }
        }, context);
        map.getOverlays().add(currentLocationOverlay);

        directedLocationOverlay = new DirectedLocationOverlay(context);
        directedLocationOverlay.setShowAccuracy(false);
        map.getOverlays().add(directedLocationOverlay);
    }

    /**
     * Must be called before addDriverMarker or removeAllDrivers, which both use
     * driversLocationOverlay.
     */
    public void addDriversLayoutOverlay() {
        List<OverlayItem> items = new ArrayList<OverlayItem>();
        driversLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return false;
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return false;
            }
        }, context) {
            @Override
            protected boolean onSingleTapUpHelper(int index, OverlayItem item, MapView mapView) {
                // On a tap, the driver info dialog gets the item's snippet (the driver id as text)
                // and title (the name), as addDriverMarker fills them.
                if (activityRadar != null && !activityRadar.isFinishing()) {
                    AlertManager.showDriverInfo(activityRadar, item.getSnippet(), item.getTitle());
                }
                return super.onSingleTapUpHelper(index, item, mapView);
            }
        };

        map.getOverlays().add(driversLocationOverlay);
    }

    /**
     * method for saving the gps button state and apply the right action
     */
    private void setupGpsButton() {
        gpsButton = (ImageButton) driver.findViewById(R.id.gpsLocation);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking again recenters on the last fix and restores the enabled icon only if a
                // fix exists; without one the flag still flips to locked but the icon stays
                // disabled.
                if (isMapLocked) {
                    isMapLocked = false;
                    gpsButton.setImageResource(R.drawable.location_icon_disabled);
                } else {
                    isMapLocked = true;
                    if (currentDriverLocation != null) {
                        setCenter(currentDriverLocation);
                        gpsButton.setImageResource(R.drawable.location_icon);
                    }
                }
            }
        });
    }

    private void setupNightDay() {
        final ImageButton daynight = (ImageButton) driver.findViewById(R.id.daynight);
        daynight.setVisibility(View.VISIBLE);

        daynight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Night mode swaps in InvertedTileSource; day mode rebuilds the city's tile
                // source.
                if (isDay) {
                    isDay = false;
                    map.setTileSource(new InvertedTileSource());
                    daynight.setImageResource(R.drawable.ic_moon);
                } else {
                    isDay = true;
                    map.setTileSource(new XYTileSource("Mapnik", 0, 18, 256, ".png", ServerData.getInstance().getCurrentCity().mapSource));
                    daynight.setImageResource(R.drawable.ic_sun);
                }
            }
        });
    }

    private void setupRotationSetting() {
        final ImageView rotationSetting = (ImageView) driver.findViewById(R.id.rotationSetting);

        // The setting is persisted by SessionManager; a click toggles it and reads it back for the
        // icon. updateDriverMarker reads it on every fix, so a change shows at the next fix.
        boolean enableRotation = SessionManager.getRotationSetting(driver);
        if (enableRotation) {
            rotationSetting.setImageResource(R.drawable.compass_icon);
        } else {
            rotationSetting.setImageResource(R.drawable.north_icon);
        }

        rotationSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.saveRotationSetting(driver, !SessionManager.getRotationSetting(driver));
                if (SessionManager.getRotationSetting(driver)) {
                    rotationSetting.setImageResource(R.drawable.compass_icon);
                } else {
                    rotationSetting.setImageResource(R.drawable.north_icon);
                }
            }
        });
    }

    /**
     * Without an order it re-applies the driver fix; with an order it re-adds the order pin, which
     * in turn reruns updateDriverMarker and refits both markers. Without a driver fix only the
     * invalidate happens.
     */
    public void updateMapFocus() {
        map.invalidate();
        if (currentDriverLocation != null && currentOrderLocation == null) {
            Log.d("focus: update driver marker");
            updateDriverMarker(currentDriverLocation);
        }

        if (currentDriverLocation != null && currentOrderLocation != null) {
            Log.d("focus: update client marker");
            updateClientMarker(currentOrderLocation, currentDriverLocation);
        }

        Log.d("focus: something went wrong");

    }

    public Location getDriverLocation() {
        return currentDriverLocation;
    }

    public void setOrderLocation(Location location) {
        this.currentOrderLocation = location;
    }

    /**
     * The fix is stored even when it is null or the map is unlocked, but the arrow, rotation and
     * camera change only for a non-null fix on a locked map.
     */
    public void updateDriverMarker(Location location) {
        currentDriverLocation = location;
        if (location != null) {
            if (isMapLocked) {
                GeoPoint newLocation = new GeoPoint(location);
                // GPS real coordinates
                driverMarker = new OverlayItem("", "", newLocation);
                if (!directedLocationOverlay.isEnabled()) {
                    directedLocationOverlay.setEnabled(true);
                }
                directedLocationOverlay.setLocation(newLocation);
                directedLocationOverlay.setBearing(location.getBearing());

                if (SessionManager.getRotationSetting(context)) {
                    // The map turns by minus the bearing so the direction of travel points up; for
                    // example, a bearing of 90 (east) gives orientation -90.
                    map.setMapOrientation(-location.getBearing());
                } else {
                    map.setMapOrientation(0);
                }
                // With an order, fit both markers and perhaps request a route; without one, pan to
                // follow the driver.
                if (currentOrderLocation != null) {
                    showAllMarkers();
                } else {
                    map.getController().animateTo(newLocation);
                }
            }
        }
    }

    /**
     * Replaces the order pin rather than adding a second one, then reruns the driver update so the
     * view refits. It does not set currentOrderLocation, so unless setOrderLocation was called the
     * view keeps following the driver instead of fitting both.
     */
    public void updateClientMarker(Location clientLocation, Location driverLocation) {
        currentDriverLocation = driverLocation;
        if (clientMarker != null) {
            currentLocationOverlay.removeItem(clientMarker);
        }

        clientMarker = new OverlayItem("", "", new GeoPoint(clientLocation));
        Drawable clientIcon = context.getResources().getDrawable(R.drawable.pin_order);
        clientMarker.setMarker(clientIcon);

        currentLocationOverlay.addItem(clientMarker);
        updateDriverMarker(currentDriverLocation);
    }

    /**
     * Clearing lastStart makes the next order request a route at once, and the empty polyline from
     * removeRoadOverlay clears the drawn path.
     */
    public void removeOrderMarker() {
        lastStart = null;
        removeRoadOverlay();
        currentLocationOverlay.removeItem(clientMarker);
        currentOrderLocation = null;
        clientMarker = null;
        updateMapFocus();
    }

    private void showAllMarkers() {
        if (driverMarker != null && clientMarker != null) {
            // Min and max of latitude and longitude in microdegrees over the two markers give the
            // box; for example, latE6 44430000 and 44440000 give south 44430000 and north
            // 44440000.
            int minLatitude = Integer.MAX_VALUE;
            int maxLatitude = Integer.MIN_VALUE;
            int minLongitude = Integer.MAX_VALUE;
            int maxLongitude = Integer.MIN_VALUE;

            ArrayList<OverlayItem> overlayItemArray = new ArrayList<OverlayItem>();
            overlayItemArray.add(driverMarker);
            overlayItemArray.add(clientMarker);

            for (OverlayItem item : overlayItemArray) {
                if (item.getPoint().getLatitudeE6() < minLatitude) {
                    minLatitude = item.getPoint().getLatitudeE6();
                }

                if (item.getPoint().getLatitudeE6() > maxLatitude) {
                    maxLatitude = item.getPoint().getLatitudeE6();
                }

                if (item.getPoint().getLongitudeE6() < minLongitude) {
                    minLongitude = item.getPoint().getLongitudeE6();
                }

                if (item.getPoint().getLongitudeE6() > maxLongitude) {
                    maxLongitude = item.getPoint().getLongitudeE6();
                }
            }

            // BoundingBoxE6 takes north, east, south, west in that order; the true argument
            // animates the zoom.
            BoundingBoxE6 boundingBox = new BoundingBoxE6(maxLatitude, maxLongitude, minLatitude, minLongitude);
            map.zoomToBoundingBox(boundingBox, true);
            GeoPoint start = new GeoPoint(driverMarker.getPoint().getLatitude(),
                    driverMarker.getPoint().getLongitude());

            GeoPoint end = new GeoPoint(clientMarker.getPoint().getLatitude(),
                    clientMarker.getPoint().getLongitude());
            createRoadOverlay(start, end);
        }
    }

    /**
     * zoom is optional; when none is passed only the centre moves.
     */
    public void setCenter(Location point, int... zoom) {
        map.getController().animateTo(new GeoPoint(point));
        if (zoom != null && zoom.length > 0) {
            map.getController().setZoom(zoom[0]);
        }
    }

    /**
     * The reported distance is ignored; when RouteTask delivers a polyline it replaces the stored
     * route and a redraw is requested.
     */
    private void getRoute(ArrayList<GeoPoint> points) {
        Log.d("get Route");
        new RouteTask(context, points, new RouteTask.Listener() {
            @Override
            public void distance(double distance) {

            }

            @Override
            public void polyline(Polyline polyline) {
                MapController.this.polyline = polyline;
                drawRoute();
            }
        });
    }

    private void createRoadOverlay(GeoPoint start, GeoPoint end) {
        Log.d("create road overlay");
        ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
        waypoints.add(start);
        waypoints.add(end);
        if (lastStart != null) {
            float[] distance = new float[3];
            // distance[0] is the distance in metres from Location.distanceBetween; for example, a
            // 60 m move keeps the old route, while 120 m requests a new one and moves lastStart to
            // the new start.
            Location.distanceBetween(lastStart.getLatitude(), lastStart.getLongitude(), start.getLatitude(), start.getLongitude(), distance);
            // only request a new route once the driver has moved more than 100 m
            if (distance[0] > 100) {
                getRoute(waypoints);
                lastStart = start;
            }
        } else {
            getRoute(waypoints);
        }
        // Sets lastStart only after the first request; after that it moves only inside the
        // distance check above.
        if (lastStart == null) {
            lastStart = start;
        }
    }

    public void removeRoadOverlay() {
        Log.d("remove road overlay");
        polyline = new Polyline(context);
        drawRoute();
    }

    /**
     * Routes from the driver to any given point, with no distance check. driverMarker must already
     * be set, which only a fix on a locked map does.
     */
    public void createSearchPolyline(GeoPoint end) {
        GeoPoint start = new GeoPoint(driverMarker.getPoint().getLatitude(),
                driverMarker.getPoint().getLongitude());

        ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
        waypoints.add(start);
        waypoints.add(end);

        new RouteTask(context, waypoints,
                new RouteTask.Listener() {

                    @Override
                    public void distance(double distance) {

                    }

                    @Override
                    public void polyline(Polyline polyline) {
                        MapController.this.polyline = polyline;
                        drawRoute();
                    }
                });
    }

    /**
     * The title holds the name and the snippet the id as text; the tap handler in
     * addDriversLayoutOverlay reads them back.
     */
    public void addDriverMarker(int idDriver, String driverName, Location driverLocation) {
        OverlayItem marker = new OverlayItem(driverName, "" + idDriver, new GeoPoint(driverLocation));
        Drawable taxiIcon = context.getResources().getDrawable(R.drawable.pin_taxi);
        marker.setMarker(taxiIcon);
        driversLocationOverlay.addItem(marker);
        map.invalidate();
        Log.d("DIAGONAL: " + map.getBoundingBox().getDiagonalLengthInMeters());
    }

    public int getMapDiagonal() {
        // Gives 1000 m when there is no map.
        return map != null ? map.getBoundingBox().getDiagonalLengthInMeters() : 1000;
    }

    public void removeAllDrivers() {
        driversLocationOverlay.removeAllItems();
        map.invalidate();
    }

    private void drawRoute() {
        // A redraw asked for while the worker is still running is dropped; a new route is drawn
        // once the worker's result is on the map.
        if (updateThread == null || !updateThread.isAlive()) {
            if (polyline != null) {
                updateRoute();
            }
        }
    }

    /**
     * The worker clips the route to the area around the screen and thins it, then posts the
     * overlay swap to the UI thread with map.postDelayed, since views must be changed on their own
     * thread. drawn records which route this pass started from.
     */
    private void updateRoute() {
        final Polyline drawn = polyline;
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<GeoPoint> zoomPoints = polyline.getPoints();
                removeHiddenPoints(zoomPoints);
                // thin out the points so that at most about MAX_POINTS remain
                if (zoomPoints.size() > MAX_POINTS) {
                    // k is size / MAX_POINTS in integer division, and the loop keeps every k-th
                    // point. For example, 1600 points give k = 3, keeping points 3, 6, 9 and so
                    // on, so 533 remain; 900 points give k = 1, which keeps every point.
                    int k = zoomPoints.size() / MAX_POINTS;
                    Iterator<GeoPoint> iterator = zoomPoints.iterator();
                    int i = 1;
                    while (iterator.hasNext()) {
                        iterator.next();
                        if (i != k) {
                            iterator.remove();
                        } else {
                            i = 0;
                        }
                        i++;
                    }
                }
                if (map != null) {
                    map.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The previous path overlay is taken off and a new one built from the
                            // thinned points, drawn 10 pixels wide in the action bar colour.
                            map.getOverlays().remove(pathOverlay);
                            pathOverlay = new Polyline(context);
                            pathOverlay.setPoints(zoomPoints);
                            pathOverlay.setColor(context.getResources().getColor(R.color.action_bar_bg));
                            pathOverlay.setWidth(10);
                            map.getOverlays().add(pathOverlay);
                            map.invalidate();
                            // a route that came while the worker ran is drawn now
                            if (polyline != drawn) {
                                drawRoute();
                            }
                        }
                    }, 100L);
                }
            }
        });

        updateThread.start();
    }

    /**
     * Removes in place the points outside the visible box scaled up by two, so only the part of
     * the route near the screen is drawn. The bounds are strict, so a point exactly on an edge is
     * dropped. If an exception occurs it is logged, and the points removed so far stay removed.
     */
    private void removeHiddenPoints(List<GeoPoint> zoomPoints) {
        try {
            if (map == null || map.getBoundingBox() == null) {
                return;
            }
            final BoundingBoxE6 extendedScreenBB = map.getBoundingBox().increaseByScale(2f);
            Iterator<GeoPoint> iterator = zoomPoints.iterator();
            while (iterator.hasNext()) {
                final GeoPoint geoPoint = iterator.next();
                final boolean isLatitudeOnScreen = geoPoint.getLatitudeE6() < extendedScreenBB.getLatNorthE6()
                        && geoPoint.getLatitudeE6() > extendedScreenBB.getLatSouthE6();
                final boolean isLongitudeOnScreen = geoPoint.getLongitudeE6() > extendedScreenBB.getLonWestE6()
                        && geoPoint.getLongitudeE6() < extendedScreenBB.getLonEastE6();
                if (!isLatitudeOnScreen || !isLongitudeOnScreen) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }
}
