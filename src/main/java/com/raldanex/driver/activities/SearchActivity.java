/*
 * Lets the driver type a town, street and number, then geocodes the combined address on a
 * background thread and marks it on the map. The found coordinates go back to the caller as lat
 * and lng extras. On create, a shared wait dialog is shown, the map is centred on the last known
 * location, and a GPSProvider places the driver marker on its first fix. Town names come from
 * ServerData's city list. Street suggestions are downloaded by GetSuggestions after the location
 * details request finishes, and are offered when the town is empty or contains bucuresti.
 */
package com.raldanex.driver.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.net.OKHttpClientSingleton;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.controllers.MapController;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.utils.CustomArrayAdapter;
import com.raldanex.driver.utils.GPSProvider;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends FragmentActivity {
    private MapController mapController;
    private String searchString;
    private AutoCompleteTextView search_town;
    private AutoCompleteTextView search_street;
    /**
     * The last geocoded point. It stays null until a search succeeds, and while it is null
     * Navigate returns RESULT_CANCELED.
     */
    private Location location = null;
    private GPSProvider gpsLocation;
    private ProgressDialog pd;
    /**
     * Filled by GetSuggestions and wrapped by both adapters built over it, so entries are appended
     * to one shared list.
     */
    private final ArrayList<String> sugestions = new ArrayList<String>();
    /**
     * Created on focus if still null, or replaced by GetSuggestions with a CustomArrayAdapter when
     * the download finishes.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        // Shown here and first dismissed by GetSuggestions, so it covers the wait for the town
        // list and the street suggestions; ReverseGeocoder shows the same dialog again.
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getString(R.string.PLEASE_WAIT));
        pd.show();

        mapController = new MapController(this);
        centerLocation();
        setupButtons();

        // Places the driver marker on the first non-null fix, then stops listening.
        gpsLocation = new GPSProvider(SearchActivity.this, new GPSProvider.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                if (location != null) {
                    mapController.updateDriverMarker(location);
                    gpsLocation.disconnect();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A provider still waiting for its first fix stops listening with the screen.
        gpsLocation.disconnect();
        super.onDestroy();
    }

    private void setupButtons() {
        View backButton = findViewById(R.id.topBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final EditText search_nr = (EditText) findViewById(R.id.search_nr);
        search_town = (AutoCompleteTextView) findViewById(R.id.search_town);
        // Town suggestions appear after one typed character; street suggestions need four, set
        // below.
        search_town.setThreshold(1);

        // The suggestion download starts inside this callback whether or not the details arrived,
        // so the wait dialog is dismissed even when this request fails.
        ServerData.getInstance().getLocationDetails(new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                if (status) {
                    search_town.setText(ServerData.getInstance().getCurrentCity().name);

                    // On failure neither the prefilled town nor this adapter is set, and the town
                    // field offers no suggestions.
                    ArrayList<String> values = ServerData.getInstance().getCities("Romania");
                    final ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(SearchActivity.this,
                            android.R.layout.simple_dropdown_item_1line, values
                    );
                    Log.d(values.toString());
                    search_town.setAdapter(myAdapter);
                }

                new GetSuggestions().execute();
            }
        });

        search_street = (AutoCompleteTextView) findViewById(R.id.search_street);
        search_street.setThreshold(4);

        search_street.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The adapter is chosen each time the street field gains focus, so after the town
                // is changed it is updated on the next focus.
                if (hasFocus) {
                    // Street suggestions are only offered for Bucuresti
                    if (search_town.getText().toString().length() > 0 && !search_town.getText().toString().toLowerCase().contains("bucuresti")) {
                        // A non-empty town that does not contain bucuresti in any case gets an
                        // empty adapter, so no street suggestions show; an empty town falls
                        // through to the full list. For example, "Bucuresti Sector 3" matches.
                        List<String> values = new ArrayList<String>();
                        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(SearchActivity.this,
                                android.R.layout.simple_dropdown_item_1line, values);
                        search_street.setAdapter(myAdapter);
                    } else {
                        // The adapter is built here only when GetSuggestions has not set one yet,
                        // and it wraps the same sugestions list.
                        if (adapter == null) {
                            adapter = new ArrayAdapter<String>(SearchActivity.this, android.R.layout.simple_dropdown_item_1line, sugestions);
                        }
                        search_street.setAdapter(adapter);
                    }
                }
            }
        });

        // Enter or the D-pad centre key in the town field moves focus to the street field.
        search_town.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            search_street.requestFocus();
                            return true;

                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Enter in the street field runs the same search as the search button.
        search_street.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // The address is country, town, then street and number: for example,
                            // town Cluj, street Memorandumului and number 5 give "Romania, Cluj,
                            // Memorandumului 5". Empty fields leave their separators in place.
                            searchString = "Romania, " + search_town.getText().toString() + ", " + search_street.getText().toString() + " " + search_nr.getText().toString();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(search_street.getWindowToken(), 0);
                            new ReverseGeocoder().execute(searchString);
                            return true;

                        default:
                            break;
                    }
                }
                return false;
            }
        });

        View btnSearch = findViewById(R.id.search_btn);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchString = "Romania, " + search_town.getText().toString() + ", " + search_street.getText().toString() + " " + search_nr.getText().toString();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_street.getWindowToken(), 0);
                new ReverseGeocoder().execute(searchString);
            }
        });

        View btnNavigate = findViewById(R.id.search_navigate);
        btnNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates are returned only after a successful search; otherwise the
                // caller gets RESULT_CANCELED with no data.
                if (location != null) {
                    Intent i = new Intent();
                    i.putExtra("lat", location.getLatitude());
                    i.putExtra("lng", location.getLongitude());
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
    }

    /**
     * Passes GPSProvider's last known location to setCenter so the map has a position before the
     * first fix arrives.
     */
    private void centerLocation() {
        Location lastKnown = GPSProvider.getLastLocation(SearchActivity.this);
        mapController.setCenter(lastKnown, 17);
    }

    /**
     * Turns an address string into coordinates: Geocoder is asked for at most one match, and its
     * latitude and longitude become a Location. The result is null when there is no match or an
     * IOException occurs.
     */
    private class ReverseGeocoder extends AsyncTask<String, String, Location> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared dialog again for each search.
            pd.show();
        }

        @Override
        protected Location doInBackground(String... arg0) {
            try {
                Location geopoint = null;
                Geocoder coder = new Geocoder(SearchActivity.this);
                Log.d(arg0[0]);
                List<Address> address = coder.getFromLocationName(arg0[0], 1);
                if (address.size() > 0) {
                    geopoint = new Location("");
                    geopoint.setLatitude(address.get(0).getLatitude());
                    geopoint.setLongitude(address.get(0).getLongitude());

                    Log.d(geopoint.toString());
                }
                return geopoint;
            } catch (IOException e) {
                Log.printStackTrace(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Location res) {
            super.onPostExecute(res);
            // Dismissal is skipped when the activity is finishing, because the task can end after
            // the screen has closed.
            if (!SearchActivity.this.isFinishing()) {
                pd.dismiss();
            }
            if (res != null) {
                // A found point replaces the previous order marker and becomes the order location,
                // and the client marker is drawn with the driver's location. The point is then
                // stored for the Navigate button.
                mapController.removeOrderMarker();
                mapController.setOrderLocation(res);
                mapController.updateClientMarker(res, mapController.getDriverLocation());
                location = res;
            } else {
                Toast.makeText(SearchActivity.this, "Adresa nu a fost gasita", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the street list with a synchronous OkHttp call on the background thread. The body is
     * read only on success and is closed otherwise, which releases the connection. It returns null
     * on an HTTP error or an IOException, and then no suggestions are added.
     */
    private class GetSuggestions extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String result = null;

            try {
                Request request = new Request.Builder()
                        .url("http://osm2.streetmaps.example/suggestions/?q=all")
                        .get()
                        .build();
                Response response = OKHttpClientSingleton.getInstance().getClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    result = response.body().string();
                } else {
                    response.body().close();
                }
            } catch (IOException e) {
                Log.printStackTrace(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!SearchActivity.this.isFinishing()) {
                pd.dismiss();
            }
            if (result != null) {
                try {
                    JSONArray resultArray = new JSONArray(result);
                    for (int i = 0; i < resultArray.length(); i++) {
                        // For example, "Ștefan" becomes "Stefan": NFD splits off the accent marks,
                        // and the regex drops every non-ASCII character.
                        String s = resultArray.getString(i);
                        // Strip diacritics so suggestions match plain ASCII input
                        sugestions.add(Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
                    }
                    // A new adapter replaces whatever the focus listener built and is set without
                    // checking the town; the town rule applies again on the next focus change.
                    adapter = new CustomArrayAdapter(SearchActivity.this, android.R.layout.simple_dropdown_item_1line, sugestions);
                    search_street.setAdapter(adapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
