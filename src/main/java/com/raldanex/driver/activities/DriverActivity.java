/*
 * Runs the driver's main screen: onCreate wires the map, the order list, the availability toggle,
 * the drawer menu and the controllers, and public handlers such as processNewOrder,
 * clientAcceptedOffer and clientCanceledOrder update those views. Driver actions go back out
 * through DriverServiceListener.sendMessageToService as JSON strings tagged with numeric message
 * codes. Location fixes pass through updateMapDriverLocation, which moves the markers and, while
 * tracking is on, adds kilometres to totalKm; that total is saved through SessionManager and sent
 * on pickup. The lifecycle callbacks switch NotificationController on and off, so events that
 * arrive while the screen is hidden become notifications and overlay rows. Logs are zipped and
 * uploaded at creation and again each time LogUploadTimer completes.
 */
package com.raldanex.driver.activities;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.DriverApplication;
import com.raldanex.driver.R;
import com.raldanex.driver.adapters.CallManager;
import com.raldanex.driver.adapters.OrderAdapter;
import com.raldanex.driver.adapters.OrderAdapterOverlay;
import com.raldanex.driver.components.ToggleAvailability;
import com.raldanex.driver.controllers.LanguageControler;
import com.raldanex.driver.controllers.ListController;
import com.raldanex.driver.controllers.MapController;
import com.raldanex.driver.controllers.NotificationController;
import com.raldanex.driver.controllers.OngoingControler;
import com.raldanex.driver.controllers.WrapperController;
import com.raldanex.driver.controllers.WrapperControllerNew;
import com.raldanex.driver.net.ImageDownload;
import com.raldanex.driver.net.LogUpload;
import com.raldanex.driver.net.NetworkStateReceiver;
import com.raldanex.driver.pojos.City;
import com.raldanex.driver.pojos.FastList;
import com.raldanex.driver.pojos.Order;
import com.raldanex.driver.pojos.ProfileDetails;
import com.raldanex.driver.server.AccountStatus;
import com.raldanex.driver.server.DriverServiceListener;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.timers.ApplicationUpdateTimer;
import com.raldanex.driver.timers.LogUploadTimer;
import com.raldanex.driver.timers.ServiceListenerTimer;
import com.raldanex.driver.utils.AlertManager;
import com.raldanex.driver.utils.ParseApplicationManager;
import com.raldanex.driver.utils.SessionManager;
import com.raldanex.driver.utils.SoundsManager;
import com.raldanex.driver.utils.TabletUtils;
import com.makeramen.RoundedImageView;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class DriverActivity extends FragmentActivity {

    /**
     * Floating order list attached to the WindowManager by showOverlay; it is null whenever no
     * overlay is on screen, and hideOverlay relies on that.
     */
    private ListView mOverlay;
    private WindowManager mWindowManager;

    private DrawerLayout drawerLayout;

    /**
     * Fixes whose reported accuracy radius is larger than this many metres are not used for
     * distance directly; they are routed through addBadLocation.
     */
    private static final int DESIRED_ACCURACY = 20/*meters*/;
    /**
     * Minimum step in metres, compared with the result of Location.distanceBetween, before a move
     * is added to totalKm; smaller steps are dropped as jitter.
     */
    private static final int MIN_DISTANCE = 10;
    /**
     * Buffer of inaccurate fixes collected by addBadLocation; it is cleared after any usable fix,
     * so it only holds a run of consecutive poor fixes.
     */
    private final Vector<Location> weakLocations = new Vector<Location>(3);
    private LogUploadTimer logUploadTimer;
    /**
     * Together with totalKm, restored from SessionManager in onResume and saved back at the end of
     * updateMapDriverLocation, so the running total survives the activity being recreated.
     */
    private boolean trackingIsEnabled = false;
    private double totalKm;
    private ListView listView;
    /**
     * Previous accepted fix for the distance sum; startTrackingKM sets it to null so the next fix
     * only becomes the new starting point.
     */
    private Location lastLocation;
    private OrderAdapterOverlay orderAdapterOverlay;
    private NetworkStateReceiver nsr;
    /**
     * Any broadcast with the "MOCK_LOCATION" action shows the mock location alert; registered at
     * the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlertManager.alertMockLocations(DriverActivity.this);
        }
    };

    private DriverServiceListener driverServiceListener;
    public MapController mapController;
    public OrderAdapter orderAdapter;
    public ServiceListenerTimer serviceListenerTimer;
    public ToggleAvailability toggleAvailability;
    public OngoingControler ongoingControler;
    private WrapperControllerNew wrapperControllerNew;
    private WrapperController wrapperController;
    private TextView upperToastDriver;
    private NotificationController notificationController;
    /**
     * Posted with a 5 minute delay in onPause and removed in onResume, so the background
     * notification appears only if the screen stays hidden for the whole delay.
     */
    Handler notificationHandler = new Handler();
    Runnable notificationRunnable = new Runnable() {
        @Override
        public void run() {
            notificationController.backgroundNotification(DriverActivity.this);
        }
    };
    private ListController listController;

    /**
     * False until reEnableConectivity runs; refreshTopBar shows the connecting text while it is
     * false, and reEnableConectivity reinitialises the list controller only on a false to true
     * change.
     */
    private boolean connected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.clearOldLogs();
        // Runs before the log line below, so the zip made from today's log does not yet contain
        // this session's entries.
        compressLogsAndUpload();
        Log.d("onCreate");
        Log.d("DEVICE: " + Build.DEVICE
                + "\n MANUFACTURER: " + Build.MANUFACTURER
                + "\n MODEL: " + Build.MODEL
                + "\n PRODUCT: " + Build.PRODUCT
                + "\n API_VERSION: " + Build.VERSION.SDK_INT);
        // Each time the timer completes, the logs are zipped and uploaded again through the same
        // path used at startup.
        logUploadTimer = new LogUploadTimer(new LogUploadTimer.OnComplete() {
            @Override
            public void onComplete() {
                compressLogsAndUpload();
            }
        });
        // FLAG_KEEP_SCREEN_ON is set on the window just below so the display stays on while this
        // screen is visible.
        logUploadTimer.startTimer();
        /* keep unlock screen for the application */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LanguageControler.setLanguage(this);
        setUpLayout();
        DriverApplication.applicationInitializations(this);

        examineIntent(getIntent());

        Bundle bundle = getIntent().getExtras();
        // Any extras on the launching intent, not only pushData, mark the activation alert as
        // silent.
        AlertManager.silentActivationAlert = bundle != null;

        // The listener must exist before ServiceListenerTimer is built and before onStart calls
        // start on it.
        driverServiceListener = new DriverServiceListener(this);

        SessionManager.init(this);
        setUpMapControler();
        setUpNotificationSystem();
        toggleAvailability = new ToggleAvailability((ToggleButton) findViewById(R.id.toggleAvailability));
        toggleAvailability.setAvailable();

        ApplicationUpdateTimer.getInstance(this).startTimer();
        setUpNoInternetConnectionBar();
        serviceListenerTimer = new ServiceListenerTimer(driverServiceListener);
        setupRadiusButton();
        listView = (ListView) findViewById(R.id.listView);
        // The adapter is bound to listView and is later given wrapperController; that link is set
        // only after the WrapperController is created further down.
        orderAdapter = new OrderAdapter(this, listView);
        listView.setAdapter(orderAdapter);
        ongoingControler = new OngoingControler(this);

        listController = new ListController(this);
        // orderAdapterOverlay exists only after showOverlay runs, so every later use of it is
        // guarded by the same isOverlayEnabled check.
        if (SessionManager.isOverlayEnabled(this)) {
            showOverlay();
        }

        wrapperController = new WrapperController(this);
        wrapperControllerNew = new WrapperControllerNew(this);

        orderAdapter.setWrapperController(wrapperController);

        this.registerReceiver(mockReceiver, new IntentFilter("MOCK_LOCATION"));
    }

    /**
     * Shows a push alert when the intent carries a non-empty "pushData" string; a null intent, a
     * missing extra or an empty string does nothing.
     */
    private void examineIntent(Intent intent) {
        if (intent != null) {
            String msg = intent.getStringExtra("pushData");
            if (msg != null) {
                if (msg.length() != 0) {
                    AlertManager.pushAlert(this, msg);
                }
            }
        }
    }

    private void setUpNoInternetConnectionBar() {
        nsr = new NetworkStateReceiver(findViewById(R.id.conectivityAllert));
    }


    @Override
    protected void onStart() {
        Log.d("onStart");
        super.onStart();
        Log.d("on start check server connection");
        driverServiceListener.start();
        Log.d("start");
        notificationController.setEnabled(false);
        // Notifications are turned off here and in onResume because the screen is visible; onPause
        // and onStop turn them back on.
        serviceListenerTimer.startTimer();

    }


    @Override
    protected void onResume() {
        Log.d("onResume");
        super.onResume();
        // Tracking flag and total are reloaded here because another instance, or an earlier run,
        // may have saved a newer state.
        AlertManager.verifyAccesLocationEnabled(this);
        trackingIsEnabled = SessionManager.getTrackingState(this);
        totalKm = SessionManager.getTrackingTotal(this);
        Log.d("recovered tracking: " + trackingIsEnabled + " :" + totalKm);
        mapController.updateMapFocus();
        notificationController.setEnabled(false);

        if (SessionManager.isOverlayEnabled(this)) {
            orderAdapterOverlay.removeAllOrders();
        }

        // Expired orders are gathered first and removed in a second pass so that
        // orderAdapter.orders is not changed while the loop walks it.
        ArrayList<Order> ordersToRemove = new ArrayList<>();

        for (Order o : orderAdapter.orders) {
            // An order expires once its creation time plus its ignoreTime is in the past, for
            // example created at 1000 with ignoreTime 500 it is dropped at any check after 1500.
            if (o.timestamp + o.ignoreTime < System.currentTimeMillis()) {
                ordersToRemove.add(o);
            }
        }

        for (Order o : ordersToRemove) {
            orderAdapter.removeOrderByOrderId(o.id_order);
        }


        // Only in advanced mode 1 does tapping a row open the order in the wrapper view; other
        // modes clear the click listener so a listener left from an earlier resume does not fire.
        if (SessionManager.getAdvancedMode(this) == 1) {

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("on item click");
                    wrapperController.showOrder(orderAdapter.getOrderByPosition(position));
                }
            });
        } else {
            listView.setOnItemClickListener(null);
        }
        // Cancels the delayed background notification scheduled in onPause if the user came back
        // within the delay.
        notificationHandler.removeCallbacks(notificationRunnable);
    }

    @Override
    protected void onPause() {
        Log.d("onPause");
        super.onPause();
        notificationController.setEnabled(true);
        // 300000 ms is 5 minutes of continuous pause before backgroundNotification runs.
        notificationHandler.postDelayed(notificationRunnable, 300000);
    }

    @Override
    protected void onStop() {
        Log.d("onStop");
        super.onStop();
        notificationController.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        Log.d("onDestroy");
        notificationController.setEnabled(true);
        ApplicationUpdateTimer.getInstance(this).stopTimer();
        // The ApplicationUpdateTimer is stopped here too, and the overlay window is removed below
        // so it does not outlive the activity.
        logUploadTimer.stopTimer();

        unregisterReceiver(mockReceiver);
        hideOverlay();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during an ongoing order; otherwise it closes, in this order, the wrapper
        // view (except in advanced mode 2), then an open drawer, and only then asks whether to
        // exit.
        if (ongoingControler.isOnGoingLayoutShown()) {
            //ignore the press
        } else {

            if (wrapperController.isVisible() && SessionManager.getAdvancedMode(this) != 2) {
                wrapperController.dismissView();
            } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
            } else {
                AlertManager.alertExit(this);
            }
        }
    }

    @Override
    protected void onRestart() {
        Log.d("onRestart");
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("active on activity result" + requestCode + " " + resultCode);
        // Result code 201 reconnects to the server; 667 tears the screen down through exit and
        // opens LoadingScreenActivity with the same code.
        if (resultCode == 201) {
            Log.d("reinit");
            driverServiceListener.reinitServerConnection();
        }
        if (resultCode == 667) {
            exit();
            startActivityForResult(new Intent(DriverActivity.this, LoadingScreenActivity.class), 667);
        }
        // Request 428 is the SearchActivity started from the drawer; a missing lat or lng extra
        // falls back to 0.
        if (requestCode == 428 && resultCode == RESULT_OK) {
            GeoPoint end = new GeoPoint(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0));
            mapController.createSearchPolyline(end);
        }
        // Request 732 is SettingsActivity; the overlay is removed and rebuilt so changed position
        // settings take effect, and it stays hidden if the overlay was switched off.
        if (requestCode == 732) {
            hideOverlay();
            if (SessionManager.isOverlayEnabled(this)) {
                showOverlay();
            }
            if (ongoingControler != null) {
                if (ongoingControler.isOnGoingLayoutShown()) {
                    ongoingControler.hideDetails();
                }
            }
        }
    }


    /**
     * Unsubscribes from the list, stops the service listener and timers, resets the city
     * subscription flag, then finishes through the superclass back handling, bypassing this
     * class's onBackPressed and its exit alert.
     */
    public void exit() {
        Log.d("requested exit");
        if (listController != null) {
            if (listController.isSubscribed) {
                listController.unsubscribeFromList("APP_EXIT");
            }
        }
        driverServiceListener.stop();
        ApplicationUpdateTimer.getInstance(this).stopTimer();
        serviceListenerTimer.stopTimer();
        ParseApplicationManager.isSubscribedtoCity = false;
        super.onBackPressed();
    }

    /**
     * Stops the listener, clears the session, unsubscribes push channels and closes the activity;
     * the timers are left for onDestroy to stop.
     */
    public void logout() {
        Log.d("logout");
        driverServiceListener.stop();
        SessionManager.logOutUser(getApplicationContext());
        ParseApplicationManager.unsubscribeChannels(DriverActivity.this);
        finish();
    }

    /**
     * Editing the profile is refused while the ongoing order layout is shown.
     */
    public boolean canEditProfile() {
        return !ongoingControler.isOnGoingLayoutShown();
    }

    private void setUpLayout() {
        TabletUtils.forceOrientation(this);
        upperToastDriver = (TextView) findViewById(R.id.upperToastDriver);
        initDrawer();
    }

    private void setUpMapControler() {
        mapController = new MapController(this);
    }

    private void setUpNotificationSystem() {
        notificationController = new NotificationController(this);
    }

    /**
     * Sends message 112 with the order id and the kilometres counted so far, then restarts the
     * counter at zero, so the next total only covers the trip after pickup.
     */
    public void sendColectedClient(int orderid) {
        Log.d("sendColectedClient");
        toggleAvailability.setAvailable();
        JSONObject data = new JSONObject();

        try {
            data.put("id_order", orderid);
            // stopTrakingKM only returns totalKm; the reset comes from startTrackingKM below.
            Double total_km = stopTrakingKM();
            data.put("total_km", total_km);
            driverServiceListener.sendMessageToService(112, data.toString());

            Log.d("TOTAL KM CONFIRMED ORDER - PICKUP: " + total_km);
            //restart the km counter
            startTrackingKM();
            mapController.removeOrderMarker();
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        // Runs even when building the JSON fails, so the waiting bar comes back in every case.
        showTopBar();
    }

    public void sendDriverBuzz(int orderid) {
        Log.d("sendDriverBuzz");
        JSONObject data = new JSONObject();
        try {
            data.put("id_order", orderid);
            driverServiceListener.sendMessageToService(113, data.toString());
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }

    public void sendLateOneMinute(int orderid) {
        Log.d("sendLateOneMinute");
        JSONObject data = new JSONObject();
        try {
            data.put("id_order", orderid);
            driverServiceListener.sendMessageToService(114, data.toString());
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Sends message 115 with the order id and the current totalKm; the counter is read but neither
     * reset nor disabled here.
     */
    public void driverSendClientDropped(int orderid) {
        Log.d("driverSendClientDropped");
        JSONObject data = new JSONObject();
        try {
            Double total_km = stopTrakingKM();
            data.put("id_order", orderid);
            data.put("total_km", total_km);
            driverServiceListener.sendMessageToService(115, data.toString());
            Log.d("TOTAL KM PICKUP -  DROPPED: " + total_km);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        if (mapController != null) {
            mapController.removeRoadOverlay();
        }
    }

    public void sendChatMessage(int orderid, String message) {
        Log.d("sendChatMessage");
        JSONObject data = new JSONObject();
        try {
            data.put("id_order", orderid);
            data.put("message", message);
            driverServiceListener.sendMessageToService(118, data.toString());

        } catch (JSONException e) {
            Log.printStackTrace(e);
        }

    }

    public void driverSendEstimatedTime(int orderid, int duration) {
        Log.d("SERVICE_DRIVER_SEND_ESTTIME driverSendEstimatedTime");
        JSONObject data = new JSONObject();
        try {
            data.put("id_order", orderid);
            data.put("duration", duration);
            driverServiceListener.sendMessageToService(116, data.toString());

        } catch (JSONException e) {
            Log.printStackTrace(e);
        }

    }

    /**
     * Draws the client marker relative to the driver during an ongoing order, or the driver marker
     * otherwise, then feeds the fix to the ongoing and list controllers before updating the
     * kilometre count.
     */
    public void updateMapDriverLocation(Location driverLocation) {

        if (ongoingControler.isOnGoingLayoutShown()) {
            if (ongoingControler.getCurrentOrder() != null) {
                Location clientLocation = new Location("");
                clientLocation.setLatitude(ongoingControler.getCurrentOrder().lat);
                clientLocation.setLongitude(ongoingControler.getCurrentOrder().lng);
                mapController.updateClientMarker(clientLocation, driverLocation);
            }

        } else {
            mapController.updateDriverMarker(driverLocation);
        }

        ongoingControler.updateDistance(driverLocation);

        if (listController != null) {
            listController.updateLocation(driverLocation);
        }
        if (trackingIsEnabled) {
            if (driverLocation != null) {
                // Example: a fix with 35 m accuracy is handed to addBadLocation, which returns
                // null until three such fixes have been collected.
                if (driverLocation.getAccuracy() > DESIRED_ACCURACY) {
                    driverLocation = addBadLocation(driverLocation);
                }
            }
            // Returns before saving when no usable fix is available, so nothing is written to
            // SessionManager for a skipped fix.
            if (driverLocation == null) {
                return;
            }

            // A usable fix ends any run of poor fixes, so the buffer starts empty for the next GPS
            // gap.
            weakLocations.clear();

            // The first fix after startTrackingKM only sets the starting point, and the method
            // returns before saving.
            if (lastLocation == null) {
                //if this is the first newLocation
                lastLocation = driverLocation;
                return;
            }
            //if the distance it's more than min distance count it
            float[] distance = new float[2];
            // distance[0] receives the metres between the previous and current fix.
            Location.distanceBetween(lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    driverLocation.getLatitude(),
                    driverLocation.getLongitude(),
                    distance);

            // Example: a 25 m step adds 0.025 to totalKm, while an 8 m step adds nothing, although
            // lastLocation still moves to the new fix.
            if (distance[0] >= MIN_DISTANCE) {
                //count it
                totalKm += (distance[0] / 1000);

            }

            lastLocation = driverLocation;
        }
        // Reached on every call while tracking is off, and with tracking on only after a counted
        // or skipped step, keeping the saved state in line with the fields.
        SessionManager.saveTrackingState(this, trackingIsEnabled, totalKm);
    }

    /**
     * Collects an inaccurate fix and returns null until three have built up; then it returns the
     * one with the smallest accuracy radius and empties the buffer.
     */
    private Location addBadLocation(Location location) {
        //if this is a newLocation with a big accuracy error
        weakLocations.add(location);

        Location bestLocation = null;

        if (weakLocations.size() < 3) {
            //don't trust in the first 3 puny newLocation after a GPS blackout
            //and don't let for the vector.size to be too big
            return null;
        } else {
            // Search starts from the newest fix; a fix with an accuracy value replaces one
            // without, and a smaller radius replaces a larger one, so among 40, 30 and 50 m the 30
            // m fix wins.
            bestLocation = weakLocations.lastElement();

            for (Location weakLocation : weakLocations) {
                if ((weakLocation.hasAccuracy()) && (bestLocation.hasAccuracy()) && (weakLocation.getAccuracy() < bestLocation.getAccuracy())) {
                    bestLocation = weakLocation;
                } else if ((weakLocation.hasAccuracy()) && !(bestLocation.hasAccuracy())) {
                    bestLocation = weakLocation;
                }
            }

            synchronized (weakLocations) {
                weakLocations.clear();
            }
        }

        return bestLocation;
    }

    /**
     * Zeroes the total and forgets the last fix, so the first fix afterwards only becomes the new
     * start point.
     */
    public void startTrackingKM() {
        totalKm = 0;
        lastLocation = null;
        trackingIsEnabled = true;
    }

    /**
     * Returns the running total without changing totalKm or trackingIsEnabled.
     */
    public double stopTrakingKM() {
        return totalKm;
    }


    /**
     * Builds an Order from the JSON, stamps it with the current time and then decides whether to
     * show it or reject it; if the driver location is unknown the order is dropped without any
     * reply.
     */
    public void processNewOrder(JSONObject info) {
        final Order newOrder = new Order(info);
        newOrder.timestamp = System.currentTimeMillis();

        if (mapController.getDriverLocation() != null) {
            float[] distance = new float[3];
            // The straight-line distance is scaled by 1.3, so an order 4000 m away is stored as
            // 5200 m.
            Location.distanceBetween(mapController.getDriverLocation().getLatitude(), mapController.getDriverLocation().getLongitude(), newOrder.lat, newOrder.lng, distance);

            // Add a set deviance value of 30% to the straight-line distance
            float coeff = 1.3f;

            // Distance is meters, newOrder.distance needs to be in meters also
            newOrder.distance = distance[0] * coeff;
            
            // HARDCODED ESTIMATE
            newOrder.estimate4 = 12;
            
            // Orders with a positive payInitialDistance skip the radius check and are always
            // shown.
            if (newOrder.payInitialDistance > 0) {
                addOrder(info, newOrder);
            } else {
                // Accept the order only if it is within the radius selected by the driver
                if (newOrder.distance / 1000.0 <= Integer.parseInt(getResources().getStringArray(R.array.orderRadius)[SessionManager.getRadius(this)])) {
                    addOrder(info, newOrder);
                } else {
                    // Report the out-of-range order to the server
                    sendDriverCancelOrderOutOfRange(newOrder.id_order, "OUT_OF_RANGE", Integer.parseInt(getResources().getStringArray(R.array.orderRadius)[SessionManager.getRadius(this)]), newOrder.distance / 1000.0);
                }
            }
        }
    }


    /**
     * Nothing happens unless the driver is available; advanced mode 2 sends the order to the new
     * wrapper, and other modes hide the waiting bar and add it to the list.
     */
    private void addOrder(JSONObject info, final Order newOrder) {

        if (toggleAvailability.isAvailable()) {
            if (SessionManager.getAdvancedMode(this) == 2) {

                wrapperControllerNew.addOrder(newOrder);
            } else {
                hideTopBar();
                orderAdapter.addOrder(newOrder);
            }
            // Orders with a positive payInitialDistance get their own sound.
            if (newOrder.payInitialDistance > 0) {
                SoundsManager.playSPPAOrder(DriverActivity.this);
            } else {
                SoundsManager.playNewOrder(DriverActivity.this);
            }

            // Only while notifications are enabled, that is while the screen is paused or stopped,
            // is the order also pushed to the overlay and the notification bar.
            if (notificationController.isEnabled()) {
                if (SessionManager.isOverlayEnabled(this)) {
                    orderAdapterOverlay.addOrder(newOrder);
                }
                notificationController.newOrderNotification(info, getString(R.string.D_ORDER_NOTIF_TITLE), getApplicationContext());
                // After 10,000,000 ms (about 2.8 hours) the notification and the list and overlay
                // rows are removed and the order is cancelled with reason "ORDER_TIMEOUT".
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notificationController.cancelNotification(newOrder.id_order);
                        orderAdapter.removeOrderByOrderId(newOrder.id_order);
                        if (SessionManager.isOverlayEnabled(DriverActivity.this)) {
                            orderAdapterOverlay.removeOrderByOrderId(newOrder.id_order);
                        }
                        sendDriverCancelOrder(newOrder.id_order, "ORDER_TIMEOUT");
                    }
                }, 10000000);
            }
        }
    }

    /**
     * Marks the link as down, so the next reEnableConectivity call reinitialises the list
     * controller.
     */
    public void alertNoConnection() {
        connected = false;
        if (nsr != null) {
            NetworkStateReceiver.alertNoConnectivity();
        }
    }

    /**
     * The list controller is reinitialised only on a change from disconnected to connected;
     * repeated calls while already connected just refresh the bar.
     */
    public void reEnableConectivity() {
        if (nsr != null) {
            NetworkStateReceiver.reenabledConectivity();
        }

        /* after alerting the no internet conection, repair it by reInit the conection with the server */
        if (listController != null) {
            if (!connected) {
                listController.reInint();
            }
        }
        connected = true;
    }

    /**
     * Clears the cancelled order from every view; during an ongoing order for the same id it also
     * stops tracking and shows the report dialog, otherwise it shows a toast if the order had been
     * offered.
     */
    public void clientCanceledOrder(int id_order) {
        if (notificationController.isEnabled()) {
            notificationController.cancelNotification(id_order);
        }
        // When the cancelled order is the first in the list, the next queued estimate is sent
        // before the order is removed.
        if (orderAdapter.isOrderInList(id_order) && (orderAdapter.orders.get(0).id_order == id_order)) {
            sendNextEstimate();
        }
        // The list is copied before removal so that the toast check below can still see whether
        // this order had been offered.
        ArrayList<Order> offered = new ArrayList<>(orderAdapter.orders);
        orderAdapter.removeOrderByOrderId(id_order);
        wrapperControllerNew.removeOrderByOrderId(id_order);
        if (SessionManager.isOverlayEnabled(this)) {
            orderAdapterOverlay.removeOrderByOrderId(id_order);
        }

        // For a cancelled ongoing order the kilometre counter is turned off and zeroed and this
        // state is saved, so a resume does not bring tracking back.
        if (ongoingControler.isOnGoingLayoutShown() && ongoingControler.getCurrentOrder().id_order == id_order) {
            if (notificationController.isEnabled()) {
                notificationController.cancelOrderNotification(id_order, ongoingControler.getCurrentOrder().name, DriverActivity.this);
            }

            SoundsManager.playCanceledUnconfirmed(DriverActivity.this);
            stopTrakingKM();
            trackingIsEnabled = false;
            totalKm = 0;
            SessionManager.saveTrackingState(this, false, 0);
            // The ongoing layout, the marker and the availability reset are done only when the
            // report dialog completes.
            AlertManager.reportClient(this, new JSONReader.OnCompleteListener() {
                @Override
                public void onComplete(JSONObject result, boolean status) {
                    ongoingControler.hideOnGoingLayout();
                    mapController.removeOrderMarker();
                    toggleAvailability.setAvailable();
                }
            });
        } else {
            for (Order o : offered) {
                if (o.id_order == id_order) {
                    Toast.makeText(this, getString(R.string.D_CLT_CANCEL_WARN), Toast.LENGTH_SHORT).show();
                    break;
                }
            }

        }
        // The waiting bar returns only when no offers are left and no ongoing order is on screen.
        if (orderAdapter.getCount() == 0) {
            if (!ongoingControler.isOnGoingLayoutShown()) {
                showTopBar();
            }
        }
        if (mapController != null) {
            mapController.removeRoadOverlay();
        }
    }

    /**
     * The accepted order is read from the adapter before every offer is cleared, since it would be
     * gone afterwards.
     */
    public void clientAcceptedOffer(int id_order) {
        Order order = orderAdapter.getOrderById(id_order);
        Log.d("Is order null: " + (order == null));
        if (order != null) {
            Log.d("Order is: " + order.toString());
        }
        orderAdapter.removeAllOrders();
        if (SessionManager.isOverlayEnabled(this)) {
            orderAdapterOverlay.removeAllOrders();
        }
        clearQueue();
        if (order != null) {
            ongoingControler.setOngoingOrder(order);
            toggleAvailability.blockBusy();
            // Becomes busy and leaves the list; if the order was not in the adapter, message 127
            // is sent with no payload instead.
            listController.unsubscribeFromList("IN_OTHER_ORDER");
        } else {
            //the order was not present in the order adapter
            driverServiceListener.sendMessageToService(127, null);
        }
        startTrackingKM();
        notificationController.resetChatNotification();

        // When the screen is in the background, BringToFront is started as a new task so the
        // accepted order comes to the foreground.
        if (notificationController.isEnabled()) {
            Intent i = new Intent(getBaseContext(), BringToFront.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getBaseContext().startActivity(i);
        }


        if (SessionManager.getAdvancedMode(this) == 1) {
            wrapperController.dismissView();
        }
        if (SessionManager.getAdvancedMode(this) == 2) {
            wrapperControllerNew.clientAccepted();
        }

    }

    /**
     * Removes the rejected order from the list, the new wrapper and the overlay, sends the next
     * queued estimate if it was first in the list, and closes its wrapper view in advanced mode 1.
     */
    public void clientRejectedOrder(int id_order) {
        if (notificationController.isEnabled()) {
            notificationController.cancelNotification(id_order);
        }
        if (orderAdapter.isOrderInList(id_order) && (orderAdapter.orders.get(0).id_order == id_order)) {
            sendNextEstimate();
        }
        orderAdapter.removeOrderByOrderId(id_order);
        wrapperControllerNew.removeOrderByOrderId(id_order);
        if (SessionManager.isOverlayEnabled(this)) {
            orderAdapterOverlay.removeOrderByOrderId(id_order);
        }
        if (orderAdapter.getCount() == 0) {
            if (!ongoingControler.isOnGoingLayoutShown()) {
                showTopBar();
            }
        }
        if (SessionManager.getAdvancedMode(this) == 1) {
            wrapperController.closeView(id_order);
        }
    }

    /**
     * A chat message is shown only while there is a current order; the notification controller is
     * created on demand if it is missing.
     */
    public void receiveChatMessage(String message) {
        if (notificationController == null) {
            setUpNotificationSystem();
        }
        if (ongoingControler != null) {
            if (ongoingControler.getCurrentOrder() != null) {

                if (notificationController.isEnabled()) {
                    notificationController.chatNotification(ongoingControler.getCurrentOrder().name, message, DriverActivity.this);
                }
                SoundsManager.playNotification(this);
                AlertManager.receiveMessage(this, message, ongoingControler.getCurrentOrder());
            }
        }
    }

    /**
     * Makes the driver available again and sends message 119 with the order id.
     */
    public void sendClientNotShow(int id_order) {
        Log.d("sendClientNotShow");
        JSONObject data = new JSONObject();
        try {
            toggleAvailability.setAvailable();
            data.put("id_order", id_order);
            driverServiceListener.sendMessageToService(119, data.toString());
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        if (mapController != null) {
            mapController.removeRoadOverlay();
        }
    }

    /**
     * Both cancel variants use message 140; the out-of-range one adds the radius and the computed
     * km.
     */
    public void sendDriverCancelOrder(int id_order, String reason) {
        Log.d("sendClientNotShow");
        JSONObject data = new JSONObject();
        try {
            data.put("id_order", id_order);
            data.put("reason", reason);
            driverServiceListener.sendMessageToService(140, data.toString());
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }

    public void sendDriverCancelOrderOutOfRange(int id_order, String reason, int radius, double calculated) {
        Log.d("sendClientNotShow");
        Log.d("order:" + id_order + " reason: " + reason + " radius:" + radius + " calculated:" + calculated);
        JSONObject data = new JSONObject();
        try {
            data.put("id_order", id_order);
            data.put("reason", reason);
            data.put("radius", radius);
            data.put("calculated", calculated);
            driverServiceListener.sendMessageToService(140, data.toString());
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Each order with a non-empty id_client has its "drivers" key removed; one whose status is
     * "ongoing" (any letter case) is restored as the ongoing order and makes the driver busy.
     */
    public void verifyExistingOrders(JSONArray orders) {
        Log.d("verifyExistingOrders" + orders);
        for (int i = 0; i < orders.length(); i++) {
            try {
                JSONObject order = orders.getJSONObject(i);
                if (order.getString("id_client").length() > 0) {
                    order.remove("drivers");
                    Log.d("recoverOrder " + order.toString());
                    if (order.getString("status").equalsIgnoreCase("ongoing")) {
                        Order recoveredOrder = new Order();
                        recoveredOrder.parseRecoverJSON(order);
                        ongoingControler.setOngoingOrder(recoveredOrder);
                        hideTopBar();
                        toggleAvailability.blockBusy();
                        listController.unsubscribeFromList("OTHER_ORDER");
                    }

                }
            } catch (JSONException e) {
                // A bad entry is logged and skipped, and the loop goes on with the next order.
                Log.printStackTrace(e);
            }
        }

    }


    public void receiveParseRewardMessage(double value, String currency, String code) {
        AlertManager.receiveParseMessage(this, value, currency, code);
    }

    public void forceLogout() {
        AlertManager.alertForceLogout(this);
    }

    public void userBanned(String timestamp) {
        AlertManager.alertUserBanned(this, timestamp);

    }


    public void changeOrientation() {
        AlertManager.alertChangeOrientation(this);
    }


    private void setupRadiusButton() {
        final TextView radiusButton = (TextView) findViewById(R.id.orderRadius);
        // The label is the orderRadiusLabels entry at the saved radius index; after the dialog it
        // is rebuilt from the "radius" value it returns.
        String label = "Raza:\n" + getResources().getStringArray(R.array.orderRadiusLabels)[SessionManager.getRadius(this)];
        radiusButton.setText(label);

        radiusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertManager.alertRadius(DriverActivity.this, new JSONReader.OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject result, boolean status) {
                        try {
                            int newRadius = result.getInt("radius");
                            String newLabel = "Raza:\n" + getResources().getStringArray(R.array.orderRadiusLabels)[newRadius];
                            radiusButton.setText(newLabel);
                        } catch (JSONException e) {
                            Log.printStackTrace(e);
                        }
                    }
                });
            }
        });
    }


    /**
     * Sends the estimate of the first queued order and removes it from the queue; when the driver
     * is not available the queue is cleared first, so nothing is sent.
     */
    public void sendNextEstimate() {
        if (!toggleAvailability.isAvailable() && OrderAdapter.queue != null) {
            OrderAdapter.queue.clear();
        }
        if (OrderAdapter.queue.size() != 0) {
            Order o = OrderAdapter.queue.get(0);
            Log.d("sent estimate for :" + o.id_order + " time:" + o.estimate / 60);
            // Integer division drops the remainder, so an estimate of 250 is sent as 4.
            driverSendEstimatedTime(o.id_order, o.estimate / 60);
            OrderAdapter.queue.remove(o);
        }
    }

    public void clearQueue() {
        if (OrderAdapter.queue.size() != 0) {
            Log.d("queue cleared");
            OrderAdapter.queue.clear();
        }
    }

    public void refreshTopBar() {

        // While disconnected the bar always reads connecting, whatever the account status.
        if (!connected) {
            upperToastDriver.setText(getString(R.string.D_SERVER_CONNECTING));

        } else {
            switch (AccountStatus.getStatusId()) {
                case AccountStatus.SERVER_CONNECTING_ID:
                    upperToastDriver.setText(getString(R.string.D_SERVER_CONNECTING));
                    break;
                case AccountStatus.ACCOUNT_PENDING_APPROVAL_ID:
                    upperToastDriver.setText(getString(R.string.D_PENDING_ACTIV));

                    break;
                case AccountStatus.WAITING_FOR_ORDERS_ID:
                    upperToastDriver.setText(getString(R.string.D_WAITING_ORDERS));
                    break;
                case AccountStatus.BANNED: {

                    // Seconds left until the ban ends, split with no zero padding: 3725 becomes 1
                    // hour, 2 minutes, 5 seconds and shows as "1:2:5".
                    double timeleft = (AccountStatus.banTimestamp - System.currentTimeMillis() / 1000);
                    final int hours = (int) (timeleft / 3600);
                    timeleft -= hours * 3600;
                    final int minutes = (int) (timeleft / 60);
                    final int seconds = (int) (timeleft - minutes * 60);
                    final String timeRemaining = hours + ":" + minutes + ":" + seconds;
                    upperToastDriver.setText(getString(R.string.USER_BANNED) + " --- " + timeRemaining);
                    break;
                }
                default:

                    break;

            }

        }

    }

    private void hideTopBar() {
        ((RelativeLayout) findViewById(R.id.loadingOrdersBarDriver)).setVisibility(View.GONE);
    }

    public void showTopBar() {
        ((RelativeLayout) findViewById(R.id.loadingOrdersBarDriver)).setVisibility(View.VISIBLE);
    }

    /**
     * Zips and uploads each .txt log and deletes the original, uploads existing .zip files as they
     * are, and finally zips and uploads today's log without deleting it.
     */
    private void compressLogsAndUpload() {
        /*
        Vad fisierele de log din memorie, daca gasese fisiere .txt comprima si stoarca sub forma de fisier .zip
        Trimite fisierele .zip la server
        Daca gaseste fisiere .zip le trimite tot la server
        */

        for (File f : Log.getLogs()) {
            Log.d(f.getName());
            // Verify if the log file is a .txt
            // if is a .txt save that file as a .zip and upload it
            if (f.getName().contains(".txt")) {
                compressAndUpload(f, true);
            }
            // Verify if the log file is a .zip
            // if is a .zip, then we can upload it without any steps
            if (f.getName().contains(".zip")) {
                ArrayList<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("token", SessionManager.getToken()));
                new LogUpload(f, params);
            }
        }

        // Compress the today log file
        compressAndUpload(Log.getTodayLog(), false);
    }

    // Compress a file
    // Param: file object containing the desired file to be compressed
    // Param: boolean value, if true, the current file will be deleted and the zip will replace it
    private void compressAndUpload(File file, boolean shouldDeleteOriginal) {
        int BUFFER = 2048;
        if (file != null) {
            // The zip sits next to the log with ".txt" replaced by ".zip"; the entry name is the
            // part of the path after the last '/'.
            String zipFileName = file.getAbsolutePath().replace(".txt", ".zip");
            Log.d(zipFileName);

            try {
                BufferedInputStream origin;
                FileOutputStream dest = new FileOutputStream(zipFileName);
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                        dest));
                byte data[] = new byte[BUFFER];

                FileInputStream fi = new FileInputStream(file.getAbsolutePath());
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                // Only past logs are deleted; today's log is kept because logging still writes to
                // it.
                if (shouldDeleteOriginal) {
                    file.delete();
                }

                origin.close();
                out.close();

                // The zip is uploaded only after out.close(), so the archive is complete when
                // LogUpload receives it.
                File uploadFile = new File(zipFileName);

                ArrayList<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("token", SessionManager.getToken()));
                new LogUpload(uploadFile, params);

            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Locked closed so it cannot be swiped open; the menu buttons open it, opening unlocks it
        // so it can be swiped shut, and closing locks it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        ImageButton menuButton = (ImageButton) findViewById(R.id.hamburgerIconDriver);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        View wrapperButton = findViewById(R.id.hamburgerWrapperDriver);
        wrapperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });


        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);

        MenuItem radar = navigationView.getMenu().findItem(R.id.radar);
        MenuItem balanta = navigationView.getMenu().findItem(R.id.ballance);

        // Radar appears only when the loaded profile has controlor set, and balance only when the
        // current city has balanta set; a missing profile or city hides the item.
        if (ServerData.getInstance().getDriverProfile() != null && ServerData.getInstance().getDriverProfile().controlor) {
            radar.setVisible(true);
        } else {
            radar.setVisible(false);
        }

        if (ServerData.getInstance().getCurrentCity() != null && ServerData.getInstance().getCurrentCity().balanta) {
            balanta.setVisible(true);
        } else {
            balanta.setVisible(false);
        }

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Every selection closes the drawer and returns true; requests 428, 200 and 732
                // tag the activities whose results onActivityResult handles.
                switch (item.getItemId()) {

                    case R.id.icon:
                        addIcon();
                        break;

                    case R.id.search:
                        startActivityForResult(new Intent(DriverActivity.this, SearchActivity.class), 428);
                        break;

                    case R.id.edit_profile:
                        if (canEditProfile()) {
                            startActivityForResult(new Intent(DriverActivity.this, DriverEditProfile.class), 200);
                        } else {
                            AlertManager.cannotEditProfile(DriverActivity.this);
                        }
                        break;

                    case R.id.order_history:
                        startActivity(new Intent(DriverActivity.this, DriverOrders.class));
                        break;
                    case R.id.reviews:
                        startActivity(new Intent(DriverActivity.this, DriverReview.class));
                        break;

                    case R.id.ballance:
                        startActivity(new Intent(DriverActivity.this, DriverBalance.class));
                        break;
                    case R.id.rules:
                        startActivity(new Intent(DriverActivity.this, DriverRules.class));
                        break;
                    case R.id.app_update:
                        startActivity(new Intent(DriverActivity.this, ApplicationUpdateActivity.class));
                        break;
                    case R.id.orientation:
                        changeOrientation();
                        break;
                    case R.id.settings:
                        startActivityForResult(new Intent(DriverActivity.this, SettingsActivity.class), 732);
                        break;

                    case R.id.radar:
                        // Without a known driver location the radar entry does nothing.
                        if (mapController.getDriverLocation() != null) {
                            double lat = mapController.getDriverLocation().getLatitude();
                            double lng = mapController.getDriverLocation().getLongitude();
                            Intent radar = new Intent(DriverActivity.this, DriverRadar.class);
                            radar.putExtra("lat", lat);
                            radar.putExtra("lng", lng);
                            
                            startActivity(radar);
                        }
                        
                        break;
                    case R.id.whatsapp:
                        // Without a current city, the entry does nothing.
                        if (ServerData.getInstance().getCurrentCity() != null)
                            openWhatsappContact(ServerData.getInstance().getCurrentCity().tel);
                        break;

                    case R.id.call_support:
                        City currentCity = ServerData.getInstance().getCurrentCity();
                        // Needs a SIM and a current city; a phone number of 4 characters or fewer
                        // shows the no-support alert, and a missing SIM or city does nothing.
                        if (CallManager.simCardAvailable(DriverActivity.this)) {

                            if (currentCity != null) {
                                if (currentCity.tel.length() > 4) {
                                    CallManager.callPhone(currentCity.tel, DriverActivity.this);
                                } else {
                                    AlertManager.noPhoneSupport(DriverActivity.this);
                                }
                            }
                        }
                        break;
                    case R.id.logout:

                        AlertManager.alertLogout(DriverActivity.this);

                        break;
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });

        ServerData.getInstance().getDriverProfile(new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // Fills the drawer header with the profile only when the request succeeds; the
                // photo is downloaded only when it is set and the profile phone is non-empty.
                if (status) {
                    try {
                        ProfileDetails.getInstance().setData(result.getJSONObject("data"));
                        View headerView = navigationView.getHeaderView(0);
                        RoundedImageView driverImage = (RoundedImageView) headerView.findViewById(R.id.profile_image);
                        TextView username = (TextView) headerView.findViewById(R.id.driverUsername);
                        TextView email = (TextView) headerView.findViewById(R.id.email);
                        if (ProfileDetails.getInstance().photo != null) {
                            if (ProfileDetails.getInstance().phone.length() > 0) {
                                new ImageDownload(ProfileDetails.getInstance().photo, driverImage);
                            }
                        }
                        String usernameText = "";
                        if (ProfileDetails.getInstance().getName() != null) {
                            if (ProfileDetails.getInstance().getName().length() > 0) {
                                usernameText += ProfileDetails.getInstance().getName();
                            }
                        }
                        // A surname is always preceded by a space, so an empty name with surname
                        // "Pop" shows " Pop".
                        if (ProfileDetails.getInstance().getSurname() != null) {
                            if (ProfileDetails.getInstance().getSurname().length() > 0) {
                                usernameText += " ";
                                usernameText += ProfileDetails.getInstance().getSurname();
                            }
                        }
                        username.setText(usernameText);
                        if (ProfileDetails.getInstance().getEmail() != null) {
                            if (ProfileDetails.getInstance().getEmail().length() > 0) {
                                email.setText(ProfileDetails.getInstance().getEmail());
                            }
                        }
                        // Tapping the header follows the same edit-profile rule as the menu entry.
                        headerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (canEditProfile()) {
                                    startActivityForResult(new Intent(DriverActivity.this, DriverEditProfile.class), 200);
                                } else {
                                    AlertManager.cannotEditProfile(DriverActivity.this);
                                }
                            }
                        });
                    } catch (JSONException je) {
                        Log.printStackTrace(je);
                    }
                }
            }
        });
    }

    /**
     * Broadcasts a launcher request to pin a shortcut that opens LoadingScreenActivity; the toast
     * appears whether or not the launcher acts on it.
     */
    private void addIcon() {
        Intent shortcutIntent = new Intent(getApplicationContext(),LoadingScreenActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.APP_NAME));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher));

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
        getApplicationContext().sendBroadcast(addIntent);

        Toast.makeText(this,"Icon-ul a fost adaugat",Toast.LENGTH_SHORT).show();
    }

    /**
     * A null list sends nothing; otherwise message 141 carries the list id and time, and
     * unsubscribeFromList uses 142 with a reason.
     */
    public void subscribeToList(FastList fastList, int time) {
        Log.d("subscribeToList");
        JSONObject data = new JSONObject();
        if (fastList != null) {
            try {
                data.put("id_list", fastList.id);
                data.put("time", time);
                driverServiceListener.sendMessageToService(141, data.toString());
            } catch (JSONException e) {
                Log.printStackTrace(e);
            }
        }
    }

    public void unsubscribeFromList(FastList fastList, String reason) {
        Log.d("unsubscribeFromList");
        JSONObject data = new JSONObject();
        if (fastList != null) {
            try {
                data.put("id_list", fastList.id);
                data.put("reason", reason);
                driverServiceListener.sendMessageToService(142, data.toString());
            } catch (JSONException e) {
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * A subscribed controller gets the new position; an unsubscribed one is told to leave list
     * fastlist_id with reason "OTHER_REASON".
     */
    public void updateListPosition(int position, int fastlist_id) {
        if (listController != null) {
            if (listController.isSubscribed) {
                listController.updatePosition(position);
            }
        }

        if (listController != null) {
            if (!listController.isSubscribed) {
                listController.unsubscribeFromList(fastlist_id, "OTHER_REASON");
            }
        }
    }

    /**
     * Shows the subsidy alert when the picked order matches and the drop bar is visible, and the
     * late alert with the address when the bar is hidden; a visible bar with a different order
     * shows nothing.
     */
    public void subventionAlert(int id_order, String address, String nr) {
        if (ongoingControler != null) {
            if (ongoingControler.getCurrentOrderPicked() != null) {
                if (ongoingControler.getCurrentOrderPicked().id_order == id_order
                        && ongoingControler.isDropBarVisible()) {
                    Log.d("order subvention");
                    AlertManager.subventionAlert(this);
                } else if (!ongoingControler.isDropBarVisible()) {
                    AlertManager.lateSubventionAlert(this, address, nr);
                }
            }
        }
    }


    public void showOverlay() {
        WindowManager.LayoutParams params = null;
        // From API level 26 the window uses TYPE_APPLICATION_OVERLAY; older levels use
        // TYPE_SYSTEM_ALERT with touches outside passed through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        }

        // Vertical position 0 means top and any other value bottom; horizontal 0, 1 and 2 add
        // start, center and end, so settings 1 and 2 give BOTTOM|END, and other horizontal values
        // add nothing.
        params.gravity = SessionManager.getOverlayLocation(this) == 0 ? Gravity.TOP : Gravity.BOTTOM;
        switch (SessionManager.getOverlayLocationH(this)) {
            case 0:
                params.gravity |= Gravity.START;
                break;
            case 1:
                params.gravity |= Gravity.CENTER_HORIZONTAL;
                break;
            case 2:
                params.gravity |= Gravity.END;
                break;
        }
        mOverlay = new ListView(this);
        // A fresh adapter is created on each call, replacing the one that the order handlers
        // update.
        orderAdapterOverlay = new OrderAdapterOverlay(DriverActivity.this, mOverlay);
        SwingRightInAnimationAdapter animationAdapter = new SwingRightInAnimationAdapter(orderAdapterOverlay);
        animationAdapter.setAbsListView(mOverlay);
        mOverlay.setAdapter(animationAdapter);

        mWindowManager = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(mOverlay, params);
    }

    public void hideOverlay() {
        // Removing only when mOverlay is set, then clearing it, makes repeated calls harmless and
        // skips removal when the overlay was never shown.
        if (mOverlay != null) {
            mWindowManager.removeView(mOverlay);
            mOverlay = null;
        }
    }

    /**
     * Adds the support contact, then opens a chat to the number if the messaging app package is
     * installed, otherwise opens its store page.
     */
    public void openWhatsappContact(String number) {
        createContact();
        boolean isWhatsappInstalled = whatsappInstalledOrNot();
        if (isWhatsappInstalled) {
            Uri uri = Uri.parse("smsto:" + number);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
            sendIntent.setPackage("com.whatsapp");
            startActivity(Intent.createChooser(sendIntent, ""));
        } else {

            Uri uri = Uri.parse("market://details?id=com.whatsapp");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        }
    }

    /**
     * The package counts as installed when the PackageManager lookup does not throw
     * NameNotFoundException.
     */
    private boolean whatsappInstalledOrNot() {
        PackageManager pm = getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public boolean createContact() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The index is 0, taken before the first insert, so both data rows back-reference the raw
        // contact created by that first operation.
        int rawContactInsertIndex = ops.size();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, ServerData.getInstance().getCurrentCity().tel)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, "1").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "GTI Suport").build());

        try
        {
            // Runs as one batch on each call, so every call adds another contact; failures are
            // printed and true is returned in every case.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return true;
    }
}
