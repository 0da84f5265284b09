/*
 * Shows the signed-in driver's order history in a list, loading it in two stages. onCreate binds
 * an adapter to the shared orders list and calls getDriverOrders, which fetches the orders with
 * the session token, fills the list and then calls getOrdersPhotos. That step sends one photo
 * request per distinct client id and stores each returned path in the ids map. The count field
 * tallies the replies, and once it equals the map size the photos are copied onto the orders and
 * the list is redrawn.
 */
package com.raldanex.driver.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.adapters.OrdersListAdapter;
import com.raldanex.driver.pojos.HistoryOrder;
import com.raldanex.driver.utils.AlertManager;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverOrders extends FragmentActivity {

    /**
     * Number of photo replies received, successful or not; compared with ids.size() to tell when
     * every request has answered.
     */
    int count = 0;
    /**
     * Maps each distinct client id to its photo path; each id starts with an empty string that is
     * overwritten only when that client's photo request succeeds.
     */
    HashMap<Integer, String> ids = new HashMap<>();

    private ArrayList<HistoryOrder> orders;
    private OrdersListAdapter adapter;
    private ProgressDialog progress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_list_orders);
        View backButton = findViewById(R.id.topBack);
        ListView listView = (ListView) findViewById(R.id.listview);
        orders = new ArrayList<>();
        adapter = new OrdersListAdapter(this, orders);
        listView.setAdapter(adapter);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getDriverOrders();
    }

    private void getDriverOrders() {

        // A modal, indeterminate spinner is shown until the order reply arrives; the callback
        // dismisses it only while the activity is not finishing.
        progress = ProgressDialog.show(this, "", getResources().getString(R.string.PLEASE_WAIT), true);
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.getToken()));

        new JSONReader("https://app.taxi-dispatch.example/api/driver-orders-get.php",params, new JSONReader.OnCompleteListener() {

            @Override
            public void onComplete(JSONObject result, boolean status) {

                if(progress != null && !isFinishing()) {
                    progress.dismiss();
                }

                if(status) {
                    Log.d("driver-orders-get result" + result.toString());

                    try {
                        JSONArray ordersList = result.getJSONArray("data");
                        HistoryOrder order = null;
                        for (int i = 0; i < ordersList.length(); i++) {
                            order = new HistoryOrder(ordersList.getJSONObject(i));
                            orders.add(order);
                        }
                        adapter.notifyDataSetChanged();

                        // Photos are requested only after the list is filled, because
                        // getOrdersPhotos reads the client ids from orders.
                        getOrdersPhotos();
                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                        // A malformed reply (no data array or a bad element) shows the same
                        // network error alert as a failed request; orders added before the bad
                        // element stay in the list.
                        AlertManager.driverNetError(DriverOrders.this);
                    }
                }
                else
                {
                    AlertManager.driverNetError(DriverOrders.this);
                }
            }
        });
    }

    private void getOrdersPhotos(){

        for(HistoryOrder order: orders){
            // Duplicate client ids collapse into one key, so three orders from the same client
            // trigger a single photo request; with no orders no request is sent at all.
            ids.put(order.clientId, "");
        }

        for(Integer id: ids.keySet()){
            getPhoto(id);
        }
    }

    private void getPhoto(final int id){

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.getToken()));
        params.add(new Pair<>("clientId", ""+id));

        new JSONReader("https://app.taxi-dispatch.example/api/selected-client-get.php", params, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {

                // Counted before the status check so failed replies still advance toward
                // completion; otherwise one failure would keep the photos from ever being applied.
                count++;
                if(status) {
                    try {
                        String pathToImage = result.getJSONObject("data").getString("photo");

                        ids.put(id, pathToImage);

                    } catch (Exception e) {
                        Log.printStackTrace(e);
                    }
                }

                // Example: orders from clients 4, 4 and 9 give two keys, so photos are applied on
                // the second reply; a client whose request failed keeps an empty path.
                if(count == ids.size()){

                    //set orders photos
                    for(HistoryOrder order: orders){
                        order.photo = ids.get(order.clientId);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
