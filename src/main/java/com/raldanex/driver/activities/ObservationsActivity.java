/*
 * Lists indicative reports fetched from the server and lets the driver add or delete them while
 * keeping scheduled notifications in step. The driverID extra selects the mode. With -1, every
 * report is listed, the indicative is shown and the add button is hidden. Any other id lists only
 * reports whose reported driver matches and allows adding. getData clears the list and refills it
 * from the server; it runs on create and after each add or delete. An added report gets a
 * notification scheduled, and a deleted one has its notification cancelled.
 */
package com.raldanex.driver.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.adapters.ObservationsAdapter;
import com.raldanex.driver.controllers.ScheduledNotificationControler;
import com.raldanex.driver.pojos.Observations;
import com.raldanex.driver.utils.AlertManager;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObservationsActivity extends FragmentActivity {
    private ObservationsAdapter adapter;
    /**
     * Backing list shared with the adapter. It is changed in place and followed by
     * notifyDataSetChanged, so the adapter keeps seeing the same list object.
     */
    ArrayList<Observations> observations;
    /**
     * The driverID extra is required, because onCreate calls equalsIgnoreCase on it directly.
     */
    private String driverId = "";
    private String indicative = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.observations_list);

        driverId = getIntent().getStringExtra("driverID");
        indicative = getIntent().getStringExtra("indicative");

        observations = new ArrayList<Observations>();
        adapter = new ObservationsAdapter(this, observations);
        // The indicative is shown only in the all-drivers mode, -1; a single driver's list hides
        // it.
        adapter.setHideIndicative(!(driverId.equalsIgnoreCase("-1")));

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addObservation();
            }
        });

        View backButton = findViewById(R.id.topBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fab.setVisibility(driverId.equalsIgnoreCase("-1") ? View.GONE : View.VISIBLE);
        getData();
    }

    /**
     * The list is cleared before the request so old rows disappear at once, and rows are added
     * only when the listener reports success.
     */
    private void getData() {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("token", SessionManager.getToken()));
        observations.clear();
        adapter.notifyDataSetChanged();
        new JSONReader("https://app.driverapp.example/api/driver-indicative-reports-get.php",
                params,
                new JSONReader.OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject result, boolean status) {
                        if (status) {
                            try {
                                JSONArray observationsList = result.getJSONArray("data");
                                for (int i = 0; i < observationsList.length(); i++) {
                                    Observations observation = new Observations(observationsList.getJSONObject(i));
                                    // Ids are compared as strings; for example, driverId "42"
                                    // keeps a row whose reported_fk_driver_id is 42 and drops one
                                    // with 7.
                                    if (!driverId.equals("-1") && driverId.equals(String.valueOf(observation.reported_fk_driver_id))) {
                                        observations.add(observation);
                                    } else if (driverId.equals("-1")) {
                                        observations.add(observation);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                Log.printStackTrace(e);
                            }
                        }
                    }
                });
    }


    /**
     * AlertManager collects the text and the alert date, and on success these are sent together
     * with the token and driverId. If either value is missing from the dialog's result, the
     * exception is only logged and neither field is added. The request is still sent, and empty
     * strings are carried into the notification.
     */
    private void addObservation() {
        AlertManager.addObservation(ObservationsActivity.this, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                if (status) {
                    Log.d(result);
                    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                    params.add(new Pair<String, String>("token", SessionManager.getToken()));
                    params.add(new Pair<String, String>("driverID", driverId));

                    String observ = "";
                    String date_alarm = "";
                    try {
                        observ = result.getString("observations");
                        date_alarm = result.getString("date_alert");

                        params.add(new Pair<String, String>("observations", observ));
                        params.add(new Pair<String, String>("date_alarm", date_alarm));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Final copies let the inner listener use the values read above.
                    final String finalDate_alarm = date_alarm;
                    final String finalObserv = observ;
                    new JSONReader("https://app.driverapp.example/api/driver-indicative-reports-add.php",
                            params,
                            new JSONReader.OnCompleteListener() {
                                @Override
                                public void onComplete(JSONObject result, boolean status) {
                                    // The list reloads whatever the add request returned.
                                    getData();

                                    if (status) {
                                        Observations obs = new Observations();

                                        // The new row's id comes from the response, and -1 is used
                                        // when the response has none.
                                        int id = result.optInt("id", -1);
                                        obs.indicative = indicative;
                                        obs.id = id;
                                        obs.date_alarm = finalDate_alarm;
                                        obs.observations = finalObserv;
                                        // Integer.valueOf throws NumberFormatException if driverId
                                        // is not numeric; this path runs only when the add button
                                        // is visible, that is, when driverId is not -1.
                                        obs.reported_fk_driver_id = Integer.valueOf(driverId);

                                        // The notification is built from the values sent to the
                                        // server, not from a reloaded row.
                                        ScheduledNotificationControler.scheduleNotification(ObservationsActivity.this, obs);

                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Passes the row's id as text to AlertManager. The notification is cancelled only on success,
     * but the list reloads in either case.
     */
    public void deleteObservation(final Observations item) {
        AlertManager.deleteObservation(ObservationsActivity.this, "" + item.id, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                if (status) {
                    ScheduledNotificationControler.cancelNotification(ObservationsActivity.this, item);
                }
                getData();
            }
        });
    }
}
