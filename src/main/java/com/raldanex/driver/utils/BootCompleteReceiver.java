/*
 * On a received broadcast, fetches the driver's observations with the session token. For each
 * observation returned, it cancels and then schedules its notification through
 * ScheduledNotificationControler. The broadcast's PendingResult is finished inside the request
 * callback once that work ends.
 */
package com.raldanex.driver.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.controllers.ScheduledNotificationControler;
import com.raldanex.driver.pojos.Observations;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("boot complete! getting observations");
        ArrayList<Pair<String, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<String, String>("token", SessionManager.getToken()));
        // keeps the receiver alive until the observations are scheduled
        final PendingResult pendingResult = goAsync();
        new JSONReader("https://app.driver-backend.example/api/driver-indicative-reports-get.php", pairs,
                new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                Log.d("observations request sucessful");
                // With status false no data is read, and finish() still runs below.
                if (status) {
                    try {
                        JSONArray observationsArray = result.getJSONArray("data");
                        // Each array entry becomes an Observations object. A malformed entry
                        // throws JSONException, which ends the loop, so later entries are not
                        // scheduled.
                        for (int i = 0; i < observationsArray.length(); i++) {
                            Observations obs = new Observations(observationsArray.getJSONObject(i));
                            //execute send schedule
                            ScheduledNotificationControler.cancelNotification(context, obs);
                            ScheduledNotificationControler.scheduleNotification(context, obs);
                            Log.d("got observation: " + obs.toString());
                        }
                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                    }
                }
                // This sits after the try/catch, so the PendingResult is finished on success, on
                // failed status and on JSON errors alike. Without it the broadcast would stay
                // pending.
                pendingResult.finish();
            }
        });
    }
}
