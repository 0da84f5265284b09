/*
 * Shows or hides a no-connectivity view when the system reports a connectivity change. The view
 * and the flag are static, so every instance shares them. Creating one instance with a view arms
 * all receivers, including ones made with the no-argument constructor.
 */
package com.raldanex.driver.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.talnotix.conceptlib.utils.Log;

/**
 * detecteaza schimbarile de conectivitate la retea
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static View alertNoConnectivity;
    /**
     * Starts false and is only ever set to true, by the constructor that takes a view.
     */
    private static boolean attepmtReconect = false;

    public NetworkStateReceiver() {
    }

    public NetworkStateReceiver(View alertNoConnectivity) {
        attepmtReconect = true;
        NetworkStateReceiver.alertNoConnectivity = alertNoConnectivity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("Network connectivity change");
        if (attepmtReconect) {
            // Broadcasts without extras are ignored.
            if (intent.getExtras() != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                // Connecting counts as connected, so the alert hides early. The no-network case is
                // acted on only when the broadcast says so explicitly.
                if (ni != null && ni.isConnectedOrConnecting()) {
                    Log.i("Network " + ni.getTypeName() + " connected");
                    reenabledConectivity();
                } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d("There's no network connectivity");
                    alertNoConnectivity();
                }
            }
        }
    }

    /**
     * porneste alerta de no connectivity
     * in caz ca nu exista conexiune
     */
    public static void alertNoConnectivity(){
        // Shows nothing until a view has been registered by the view-taking constructor.
        if (alertNoConnectivity != null && attepmtReconect) {
            alertNoConnectivity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * dezactiveaza alerta de no connectivity
     * cand revine conexiunea
     */
    public static void  reenabledConectivity() {
        // Unlike alertNoConnectivity, this does not check the flag. INVISIBLE keeps the view's
        // layout space.
        if (alertNoConnectivity != null) {
            alertNoConnectivity.setVisibility(View.INVISIBLE);
        }
    }

}
