/*
 * Splash screen that blocks startup until the app's runtime permissions and, on API 23 and later,
 * drawing over other apps are allowed. It then sends the user to the driver screen or to login.
 * Missing permissions lead to an alert, then the overlay settings screen (request 101) and the
 * runtime request (request 1), whose results call proceed or finish. proceed reads any push alert
 * text, then waits timeout ms before taking the signed-in or signed-out path. The signed-in path
 * requires GPS to be on, waits for a location, then loads the driver profile and the current city
 * before opening DriverActivity. A failure in either request offers a retry that runs the location
 * path again.
 */
package com.raldanex.driver.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.utils.AlertManager;
import com.raldanex.driver.utils.GPSProvider;
import com.raldanex.driver.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingScreenActivity extends FragmentActivity {

    /**
     * Delay in milliseconds before each navigation.
     */
    private final long timeout = 1500;
    /**
     * Created only once GPS is enabled; disconnected after the first non-null fix or when the
     * screen is destroyed.
     */
    private GPSProvider gpsLocation;
    /**
     * Made visible as soon as the signed-in path starts waiting for a location.
     */
    private View waitingForLocation;
    /**
     * Built in proceed and shared by both retry alerts: status true runs continueToMain again,
     * anything else closes the screen.
     */
    private JSONReader.OnCompleteListener retryListener;
    /**
     * Alert text from push data, forwarded to DriverActivity; stays empty when no push data
     * arrived or it failed to parse.
     */
    private String pushMessage ="";
    /**
     * Set only when every runtime permission came back granted but the overlay was still missing,
     * so that the overlay screen's result decides.
     */
    private boolean waitingForOverlay = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.enableWriteToFile("gtiDriver", 7);
        setContentView(R.layout.splash_screen);

        waitingForLocation = findViewById(R.id.waitingForLocation);

        // With everything already allowed, no prompt is shown.
        if (checkPermissions()) {
            proceed();
        } else {
            AlertManager.alertPermissions(this, new AlertManager.OnAlertPermissionListener() {
                @Override
                public void onPositiveClick() {
                    // On API 23 and later, drawing over other apps needs its own settings screen.
                    // It is opened before the runtime request, and both then run at the same time.
                    // When the runtime permissions come back granted before the overlay is
                    // allowed, its result (request 101) decides.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(LoadingScreenActivity.this)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + LoadingScreenActivity.this.getPackageName()));
                            startActivityForResult(intent, 101);
                        }
                    }
                    ActivityCompat.requestPermissions(
                            LoadingScreenActivity.this,
                            new String[]{
                                    "android.permission.WRITE_EXTERNAL_STORAGE",
                                    "android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.READ_PHONE_STATE",
                                    "android.permission.GET_ACCOUNTS"
                            }, 1);

                }
            });
        }




    }



    /**
     * True only when all four runtime permissions are granted. On API 23 and later the overlay
     * must also be allowed; below that the overlay is not checked.
     */
    private boolean checkPermissions() {
        boolean permissions = false;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, "android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED
                ) {

            permissions = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(Settings.canDrawOverlays(this) + " overlays");
            permissions = permissions && Settings.canDrawOverlays(this);
        }
        return permissions;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from location settings: signed-in users go back through continueToMain after
        // the delay, which checks GPS again and may prompt again. Others go to login.
        if (requestCode == 111) {
            if(SessionManager.isLoggedIn()){
                hackSoftGoToMain();
            }else {
                hackSoftGoToLogin();
            }
        }
        // Ignored until the runtime result has set waitingForOverlay; if that result has not
        // arrived yet, onRequestPermissionsResult decides instead.
        if (requestCode == 101 && waitingForOverlay) {
            if (checkPermissions()) {
                proceed();
            } else {
                finish();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {

                // If any permission is denied, the activity closes instead of asking again. With
                // all granted but the overlay not yet allowed, the overlay screen's result decides.
                boolean granted = grantResults.length > 0;
                // An empty result array, such as from a cancelled request, counts as denied.
                for (int result : grantResults)
                    granted = granted && result == PackageManager.PERMISSION_GRANTED;
                if (checkPermissions()) {
                    proceed();
                } else if (granted) {
                    waitingForOverlay = true;
                } else {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Must run only once all permissions are allowed. The signed-in and signed-out paths both
     * leave this screen after the delay.
     */
    private  void proceed(){
        retryListener = new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                if (status)
                    continueToMain();
                else
                    finish();
            }
        };

        // Push data is parsed as JSON and only its "alert" string is kept; a parse failure is
        // logged and leaves pushMessage as it was.
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey("com.parse.Data")) {
            try {
                JSONObject data = new JSONObject(getIntent().getExtras().getString("com.parse.Data"));
                pushMessage = data.getString("alert");
            } catch (JSONException e) {
                Log.printStackTrace(e);
            }
        }
        Log.d("onCreate");
        Log.d("SessionManager.isLoggedIn()" + SessionManager.isLoggedIn());
        if (SessionManager.isLoggedIn()) {
            goToMain();
        } else {
            goToLogin();
        }
    }

    /**
     * Same delayed continueToMain as goToMain, reached after returning from location settings.
     */
    private void hackSoftGoToMain() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                continueToMain();
            }
        }, timeout);
    }

    private void goToMain() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                continueToMain();
            }
        }, timeout);
    }

    /**
     * After the delay, finishes this screen with RESULT_OK and opens login.
     */
    private void goToLogin() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("continueToMain");
                setResult(Activity.RESULT_OK);
                finish();
                startActivity(new Intent(LoadingScreenActivity.this, LoginActivity.class));
            }
        }, timeout);
    }

    /**
     * Shows the waiting view and checks whether GPS is among the allowed location providers. If it
     * is not, the user is asked to enable it. Otherwise the code waits for a fix and then loads
     * profile and city in order.
     */
    private void continueToMain() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitingForLocation.setVisibility(View.VISIBLE);
            }
        });
        if (!Settings.Secure.getString(getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) {
            // status false closes the screen; true opens location settings under request 111,
            // handled in onActivityResult.
            AlertManager.verifyAccesLocationEnabled(this,
                    new JSONReader.OnCompleteListener() {
                        @Override
                        public void onComplete(JSONObject result, boolean status) {
                            if (!status) {
                                finish();
                            } else {
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 111);
                            }
                        }
                    });

        } else {
            // Null locations are ignored, so the provider keeps waiting for a real fix.
            gpsLocation = new GPSProvider(this, new GPSProvider.LocationResult() {


                @Override
                public void gotLocation(final Location location) {
                    if (location != null) {
                        // Stops updates at the first fix so later fixes do not start the server
                        // chain again.
                        gpsLocation.disconnect();
                        ServerData.getInstance().getDriverProfile(new JSONReader.OnCompleteListener() {
                            @Override
                            public void onComplete(JSONObject result, boolean status) {
                                if (status) {
                                    // The city lookup runs only after the profile request
                                    // succeeds, and uses the same fix.
                                    ServerData.getInstance().getCurrentCity(location, new JSONReader.OnCompleteListener() {
                                        @Override
                                        public void onComplete(JSONObject result, boolean status) {
                                            if (status) {
                                                Log.d("continueToMain");
                                                setResult(Activity.RESULT_OK);
                                                // Finishes this screen before opening
                                                // DriverActivity, which receives the push alert text
                                                // as pushData.
                                                finish();
                                                startActivity(new Intent(LoadingScreenActivity.this, DriverActivity.class)
                                                        .putExtra("pushData", pushMessage));
                                            } else {
                                                // A failed city lookup offers a retry that restarts
                                                // from the GPS check, not from the profile request.
                                                AlertManager.alertRetry(LoadingScreenActivity.this, retryListener);
                                            }
                                        }
                                    });

                                } else {
                                    AlertManager.alertRetry(LoadingScreenActivity.this, retryListener);
                                }
                            }
                        });
                    }
                }

            });
        }
    }

    @Override
    protected void onDestroy() {
        // A provider still waiting for its first fix stops listening with the screen.
        if (gpsLocation != null)
            gpsLocation.disconnect();
        super.onDestroy();
    }

    /**
     * Delayed continueToLogin, used after returning from location settings while signed out.
     */
    private void hackSoftGoToLogin() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                continueToLogin();
            }
        }, timeout);
    }

    /**
     * Same steps as goToLogin's delayed body, run immediately.
     */
    private void continueToLogin() {
        Log.d("continueToMain");
        setResult(Activity.RESULT_OK);
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

}
