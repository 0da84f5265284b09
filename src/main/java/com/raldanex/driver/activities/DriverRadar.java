/*
 * Shows nearby taxis on an osmdroid map centred on the lat and lng extras, refreshing them every
 * five seconds. A self-reposting Runnable on autoUpdateHandler calls getTaxis, which sends the
 * current map centre and redraws markers from the reply; the search button runs the same call with
 * the typed indicative as a filter. Each reply also rebuilds the drivers list, which
 * goToDriverObservations uses to look up an indicative by driver id. onDestroy removes the
 * Runnable so polling stops with the activity.
 */
package com.raldanex.driver.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.controllers.MapController;
import com.raldanex.driver.pojos.Driver;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

public class DriverRadar extends FragmentActivity {

    private MapView map;
    MapController mapController;
    Button search;
    EditText indicativ;
    /**
     * Initial centre built from the lat and lng extras; each defaults to 0 when absent.
     */
    Location location;

    /**
     * Every taxi from the latest reply, whether or not it got a marker; used only to map driver
     * ids to indicatives.
     */
    private ArrayList<Driver> drivers;

    Runnable autoUpdateRunnable;

    final Handler autoUpdateHandler = new Handler();

    /**
     * Indicative filter for getTaxis; empty means show all taxis near the centre. Set only by the
     * search button, so the filter stays in force for later automatic refreshes.
     */
    String searchString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_radar);

        indicativ = (EditText) findViewById(R.id.indicative);
        search = (Button) findViewById(R.id.search);
        map = (MapView) findViewById(R.id.mapDriver);
        mapController = new MapController(this);
        mapController.setActivityRadar(this);
        mapController.addDriversLayoutOverlay();
        drivers = new ArrayList<>();

        View backButton = findViewById(R.id.topBack);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        location = new Location("");
        location.setLatitude(getIntent().getDoubleExtra("lat", 0));
        location.setLongitude(getIntent().getDoubleExtra("lng", 0));
        mapController.setCenter(location);
        Log.d("initial center: "+location.toString());


        autoUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("get taxis");
                getTaxis();
                // Reposting from inside run keeps a 5000 ms cycle; the first run comes from the
                // immediate post below.
                autoUpdateHandler.postDelayed(this, 5000L);
            }
        };

        autoUpdateHandler.post(autoUpdateRunnable);

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();


                searchString = indicativ.getText().toString();
                // Searches at once instead of waiting up to five seconds for the next automatic
                // refresh.
                getTaxis();
            }
        });


        Button observations = (Button) findViewById(R.id.observations);
        observations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is passed as the driver id, so the indicative lookup finds nothing unless a
                // listed driver has id -1.
                goToDriverObservations("-1");
            }
        });

    }

    private void hideKeyboard(){
        //dismiss keyboard
        Log.d("hidekeyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(indicativ.getWindowToken(), 0);
    }

    private void getTaxis(){

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.getToken()));
        // The query uses the map's current centre, not the initial location, so panning or
        // recentring changes which taxis are returned.
        params.add(new Pair<>("lat", "" + map.getMapCenter().getLatitude()));
        params.add(new Pair<>("lng", ""+map.getMapCenter().getLongitude()));

        new JSONReader("https://app.taxi-dispatch.example/api/client-radar.php", params, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // Markers and the driver list are cleared when each response arrives, so two
                // requests in flight do not add their taxis twice.
                mapController.removeAllDrivers();
                drivers.clear();
                if(status) {

                    try {
                        JSONArray taxiJson = result.getJSONObject("data").getJSONArray("taxi");

                        for (int i = 0; i < taxiJson.length(); i++) {
                            JSONObject data = taxiJson.getJSONObject(i);
                            int id = data.getInt("driverID");
                            String name = data.getString("name");
                            String indicative = data.getString("indicative");


                            drivers.add(new Driver(id, indicative));

                            // Both sides are trimmed and compared ignoring case, so " ab12"
                            // matches "AB12". Only the matching taxi gets a marker and the map is
                            // recentred on it, which also moves the centre sent by the next poll.
                            if(!searchString.equals("") && indicative.toLowerCase().trim().equalsIgnoreCase(searchString.toLowerCase().trim()))
                            {
                                double lat = data.getDouble("lat");
                                double lng = data.getDouble("lng");

                                Location location = new Location("");

                                location.setLatitude(lat);
                                location.setLongitude(lng);

                                mapController.addDriverMarker(id, name, location);
                                mapController.setCenter(location);
                                Log.d("center map on indicative: "+indicative+" location:"+location.toString());

                            }

                            if(searchString.equals(""))
                            {
                                double lat = data.getDouble("lat");
                                double lng = data.getDouble("lng");

                                Location location = new Location("");

                                location.setLatitude(lat);
                                location.setLongitude(lng);

                                //add taxi only if it is in the map
                                float[] distanceBetween = new float[3];

                                Location.distanceBetween(map.getMapCenter().getLatitude(),
                                        map.getMapCenter().getLongitude(), lat, lng, distanceBetween);

                                // distanceBetween writes the distance in metres to element 0; it
                                // must be under half of getMapDiagonal plus 250, e.g. a diagonal
                                // of 4000 gives a limit of 2250.
                                if (distanceBetween[0] < mapController.getMapDiagonal() / 2 + 250) {
                                    mapController.addDriverMarker(id, name, location);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A bad field aborts the rest of the reply; markers added before it stay,
                        // and the markers cleared from the previous reply are not restored.
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the Runnable would keep reposting itself and polling after the activity is
        // destroyed.
        autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
    }

    public void goToDriverOrders(final String snippet){

        Intent i = new Intent(this, DriverOrdersIndicative.class);
        // The snippet string becomes the driverID extra read by DriverOrdersIndicative.
        i.putExtra("driverID", snippet);
        startActivity(i);
    }

    public void goToDriverObservations(final String snippet){

        Intent i = new Intent(this, ObservationsActivity.class);
        i.putExtra("driverID", snippet);

        String indicative="";
        for(Driver d: drivers)
        {
            // Integer.parseInt throws NumberFormatException for a non-numeric snippet; the first
            // driver whose id matches supplies the indicative, otherwise it stays empty.
            if(Integer.parseInt(snippet) == d.id)
            {
                indicative = d.indicative; break;
            }
        }

        i.putExtra("indicative", indicative);

        startActivity(i);
    }

}
