/*
 * Shows incoming ride orders one at a time in an overlay view of the driver activity, and queues
 * any that arrive while one is already on screen. addOrder either displays an order through
 * showOrder or appends it to the queue. showOrder fills the view, wires the estimate buttons and
 * starts a millisecond ignore countdown. Picking an estimate sends it through sendEstimate and
 * switches to a client-wait countdown. A timeout, an ignore press or a cancellation by id removes
 * the order, and findNextValidOrder then shows the first queued order with enough ignore time left
 * or hides the view; clientAccepted clears the queue, its counter and the current order.
 */
package com.raldanex.driver.controllers;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.adapters.OrderAdapter;
import com.raldanex.driver.components.TimedButton;
import com.raldanex.driver.components.TimedButtonMs;
import com.raldanex.driver.pojos.City;
import com.raldanex.driver.pojos.Order;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.utils.AlertManager;
import com.raldanex.driver.utils.SessionManager;
import com.raldanex.driver.utils.SoundsManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WrapperControllerNew {

    private DriverActivity driverActivity;
    /**
     * Orders that arrived while another was on screen, in arrival order; an order shown from here
     * stays in the list until removeOrder takes it out.
     */
    private ArrayList<Order> orders;
    private AlertDialog dialog;
    private TextView waitingOrders;
    /**
     * Estimate minutes for the quick buttons when no current city is known.
     */
    private final int defaultTimes[] = {3, 5, 8, 10};
    /**
     * Count shown in the waiting-orders label; addOrder raises it, removeOrder lowers it but never
     * below zero, and clientAccepted resets it.
     */
    private int waitingOrdersInt = 0;
    private final int bg_colors[] = {
            android.R.color.black,
            R.color.grey
    };
    /**
     * Index of the color the next shown order gets; showOrder advances it and wraps it to zero at
     * the array length, so consecutive orders alternate 0, 1, 0, and so on.
     */
    private int bg_color_index = 0;
    private View view;
    private TimedButton orderWaitingText;
    private LinearLayout orderOffer, waitingForClient;
    private TimedButtonMs orderIgnoreButton;
    /**
     * Order currently on screen; dismissView sets it to null.
     */
    private Order order;
    private final City currentCity;
    /**
     * Both stay zero when no current city is known. ignoreTime is in milliseconds, matching the
     * TimedButtonMs countdown and the System.currentTimeMillis arithmetic in checkOrder.
     */
    private int ignoreTime, waitTime;

    public WrapperControllerNew(DriverActivity activity) {
        driverActivity = activity;
        view = driverActivity.findViewById(R.id.wrapperController);
        orders = new ArrayList<Order>();
        waitingOrders = (TextView) view.findViewById(R.id.waitingOrders);
        waitingOrdersInt = 0;
        view.setVisibility(View.GONE);
        currentCity = ServerData.getInstance().getCurrentCity();
        if (currentCity != null){
            // Example: wait_time 10 gives 23 for the client-wait timer, and ignore_time 20 with
            // extra_time 5 gives 25000 ms.
            waitTime = currentCity.wait_time * 2 + 3;
            ignoreTime = currentCity.ignore_time * 1000 + currentCity.extra_time * 1000;
        }
    }

    public void addOrder(final Order order) {
        Log.d("add order");
        // While an order is on screen, new ones wait in the queue. Otherwise the order is shown
        // directly and never enters the list, so the counter tracks only queued orders.
        if (view.getVisibility() == View.VISIBLE) {
            Log.d("add order to queue");
            orders.add(order);
            waitingOrdersInt++;
            if (waitingOrdersInt > 0) {
                waitingOrders.setVisibility(View.VISIBLE);
                waitingOrders.setText("Comenzi in asteptare: " + waitingOrdersInt);
            }
        } else {
            Log.d("add order showOrder");
            showOrder(order);
        }
    }

    // Updates the order's remaining ignore time; it stays valid while at least a quarter of it is left
    private boolean checkOrder(final Order order){
        if (currentCity != null){
            // The same city's fields are reread on every check, so values changed on that object
            // after construction are used.
            waitTime = currentCity.wait_time * 2 + 3;
            ignoreTime = currentCity.ignore_time * 1000 + currentCity.extra_time * 1000;
        }
        // Remaining time is the allowed time minus the order's age. With ignoreTime 25000, an
        // order 10000 ms old has 15000 left, which is above the 6250 quarter, so it is valid; at
        // 19000 ms old it has 6000 left and is dropped. With no city ignoreTime is 0, so any order
        // with a positive age is rejected.
        order.ignoreTime = ignoreTime - (int) (System.currentTimeMillis() - order.date.getTime());
        if (order.ignoreTime < ignoreTime / 4) return false;

        return order.date.getTime() + ignoreTime > System.currentTimeMillis();
    }

    private void findNextValidOrder(){
        Log.d("find next order");
        // An empty queue hides the view; the loop below then has nothing to visit.
        if (orders.size() == 0){
            dismissView();
            Log.d("no orders in queue");
        }
        // Iterates a copy because removeOrder mutates orders inside the loop. The first order that
        // passes checkOrder is shown and the search stops; each failing one is removed, and the
        // view is hidden once the queue becomes empty.
        ArrayList<Order> ord = new ArrayList<>(orders);
        for (Order o: ord) {
            if (checkOrder(o)){
                showOrder(o);
                Log.d("show next valid order");
                break;
            }
            removeOrder(o);
            if (orders.size() == 0) {
                dismissView();
                Log.d("no orders in queue");
            }
        }
    }

    private void removeOrder(final Order order) {
        Log.d("remove order");
        orders.remove(order);
        waitingOrdersInt--;
        if (waitingOrdersInt < 0) {
            waitingOrdersInt = 0;
        }

        // The label is visible only while at least one order is queued.
        if (waitingOrdersInt > 0) {
            waitingOrders.setVisibility(View.VISIBLE);
            waitingOrders.setText("Comenzi in asteptare: " + waitingOrdersInt);
        } else {
            waitingOrders.setVisibility(View.INVISIBLE);
        }

        // Closes any open extra-time dialog when it belongs to the order being removed, the one
        // on screen.
        if (dialog != null && order == this.order)
            if (dialog.isShowing())
                dialog.dismiss();
    }

    private void showOrder(final Order order) {
        Log.d("show order: " + order.toString());
        this.order = order;
        view.setVisibility(View.VISIBLE);

        // Alternate the background color between consecutive orders
        int bg_color = bg_colors[bg_color_index];

        Log.d("len: " + bg_colors.length + " index: " + bg_color_index);
        bg_color_index++;
        if (bg_color_index >= bg_colors.length) {
            bg_color_index = 0;
        }

        final Button orderEstimateButton1 = (Button) view.findViewById(R.id.orderEstimateButton1);
        final Button orderEstimateButton2 = (Button) view.findViewById(R.id.orderEstimateButton2);
        final Button orderEstimateButton3 = (Button) view.findViewById(R.id.orderEstimateButton3);
        Button orderEstimateButton4 = (Button) view.findViewById(R.id.orderOtherEstimationButton);
        View background = view.findViewById(R.id.background);
        background.setBackgroundColor(driverActivity.getResources().getColor(bg_color));
        orderIgnoreButton = (TimedButtonMs) view.findViewById(R.id.orderIgnoreButton);
        orderOffer = (LinearLayout) view.findViewById(R.id.orderOffer);
        waitingForClient = (LinearLayout) view.findViewById(R.id.waitingForClient);
        TextView address = (TextView) view.findViewById(R.id.address);
        TextView clientName = (TextView) view.findViewById(R.id.clientName);
        TextView clientDistance = (TextView) view.findViewById(R.id.clientDistance);
        ImageView order_animal = (ImageView) view.findViewById(R.id.order_animal);
        ImageView order_ac = (ImageView) view.findViewById(R.id.order_ac);
        ImageView order_fumator = (ImageView) view.findViewById(R.id.order_fumator);
        TextView destination = (TextView) view.findViewById(R.id.destination);
        TextView observations = (TextView) view.findViewById(R.id.observations);
        orderWaitingText = (TimedButton) view.findViewById(R.id.orderWaitingText);
        // The client-wait timer gets its label and timeout here but is started only by
        // setWaitForClient.
        orderWaitingText.setText(driverActivity.getString(R.string.D_WAITING_CLIENT));
        orderWaitingText.setTimeout(waitTime);

        destination.setVisibility(View.GONE);

        // Example: address "Main", nr "5", unit "A" and an empty building give "Main 5, " plus
        // D_BLOCK plus ": A". The unit is labeled with D_BLOCK and the building with D_UNIT.
        String addressText = order.address + " " + order.nr;
        if (order.unit.length() > 0) {
            addressText += ", " + driverActivity.getString(R.string.D_BLOCK);
            addressText += ": " + order.unit;
        }
        if (order.building.length() > 0) {
            addressText += ", " + driverActivity.getString(R.string.D_UNIT);
            addressText += ": " + order.building;
        }
        address.setText(addressText);
        clientName.setText(order.name);
        String obs = order.observations;
        // Destination type 3 and a positive payInitialDistance each append a note; the
        // observations field is hidden only when the combined text is empty.
        if (order.dest_type == 3) {
            obs += ";rovinieta";
        }
        if (order.payInitialDistance > 0) {
            obs += " ;puteti porni aparatul";
        }
        if (obs.length() > 0) {
            observations.setVisibility(View.VISIBLE);
            observations.setText(obs);
        } else {
            observations.setVisibility(View.GONE);
        }

        // Values under 1000 are formatted in metres; larger ones are divided by 1000 and formatted
        // in kilometres with the same DISTANCE_FORMAT string.
        if (order.distance < 1000) {
            clientDistance.setText(driverActivity.getString(R.string.DISTANCE_FORMAT, order.distance) + " m");
        } else {
            clientDistance.setText(driverActivity.getString(R.string.DISTANCE_FORMAT, order.distance / 1000) + " km");
        }
        if (order.opt_animal) {
            order_animal.setVisibility(View.VISIBLE);
        } else {
            order_animal.setVisibility(View.INVISIBLE);
        }
        if (order.opt_ac) {
            order_ac.setVisibility(View.VISIBLE);
        } else {
            order_ac.setVisibility(View.INVISIBLE);
        }
        if (order.opt_smoking) {
            order_fumator.setVisibility(View.VISIBLE);
        } else {
            order_fumator.setVisibility(View.INVISIBLE);
        }

        // Quick-estimate minutes come from the city's first three time entries, or 3, 5 and 8 when
        // no city is known.
        if (currentCity != null){
            orderEstimateButton1.setText("" + currentCity.time[0]);
            orderEstimateButton2.setText("" + currentCity.time[1]);
            orderEstimateButton3.setText("" + currentCity.time[2]);
        }
        else {
            orderEstimateButton1.setText("" + defaultTimes[0]);
            orderEstimateButton2.setText("" + defaultTimes[1]);
            orderEstimateButton3.setText("" + defaultTimes[2]);
        }

        // Each quick button first switches the view to client wait, then stops the ignore
        // countdown, then sends the minutes written on the button.
        orderEstimateButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWaitForClient(order);
                orderIgnoreButton.stopTimer();
                sendEstimate(order, orderEstimateButton1.getText().toString());
            }
        });

        orderEstimateButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWaitForClient(order);
                orderIgnoreButton.stopTimer();
                sendEstimate(order, orderEstimateButton2.getText().toString());
            }
        });

        orderEstimateButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWaitForClient(order);
                orderIgnoreButton.stopTimer();
                sendEstimate(order, orderEstimateButton3.getText().toString());
            }
        });

        // Custom estimate: AlertManager.extraTime opens a dialog, kept in dialog so removeOrder
        // can close it. On a successful result its "value" is sent as minutes and the view
        // switches to client wait. A failed status or a missing value leaves the offer and its
        // countdown running.
        orderEstimateButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = AlertManager.extraTime(driverActivity, new JSONReader.OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject result, boolean status) {
                        if (status) {
                            try {
                                int duration = result.getInt("value");
                                orderIgnoreButton.stopTimer();
                                sendEstimate(order, duration + "");
                                setWaitForClient(order);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        orderIgnoreButton.setListener(new TimedButtonMs.TimedButtonInterface() {
            @Override
            public void onTimeout() {
                Log.d("ignore timeout");
                // The order is dropped and reported as ORDER_TIMEOUT only if it is not already
                // waiting for the client.
                if (!order.isWaitingForClient()) {
                    removeOrder(order);
                    findNextValidOrder();
                    driverActivity.sendDriverCancelOrder(order.id_order, "ORDER_TIMEOUT");
                }
            }

            @Override
            public void onTime(int seconds) {
            }

            @Override
            public void onTimeChange(int millis) {
                // Keeps the remaining milliseconds on the order; the label shows whole seconds, so
                // 12800 ms appears as 12.
                order.ignoreTime = millis;
                orderIgnoreButton.setText(driverActivity.getString(R.string.D_IGNORE) + " (" + millis / 1000 + ")");
            }
        });

        orderIgnoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ignore clicked");
                // dismissView clears the current order first, so the removeOrder call below does
                // not close the extra-time dialog. findNextValidOrder may then show the view again
                // with a queued order.
                dismissView();
                driverActivity.sendDriverCancelOrder(order.id_order, "IGNORE_PRESSED");
                orderIgnoreButton.stopTimer();
                removeOrder(order);
                findNextValidOrder();
            }
        });

        // Status 1 means an estimate was already sent, so the wait layout is shown without
        // restarting any timer. Otherwise the ignore countdown restarts from the order's remaining
        // ignoreTime.
        if (order.status == 1) {
            orderOffer.setVisibility(View.GONE);
            waitingForClient.setVisibility(View.VISIBLE);
        } else {
            orderIgnoreButton.stopTimer();
            orderIgnoreButton.setTimeout(order.ignoreTime);
            orderIgnoreButton.startTimer();
            orderOffer.setVisibility(View.VISIBLE);
            waitingForClient.setVisibility(View.GONE);
        }
    }

    private void sendEstimate(final Order order, final String estimate) {
        // The button text is in minutes, and the order keeps it multiplied by 60, so "5" becomes
        // 300. Text that is not an integer makes parseInt throw NumberFormatException.
        order.estimate = Integer.parseInt(estimate) * 60;
        // The estimate is sent at once only when the adapter's shared queue is empty, no order is
        // in wait and the driver is available; otherwise the order is appended to that queue.
        if (OrderAdapter.queue.size() == 0 && !driverActivity.orderAdapter.orderInWait()
                && driverActivity.toggleAvailability.isAvailable()) {
            driverActivity.driverSendEstimatedTime(order.id_order, Integer.parseInt(estimate));
        } else {
            OrderAdapter.queue.add(order);
        }
        // When the driver is unavailable the shared queue is emptied, which also discards an order
        // appended just above.
        if (!driverActivity.toggleAvailability.isAvailable()) {
            if (OrderAdapter.queue != null)
                OrderAdapter.queue.clear();
        }
    }

    private void setWaitForClient(final Order order) {
        Log.d("set WaitFor Client");
        // Status 1 makes a later showOrder of this order display the wait layout instead of the
        // offer.
        order.status = 1;
        orderOffer.setVisibility(View.GONE);
        waitingForClient.setVisibility(View.VISIBLE);
        orderWaitingText.setTimeout(waitTime);

        orderWaitingText.setListener(new TimedButton.TimedButtonInterface() {
            @Override
            public void onTimeout() {
                Log.d("waitforclient timeout");
                // When the client wait expires, this order leaves the queue and the next valid
                // queued order is shown.
                removeOrder(order);
                findNextValidOrder();
            }

            @Override
            public void onTimeChange(int seconds) {
                orderWaitingText.setText(driverActivity.getString(R.string.D_WAITING_CLIENT) + " (" + seconds + ")");
            }

        });
        orderWaitingText.startTimer();
    }

    private void dismissView() {
        Log.d("dismiss View");
        // Only hides the view and forgets the current order; the queue and its counter are left as
        // they are.
        view.setVisibility(View.GONE);
        order = null;
    }

    public boolean isVisible() {
        Log.d("visibility: " + view.getVisibility());
        return view.getVisibility() == View.VISIBLE;
    }

    public void removeOrderByOrderId(final int id_order) {
        Log.d("remove order by ID");
        Order o = null;
        // Keeps the last match. The order on screen is removed even when it was never queued; an
        // id matching neither changes nothing.
        for (Order ord : orders) {
            if (ord.id_order == id_order) {
                o = ord;
            }
        }
        if (o == null && order != null && order.id_order == id_order) {
            o = order;
        }

        if (o != null) {
            removeOrder(o);
        }

        // In advanced mode 2 a cancellation sound plays whenever the view is on screen, whether or
        // not the id matched anything.
        if (SessionManager.getAdvancedMode(driverActivity) == 2)
            if (view.getVisibility() == View.VISIBLE)
                SoundsManager.playCanceledUnconfirmed(driverActivity);

        // Only a cancellation of the order on screen stops its timers. It then moves on to the
        // next valid queued order, or hides the view if none remain.
        if (order != null) {
            if (order.id_order == id_order) {
                if (orderWaitingText != null) {
                    orderWaitingText.stopTimer();
                }
                if (orderIgnoreButton != null) {
                    orderIgnoreButton.stopTimer();
                }
                findNextValidOrder();
            }
        }
    }

    /**
     * Stops both countdowns, empties the queue and resets the counter before hiding the view, so
     * no queued order appears afterwards.
     */
    public void clientAccepted() {
        if (orderWaitingText != null) {
            orderWaitingText.stopTimer();
        }
        if (orderIgnoreButton != null) {
            orderIgnoreButton.stopTimer();
        }
        orders.clear();
        waitingOrdersInt = 0;
        dismissView();
    }
}
