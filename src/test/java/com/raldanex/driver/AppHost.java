package com.raldanex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.activities.LoadingScreenActivity;
import com.raldanex.driver.utils.SessionManager;

import com.raldanex.driver.server.DriverService;
import com.raldanex.driver.stub.DispatchServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part under Robolectric, for the tests and the start: the stand-in server, the
 * permissions a user grants, GPS, the service and the activities the app starts.
 */
public class AppHost {
    public static final String EMAIL = "ion.popescu@example.com";
    public static final String PASSWORD = "taxi1234";
    /**
     * Every GPS fix these helpers simulate is at this point.
     */
    public static final double LAT = 44.4355, LNG = 26.1025;

    public final Application app = RuntimeEnvironment.getApplication();
    public final DispatchServer server;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private ServiceController<DriverService> service;
    private boolean serviceCreated;

    public AppHost() throws Exception {
        // The app is pointed at the server before anything of the app is started or bound.
        server = DispatchServer.start();
        DispatchServer.pointAppAt(server);
        newService();
    }

    /** What a user tapping "allow" grants, and GPS switched on. */
    public AppHost allowAll() {
        // Only these four are granted; any other runtime permission stays denied.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return this;
    }

    public LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    public void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Location.isComplete needs provider, time, elapsed-realtime time and accuracy, so all
        // four are set.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
    }

    private void newService() {
        // A new controller for each service lifetime, because a destroyed service is not created
        // again. The binder comes from this instance, so bindService reaches the same object that
        // start commands go to.
        service = Robolectric.buildService(DriverService.class);
        serviceCreated = false;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DriverService.class), service.get().onBind(null));
    }

    /** Creates, starts or stops DriverService as the app asked, before its messages are handled; a bind only creates it. */
    private void hostService() {
        Intent started;
        // The first start request creates the service. Intents that ShadowBindingContext recorded
        // as binds create it but never reach onStartCommand.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (!serviceCreated) {
                service.create();
                serviceCreated = true;
            }
            if (!ShadowBindingContext.BINDS.remove(started))
                service.withIntent(started).startCommand(0, 1);
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            // A stop with no created service is ignored. Otherwise the next start gets a fresh
            // instance.
            if (serviceCreated) {
                service.destroy();
                newService();
            }
        }
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        activities.add(c);
        c.create().start();
        // Services started in onCreate or onStart are hosted before onResume, and those started
        // while resuming are hosted before returning.
        hostService();
        c.postCreate(null).resume().visible().topActivityResumed(true);
        hostService();
        return c.get();
    }

    /** The activity the app asked for last, opened as the system would; null if none. */
    public Activity follow() throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Intents without an explicit component, such as the gallery pick, are not opened here.
        if (next == null || next.getComponent() == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return launch(cls, next);
    }

    /** Runs the main looper for the given simulated time, letting background work land. */
    public void idle(long millis) {
        hostService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        hostService();
    }

    /** Waits (at most 10 s, the simulated clock keeping pace) for the condition to come true. */
    public boolean await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms simulated time plus 20 ms real sleep. The sleep lets work on
        // background threads finish between rounds.
        for (int i = 0; i < 500; i++) {
            idle(20);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Types e-mail and password into the login screen and presses its button. */
    public void login(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
    }

    /** With a saved session, the launcher's way to the driver's screen, connected to the server. */
    public DriverActivity startDriverScreen() throws Exception {
        DriverActivity driver = openDriverScreen();
        TextView status = driver.findViewById(R.id.upperToastDriver);
        // Connected means the status line shows the waiting-for-orders text.
        if (!await(() -> status.getText().toString().equals(driver.getString(R.string.D_WAITING_ORDERS))))
            throw new AssertionError("not connected: " + status.getText());
        return driver;
    }

    /** The same way to the driver's screen, not waiting for the server's answer to init. */
    public DriverActivity openDriverScreen() throws Exception {
        // The token is one the server issued for EMAIL, so its init can accept it.
        SessionManager.saveSession(EMAIL, server.tokenFor(EMAIL), app);
        // A position exists before the loading screen starts.
        fix(LAT, LNG);
        launch(LoadingScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        return (DriverActivity) next();
    }

    /** The next activity the app opens, while the GPS gives fixes; null if none comes. */
    public Activity next() throws InterruptedException {
        Activity[] next = new Activity[1];
        await(() -> {
            // A fix every round keeps positions coming while the app waits for one.
            fix(LAT, LNG);
            next[0] = followQuietly();
            return next[0] != null;
        });
        return next[0];
    }

    /** The server goes away: it stops, and the app's pooled connections to it are dropped. */
    public void serverDown() throws IOException {
        server.shutdown();
        // Pooled keep-alive sockets would otherwise still point at the closed server. A client
        // without its own pool uses the default one.
        com.squareup.okhttp.ConnectionPool pool = com.talnotix.conceptlib.net.OKHttpClientSingleton.getInstance().getClient().getConnectionPool();
        (pool != null ? pool : com.squareup.okhttp.ConnectionPool.getDefault()).evictAll();
    }

    /** A small JPEG in the app's cache, as the gallery or the camera gives one. */
    public File photo(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        // A 64 by 48 pixel all-blue image, stored as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the gallery button of the ImageUploadView with this id and picks the file, as the gallery answers. */
    public void pickPhoto(Activity activity, int uploadViewId, File file) {
        activity.findViewById(uploadViewId).findViewById(R.id.upload_photo).performClick();
        // The gallery's answer is a file uri, which ImageUpload returns directly as a path.
        Intent pick = shadowOf(app).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The driver's screen as startDriverScreen opens it, once the service has passed it the driver's position. */
    public DriverActivity startDriverScreenLocated() throws Exception {
        DriverActivity driver = startDriverScreen();
        if (!await(() -> {
            fix(LAT, LNG);
            // A fix every round until the service has handed a position to the map controller.
            return driver.mapController.getDriverLocation() != null;
        })) throw new AssertionError("no position on the driver's screen");
        return driver;
    }

    /** The data of the message of this type the app sends next (after clearReceived), or null. */
    public org.json.JSONObject sent(int type) throws InterruptedException {
        // Waits at most 10 seconds, after which the result is null.
        await(() -> server.lastReceived(type) != null);
        org.json.JSONObject m = server.lastReceived(type);
        return m == null ? null : m.optJSONObject("data");
    }

    public Activity followQuietly() {
        try {
            return follow();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean shown(Activity a, int id) {
        // False when the view is missing, or when it or any ancestor is not visible.
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    /** Closes what the app left open (activities, service, server), so statics don't leak into the next test. */
    public void shutdown() throws Exception {
        for (ActivityController<? extends Activity> c : activities) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the app itself
            }
        }
        // A service that was never created is not destroyed.
        if (serviceCreated) service.destroy();
        // the GPS singleton holds this test's application; the next test's has its own location manager
        java.lang.reflect.Field gps = com.raldanex.driver.timers.UpdateLocationTimer.class.getDeclaredField("instance");
        // The field is private, so it must be made accessible before it can be cleared.
        gps.setAccessible(true);
        gps.set(null, null);
        server.shutdown();
    }
}
