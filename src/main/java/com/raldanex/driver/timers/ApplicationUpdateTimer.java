/*
 * Runs a one-off update check for the driver app. startTimer asks
 * ApplicationUpdateActivity.checkForUpdate for a reply and hands the data.driver_apk URL from it
 * to downloadAndInstallUpdate. One shared instance is kept, and it holds the latest
 * DriverActivity.
 */
package com.raldanex.driver.timers;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.activities.ApplicationUpdateActivity;
import com.raldanex.driver.activities.DriverActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationUpdateTimer {


    private static ApplicationUpdateTimer mInstance;

    private DriverActivity driverActivity;

    private ApplicationUpdateTimer(DriverActivity driverActivity) {
        this.driverActivity = driverActivity;
    }

    public static ApplicationUpdateTimer getInstance(DriverActivity driverActivity) {
        if (mInstance == null) {
            mInstance = new ApplicationUpdateTimer(driverActivity);
        }
        // The activity is replaced on every call, not just the first, so the callback uses the
        // activity most recently passed in.
        mInstance.driverActivity = driverActivity;
        return mInstance;
    }

    public void stopTimer() {
    }

    public void startTimer() {
        ApplicationUpdateActivity.checkForUpdate(driverActivity, new JSONReader.OnCompleteListener() {

            @Override
            public void onComplete(JSONObject result, boolean status) {
                // A failed request, a null result or an unavailable driver skips the install. A
                // reply without data or driver_apk throws JSONException, which is only logged.
                if (status && result != null && driverActivity.toggleAvailability.isAvailable()) {
                    try {
                        JSONObject data = result.getJSONObject("data");
                        String url = data.getString("driver_apk");
                        ApplicationUpdateActivity.downloadAndInstallUpdate(url, driverActivity);
                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                    }
                }
            }
        });
    }

}
