/*
 * Lists the orders of one driver, whose id arrives in the driverID intent extra. onCreate binds an
 * adapter to an empty list, then posts the session token and that id to the indicative-orders
 * endpoint. The reply's data array is turned into DriverOrder items and the list is redrawn. A
 * failed request leaves the list empty without any alert.
 */
package com.raldanex.driver.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import com.talnotix.conceptlib.net.JSONReader;
import com.raldanex.driver.R;
import com.raldanex.driver.adapters.DriverOrdersAdapter;
import com.raldanex.driver.pojos.DriverOrder;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverOrdersIndicative extends FragmentActivity {

    ArrayList<DriverOrder> driverOrders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.driver_list_orders);
        ListView listView = (ListView) findViewById(R.id.listview);
        driverOrders = new ArrayList<>();

        // Null if the launching intent has no driverID extra; DriverRadar.goToDriverOrders
        // supplies it as a string.
        String driverID  = getIntent().getStringExtra("driverID");

        DriverOrdersAdapter adapter = new DriverOrdersAdapter(this, driverOrders);
        listView.setAdapter(adapter);

        ArrayList<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.getToken()));
        params.add(new Pair<>("driverID", driverID));

        View backButton = findViewById(R.id.topBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // The request is started once in onCreate; the shown code has no way to refresh the list
        // afterwards.
        new JSONReader("https://app.taxi-dispatch.example/api/driver-indicative-orders.php", params, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                if(status)
                {
                    try {
                        JSONArray data = result.getJSONArray("data");

                        //parsing the json received from server
                        for(int i = 0; i < data.length(); i++){
                            JSONObject order = data.getJSONObject(i);
                            driverOrders.add(new DriverOrder(order));
                        }

                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // A parse error stops at the bad element; items added before it stay in
                        // the list but the adapter is not notified of them.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
