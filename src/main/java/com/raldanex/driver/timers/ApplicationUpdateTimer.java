package com.raldanex.driver.timers;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.activities.ApplicationUpdateActivity;
import com.raldanex.driver.activities.DriverActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationUpdateTimer {


    private static ApplicationUpdateTimer mInstance;

    private DriverActivity mtd;

    private ApplicationUpdateTimer(DriverActivity mtd) {
        this.mtd = mtd;
    }

    public static ApplicationUpdateTimer getInstance(DriverActivity mtd) {
        if (mInstance == null) {
            mInstance = new ApplicationUpdateTimer(mtd);
        }
        mInstance.mtd = mtd;
        return mInstance;
    }

    public void stopTimer() {
    }

    public void startTimer() {
        ApplicationUpdateActivity.checkForUpdate(mtd, new JSONReader.OnCompleteListener() {

            @Override
            public void onComplete(JSONObject result, boolean status) {
                if (status && result != null && mtd.toggleAvailability.isAvailable()) {
                    try {
                        JSONObject data = result.getJSONObject("data");
                        String url = data.getString("driver_apk");
                        ApplicationUpdateActivity.downloadAndInstallUpdate(url, mtd);
                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                    }
                }
            }
        });
    }

}
