/*
 * Drives the on-screen panel for an accepted order, from approaching the client through pickup to
 * drop-off. setOngoingOrder binds the views and click listeners for the given order and starts a
 * countdown on the pickup button. When that countdown runs out, a chronometer counts the waiting
 * time upward, and a delayed alert fires after three minutes if the same order is still shown.
 * updateDistance, fed with driver locations, refreshes the route distance at most every 30 seconds
 * and decides whether pickup is allowed. A pickup click swaps the ongoing panel for the drop bar
 * and reports to the activity. The order, the buzz count, the chronometer flag, the radius flag
 * and the route timestamp are state shared across these calls.
 */
package com.raldanex.driver.controllers;

import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.components.TimedButton;
import com.raldanex.driver.net.RouteTask;
import com.raldanex.driver.pojos.Order;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.utils.AlertManager;
import com.raldanex.driver.utils.SessionManager;
import com.raldanex.driver.utils.SoundsManager;

import java.util.ArrayList;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

public class OngoingControler {
    private final DriverActivity context;

    private final RelativeLayout onGoingLayout;
    private final LinearLayout confirmedOrderBar;
    private final TextView pleaseCall;
    private final TextView navigation;

    /**
     * Set by setOngoingOrder and kept after hideOnGoingLayout, which is why getCurrentOrderPicked
     * can still return it while getCurrentOrder returns null.
     */
    private Order order;

    /**
     * These views are looked up in setOngoingOrder, not the constructor, so they stay null until
     * the first order is shown; hideDetails checks clientName and distanceWrapper for that reason.
     */
    private Button buzz;
    private Button lateOneMinute;
    private Button messageButton;
    private TextView observations;
    private Chronometer chronometer;
    private View distanceWrapper;
    private TimedButton pickup;
    private TextView clientName;
    private TextView clientDistance;

    /**
     * Buzz presses left for the current order; it is reset to 3 per order, each press decrements
     * it, and the button is disabled at 0.
     */
    private int maxBuzz = 3;
    /**
     * Written by updateDistance; while false, pickup clicks are ignored, so pickup is impossible
     * until a location update has arrived for the shown order.
     */
    private boolean withinPickupRadius = false;
    /**
     * Guards every chronometer.stop so that only a chronometer started by onTimeout is stopped,
     * and the flag is cleared each time.
     */
    private boolean isChronometerStarted = false;
    /**
     * Wall-clock millis of the last route request; 0 means none yet, so the first updateDistance
     * call requests a route at once.
     */
    private double timestamp = 0;

    /**
     * Only views that persist across orders are looked up here, which relies on the activity's
     * content view already holding these ids.
     */
    public OngoingControler(DriverActivity context){
        this.context = context;
        onGoingLayout = (RelativeLayout) context.findViewById(R.id.onGoingLayout);
        confirmedOrderBar = (LinearLayout) context.findViewById(R.id.confirmedOrderBar);
        pleaseCall = (TextView) context.findViewById(R.id.callClient);
        navigation = (TextView) context.findViewById(R.id.startNavigation);
    }

    public void setOngoingOrder(final Order order){
        this.order = order;
        maxBuzz = 3;

        // The sound plays only when the panel was hidden, so calling again while it is shown
        // replaces the order silently.
        if(!isOnGoingLayoutShown())
            SoundsManager.playOrderAccepted(context);

        hideDropBar();
        showOnGoingLayout();

        Log.d("show ongoing order: "+order.toString());

        final TextView clientAddress = (TextView)context.findViewById(R.id.address);

        clientName = (TextView)context.findViewById(R.id.clientName);
        clientDistance = (TextView)context.findViewById(R.id.clientDistance);
        final ImageView order_animal = (ImageView)context.findViewById(R.id.order_animal);
        final ImageView order_ac = (ImageView)context.findViewById(R.id.order_ac);
        final ImageView order_fumator = (ImageView)context.findViewById(R.id.order_fumator);
        final TextView destination = (TextView)context.findViewById(R.id.destination);
        observations = (TextView)context.findViewById(R.id.observations);

        buzz = (Button)context.findViewById(R.id.buzzButton);
        lateOneMinute = (Button)context.findViewById(R.id.lateOneMinute);
        messageButton = (Button)context.findViewById(R.id.messageButton);
        pickup = (TimedButton)context.findViewById(R.id.pickup);
        final Button orderNotShowedButton = (Button)context.findViewById(R.id.orderNotShowedButton);
        Button drop = (Button) context.findViewById(R.id.dropClient);
        TextView orderDriverClient = (TextView) context.findViewById(R.id.orderClientName);
        final ImageView toggleDetails = (ImageView) context.findViewById(R.id.toggleDetails);
        final LinearLayout details = (LinearLayout) context.findViewById(R.id.hideDetails);
        chronometer = (Chronometer)context.findViewById(R.id.chronometer);
        distanceWrapper = context.findViewById(R.id.distanceWrapper);

        // Called here because clientName and distanceWrapper have just been looked up and may have
        // been null before.
        hideDetails();
        Log.d(order.observations);

        //setup markers
        final Location orderLocation = new Location("");
        orderLocation.setLatitude(order.lat);
        orderLocation.setLongitude(order.lng);
        context.mapController.setOrderLocation(orderLocation);

        // The not-showed button unlocks only in onTimeout; lateOneMinute disables itself after one
        // use, so it is re-enabled for each new order.
        orderNotShowedButton.setEnabled(false);
        lateOneMinute.setEnabled(true);

        String address;

        // For example, address "Main", nr "5", unit "B" and building "2" give "Main 5, <D_BLOCK>:
        // B, <D_UNIT>: 2"; empty unit or building parts are left out.
        address = order.address + " " + order.nr;

        if(order.unit.length()>0) {
            address += ", " + context.getString(R.string.D_BLOCK);
            address += ": " + order.unit;
        }

        if(order.building.length()>0) {
            address += ", " + context.getString(R.string.D_UNIT);
            address += ": " + order.building;
        }

        clientAddress.setText(address);
        destination.setVisibility(View.GONE);
        clientName.setText(order.name);
        orderDriverClient.setText(order.name);

        // Fixed notes are appended for dest_type 3 and for a positive payInitialDistance, and the
        // text is shown only if it is non-empty and the user setting does not hide observations.
        String obs = order.observations;
        if(order.dest_type == 3)
            obs = obs + ";rovinieta";

        if(order.payInitialDistance>0)
            obs = obs + " ;puteti porni aparatul";

        if(obs.length()>0 && !SessionManager.getHideObservations(context)) {
            observations.setVisibility(View.VISIBLE);
            observations.setText(obs);
        } else
            observations.setVisibility(View.GONE);

        // order.distance is treated as metres: 850 is shown as metres, while 1500 becomes 1.5
        // formatted with DISTANCE_FORMAT plus " km".
        if (order.distance < 1000) {
            clientDistance.setText(context.getString(R.string.DISTANCE_FORMAT, order.distance) + " m");
        } else {
            clientDistance.setText(context.getString(R.string.DISTANCE_FORMAT, order.distance / 1000.0) + " km");
        }

        if (order.opt_animal)
            order_animal.setVisibility(View.VISIBLE);
        else
            order_animal.setVisibility(View.INVISIBLE);

        if (order.opt_ac)
            order_ac.setVisibility(View.VISIBLE);
        else
            order_ac.setVisibility(View.INVISIBLE);

        if (order.opt_smoking)
            order_fumator.setVisibility(View.VISIBLE);
        else
            order_fumator.setVisibility(View.INVISIBLE);

        // The timer is stopped before its timeout is reset so a countdown left from the previous
        // order does not keep running; the estimate is taken as seconds, as lateOneMinute adds 60
        // to it.
        pickup.stopTimer();
        pickup.setTimeout(order.estimate);
        pickup.setListener(new TimedButton.TimedButtonInterface() {
            @Override
            public void onTimeout() {
                // Once the countdown reaches zero, the label is pinned at 00:00 and the driver may
                // now report the client as not present.
                pickup.setText(String.format("("+ "%02d:%02d"+ ") "+ context.getString(R.string.D_PICKUP), 0, 0));
                orderNotShowedButton.setEnabled(true);

                Handler handler = new Handler();
                Runnable runnable3M = new Runnable() {
                    @Override
                    public void run() {
                        // The identity check against getCurrentOrder keeps the alert from firing
                        // after pickup, after the panel is hidden, or for a later order.
                        if (isOnGoingLayoutShown() && getCurrentOrder() == order) {
                            AlertManager.alert3Minutes(context);
                        }
                    }
                };
                handler.postDelayed(runnable3M, 180000); //3 minutes

                // The chronometer counts up from now, and each tick rewrites the pickup label with
                // the waiting time: 135 seconds gives mins 2 and secs 15, shown as "(02:15)".
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        int time = (int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000);
                        int mins = (time / 60);
                        int secs = time - mins * 60;

                        pickup.setText(String.format("(" + "%02d:%02d" + ") " + context.getString(R.string.D_PICKUP), mins, secs));
                    }
                });
                chronometer.start();
                isChronometerStarted = true;
            }

            @Override
            public void onTimeChange(int seconds) {
                // Remaining seconds are split the same way: 75 gives "(01:15)".
                int m = (seconds / 60);
                int s = seconds-m*60;

                pickup.setText(String.format("(" + "%02d:%02d" + ") " + context.getString(R.string.D_PICKUP), m, s));
            }
        });
        pickup.startTimer();

        pickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!withinPickupRadius)
                    return;

                // The countdown and the chronometer are both stopped before switching to the drop
                // bar, so neither keeps rewriting the hidden button.
                pickup.stopTimer();

                if(chronometer!=null && isChronometerStarted) {
                    chronometer.stop();
                    isChronometerStarted = false;
                }

                Log.d("picked: "+order.toString());

                showDropBar();
                hideOnGoingLayout();
                // The activity is told only after the UI has switched to the drop bar.
                context.sendColectedClient(order.id_order);
            }
        });

        drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("dropped: "+order.toString());

                // Only the drop bar is hidden here, because the ongoing panel was already hidden
                // by the pickup click.
                hideDropBar();
                context.driverSendClientDropped(order.id_order);
            }
        });

        // This is always true right after the reset above, but buttonsEnabled further down may
        // override it.
        buzz.setEnabled(maxBuzz != 0);

        buzz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxBuzz--;
                if (maxBuzz == 0)
                    buzz.setEnabled(false);

                SoundsManager.playBuzz(context);

                Log.d("buzz: "+order.toString());
                context.sendDriverBuzz(order.id_order);
            }
        });

        lateOneMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remaining time is extended by 60 seconds: with 42 left, the countdown
                // restarts at 102. This is allowed once per order.
                long timeout = pickup.getTime();
                pickup.stopTimer();
                pickup.setTimeout((int) (timeout + 60));
                pickup.startTimer();
                lateOneMinute.setEnabled(false);

                Log.d("lateOneMinute: " + order.toString());
                context.sendLateOneMinute(order.id_order);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertManager.sendMessage(context, order);
            }
        });

        orderNotShowedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chronometer!=null && isChronometerStarted) {
                    chronometer.stop();
                    isChronometerStarted = false;
                }

                Log.d("client not present: "+order.toString());
                // The order marker is removed at once, but the panel is hidden only when the
                // clientNotPresent callback reports success.
                context.mapController.removeOrderMarker();

                AlertManager.clientNotPresent(context, order.id_order, new JSONReader.OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject result, boolean status) {
                        if(status)
                            hideOnGoingLayout();
                    }
                });
            }
        });

        toggleDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (details.getVisibility() == View.VISIBLE) {
                    details.setVisibility(View.GONE);
                    toggleDetails.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_down));
                } else {
                    details.setVisibility(View.VISIBLE);
                    toggleDetails.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_up));
                }
            }
        });


        // Call, buzz, late and message are enabled only when the order's os contains "android" or
        // "ios"; this overrides the enabling done earlier in this method.
        String os = order.os.toLowerCase();

        if (os.contains("android") || os.contains("ios"))
            buttonsEnabled(true);
        else
            buttonsEnabled(false);


        setButtons();
    }

    /**
     * These listeners read the order field at click time, so they always act on the most recently
     * set order.
     */
    private void setButtons() {
        pleaseCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("pleaseCall: " + order.toString());
                context.sendChatMessage(order.id_order, "CALL_ME_REQUEST");
            }
        });

        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertManager.alertNavigation(context, order.lat, order.lng);
            }
        });
    }

    private void showOnGoingLayout(){
        onGoingLayout.setVisibility(View.VISIBLE);
        pleaseCall.setVisibility(View.VISIBLE);
        navigation.setVisibility(View.VISIBLE);
    }

    /**
     * Besides hiding the views, this marks the driver available, clears the order location and
     * stops the timers; the order field is left set.
     */
    public void hideOnGoingLayout() {
        onGoingLayout.setVisibility(View.GONE);
        pleaseCall.setVisibility(View.GONE);
        navigation.setVisibility(View.GONE);
        context.toggleAvailability.setAvailable();
        context.mapController.setOrderLocation(null);
        pickup.stopTimer();

        if (chronometer!=null && isChronometerStarted) {
            chronometer.stop();
            isChronometerStarted = false;
        }
    }

    private void showDropBar(){
        confirmedOrderBar.setVisibility(View.VISIBLE);
    }

    private void hideDropBar(){
        confirmedOrderBar.setVisibility(View.GONE);
    }

    public boolean isOnGoingLayoutShown(){
        return (onGoingLayout.getVisibility() == View.VISIBLE);
    }

    public boolean isDropBarVisible(){
        return (confirmedOrderBar.getVisibility() == View.VISIBLE);
    }

    public void updateDistance(Location crtloc) {
        // Updates are ignored while the panel is hidden, for example after pickup.
        if (isOnGoingLayoutShown() && order != null) {
            // distance check
            withinPickupRadius = false;

            GeoPoint start = new GeoPoint(crtloc.getLatitude(), crtloc.getLongitude());
            GeoPoint end = new GeoPoint(order.lat, order.lng);

            //update route distance at most every 30 seconds
            if (timestamp == 0 || System.currentTimeMillis() > timestamp + 30000) {
                ArrayList<GeoPoint> waypoints = new ArrayList<>();
                waypoints.add(start);
                waypoints.add(end);

                new RouteTask(context, waypoints, new RouteTask.Listener() {
                    @Override
                    public void distance(double distance) {
                        if(distance>=1)
                            clientDistance.setText(String.format(context.getResources().getString(R.string.DISTANCE_FORMAT), distance) + " km");
                        else
                            clientDistance.setText(String.format(context.getResources().getString(R.string.DISTANCE_FORMAT), distance*1000) + " m");
                    }
                    @Override
                    public void polyline(Polyline polyline) {

                    }
                });

                // The timestamp is taken when the request is started, not when its result arrives.
                timestamp = System.currentTimeMillis();
            }


            float[] results = new float[3];
            // The straight-line distance in metres lands in results[0] and is what decides pickup,
            // not the route distance.
            Location.distanceBetween(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(), results);

            // The radius defaults to 300 m unless the current city supplies its own pickup_radius.
            int pickup_radius = 300;
            if (ServerData.getInstance().getCurrentCity() != null)
                pickup_radius = ServerData.getInstance().getCurrentCity().pickup_radius;

            String os = order.os.toLowerCase();
            // Only orders from android, ios or website clients require the driver to be inside the
            // radius; any other os allows pickup from any distance.
            if (os.contains("android") || os.contains("ios") || os.contains("website")) {
                if (results[0] < pickup_radius)
                    withinPickupRadius = true;
                else withinPickupRadius = false;
            } else
                withinPickupRadius = true;


            Log.d("under300M: " + withinPickupRadius + " start lat lng: " + start.getLatitude() + " " + start.getLongitude() + " end lat lng: " + end.getLatitude() + " " + end.getLongitude() + " distance is: " + results[0] + " pickup_radius is: " + pickup_radius + " os: " + os);
        }
    }

    /**
     * Returns null once the panel is hidden, so callers can tell whether an order is still being
     * approached.
     */
    public Order getCurrentOrder() {
        if (isOnGoingLayoutShown() && order != null) {
            return order;
        } else {
            return null;
        }
    }

    /**
     * Returns the last order even after pickup; it is null only before the first setOngoingOrder.
     */
    public Order getCurrentOrderPicked() {
        return order;
    }

    private void buttonsEnabled(boolean enable) {
        pleaseCall.setEnabled(enable);
        buzz.setEnabled(enable);
        lateOneMinute.setEnabled(enable);
        messageButton.setEnabled(enable);
    }

    /**
     * Applies the user's hide settings, and can be called before any order is set because null
     * views are skipped.
     */
    public void hideDetails() {
        Log.d("hide details");
        if (clientName != null && context != null)
            clientName.setVisibility(SessionManager.getHideClientName(context) ? View.GONE : View.VISIBLE);
        if (distanceWrapper != null && context != null)
            distanceWrapper.setVisibility(SessionManager.getHideDistance(context) ? View.GONE : View.VISIBLE);
    }
}
