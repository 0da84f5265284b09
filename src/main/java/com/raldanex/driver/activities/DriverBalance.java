/*
 * Android screen that fetches the driver's balance from a remote JSON endpoint and shows the total
 * and a subventions value. onCreate binds the views and the back button, then starts the request.
 * The completion callback closes the waiting dialog, colors and labels the total by its sign, and
 * scans the transaction list. The view fields are shared between onCreate and the callback, so
 * they must be bound before the request starts.
 */
package com.raldanex.driver.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.utils.AlertManager;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverBalance extends FragmentActivity {

    private TextView total;
    private TextView total_text;
    private TextView subventions_total;
    /**
     * Created when the request starts and dismissed in the completion callback.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_balance);

        subventions_total = (TextView)findViewById(R.id.subventions_value);
        total = (TextView)findViewById(R.id.total_value);
        total_text = (TextView)findViewById(R.id.total_text);
        ImageButton backButton = (ImageButton)findViewById(R.id.topBack);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Called after the views are bound, because the callback writes to them.
        getBallanceDetails();

    }

    private void getBallanceDetails(){

        // Blocks the screen with an indeterminate dialog until the response arrives.
        progress = ProgressDialog.show(this, "", getResources().getString(R.string.PLEASE_WAIT), true);

        List<Pair<String, String>> params = new ArrayList<>();
        // The session token is the only request parameter.
        params.add(new Pair<String, String>("token", SessionManager.getToken()));

        new JSONReader("https://app.driverhub.example/api/balance-get.php", params, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // Dismissal is skipped if the activity is already finishing, for example after the
                // back button.
                if (!isFinishing()) {
                    progress.dismiss();
                }
                // A null result leaves the screen unchanged apart from the dialog.
                if (result != null) {

                    Log.d(result.toString());
                    if(status) {
                        try {
                            JSONObject data = result.getJSONObject("data");
                            Log.d(data.toString());

                            String total_amount =  data.getString("total_amount");

                            // A negative total is shown as collected, otherwise as amount to pay
                            if(Double.parseDouble(total_amount) < 0) {
                                total.setTextColor(getResources().getColor(R.color.green_text_color));
                                total_text.setText(getString(R.string.balance_total_incasat));
                            }else {
                                total.setTextColor(getResources().getColor(R.color.red_text_color));
                                total_text.setText(getString(R.string.balance_total_plata));
                            }

                            // Example: "-12.5" turns the total green with the collected label and
                            // shows "12.5". The double-to-string conversion shows a whole value of
                            // 10 as "10.0".
                            total.setText("" + Math.abs(Double.parseDouble(total_amount)));

                            JSONArray transactions = data.getJSONArray("transactions");
                            // If several entries match, the last one wins. If none match, the
                            // subventions field keeps its layout text.
                            for (int i = 0; i<transactions.length(); i++) {
                                JSONObject transaction = transactions.getJSONObject(i);
                                // Transaction type 6 carries the subventions value
                                if (transaction.getInt("transaction_type") == 6)
                                    subventions_total.setText(transaction.getString("transaction_value"));
                            }

                        } catch (JSONException e) {
                            // Any text already set before the failing field stays on screen.
                            Log.printStackTrace(e);
                        }

                    }else {
                        // Runs when the result is non-null but the status is false.
                        AlertManager.driverNetError(DriverBalance.this);
                    }
                }
            }
        });

    }

}
