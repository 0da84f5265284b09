/*
 * Backs a ListView of incoming ride orders, showing each one as an offer card where the driver
 * picks an arrival estimate or ignores the order before a countdown runs out. Orders come in
 * through addOrder and leave through removeOrder or removeOrderByOrderId, which also close the
 * matching WrapperController view and dismiss the extra-time dialog when it belongs to that order.
 * getView binds each card and wires its buttons. Picking a time goes through sendEstimate, which
 * either sends the estimate at once or parks the order in the static queue, and then marks the
 * order as waiting (status 1). Countdown progress is written back onto each Order (ignoreTime,
 * waitTime), so a rebound row resumes from what is left rather than restarting.
 */
package com.raldanex.driver.adapters;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.components.TimedButton;
import com.raldanex.driver.components.TimedButtonMs;
import com.raldanex.driver.controllers.WrapperController;
import com.raldanex.driver.pojos.City;
import com.raldanex.driver.pojos.Order;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.utils.AlertManager;
import com.raldanex.driver.utils.SessionManager;
import com.raldanex.driver.utils.SoundsManager;
import com.raldanex.driver.utils.TabletUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose rows are Order offers; the list view it controls is hidden whenever the order list
 * is emptied through this class.
 */
public class OrderAdapter extends BaseAdapter {

    /**
     * The adapter's data. Changing it directly skips notifyDataSetChanged and the show/hide of the
     * list view that the methods below perform.
     */
    public final ArrayList<Order> orders;
    private final DriverActivity context;
    /**
     * Fallback estimate minutes used when no current city is known; getView shows only the first
     * three.
     */
    private final int[] defaultTimes = new int[]{3, 5, 8, 10};
    /**
     * Read once in the constructor, so the adapter keeps using this instance for the rest of its
     * life.
     */
    private final City currentCity;
    private final ListView orderListView;
    /**
     * The extra-time dialog opened most recently and the order id it was opened for, so removing
     * an order dismisses the dialog only when it belongs to that order.
     */
    private AlertDialog dialog;
    private int dialogOrderId;
    private WrapperController wrapperController;

    /**
     * Starts with an empty list and hides the list view until the first order arrives.
     */
    public OrderAdapter(DriverActivity context, ListView orderListView) {
        this.context = context;
        orders = new ArrayList<Order>();
        this.currentCity = ServerData.getInstance().getCurrentCity();
        this.orderListView = orderListView;
        this.hideListView();
    }

    public void setWrapperController(WrapperController wrapperController) {
        this.wrapperController = wrapperController;
    }

    /**
     * Appends to the end, so the newest order is bound at the highest position; the list view is
     * made visible once the list has an item.
     */
    public void addOrder(final Order order) {
        this.orders.add(order);
        notifyDataSetChanged();

        if (getCount() != 0) {
            this.showListView();
        }
    }

    /**
     * Removes by equals. The WrapperController view and the dialog for this id are still handled
     * even when the order was not in the list. The top bar is shown only when this removal leaves
     * the list empty.
     */
    public void removeOrder(final Order order) {
        orders.remove(order);
        notifyDataSetChanged();
        if (getCount() == 0) {
            this.hideListView();
            this.context.showTopBar();
        }
        if (wrapperController != null) {
            wrapperController.closeView(order.id_order);
        }
        if (dialog != null && dialog.isShowing() && order.id_order == dialogOrderId) {
            dialog.dismiss();
        }
    }

    /**
     * Takes the first list match and the last queue match, since only the first loop breaks. The
     * cancel sound plays only when the order was actually in the list. The closeView and dialog
     * steps are repeated here so they also run for an order that was only queued or not present at
     * all.
     */
    public void removeOrderByOrderId(int orderId) {
        Order orderToDel = null;
        Order orderFromQueue = null;

        for (Order order : orders) {
            if (order.id_order == orderId) {
                orderToDel = order;
                break;
            }
        }

        for (Order order : queue) {
            if (order.id_order == orderId) {
                orderFromQueue = order;
            }
        }
        // When no queued order matched, orderFromQueue is null and this remove call leaves a queue
        // without null entries unchanged.
        queue.remove(orderFromQueue);
        if (orderToDel != null) {
            SoundsManager.playCanceledUnconfirmed(context);
            removeOrder(orderToDel);
        }
        if (getCount() == 0) {
            context.showTopBar();
        }
        if (wrapperController != null) {
            wrapperController.closeView(orderId);
        }
        if (dialog != null && dialog.isShowing() && orderId == dialogOrderId) {
            dialog.dismiss();
        }

    }

    /**
     * Linear scan by id; returns true on the first match.
     */
    public boolean isOrderInList(int id) {
        for (Order o : this.orders) {
            if (o.id_order == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first order with this id, or null when there is none.
     */
    public Order getOrderById(int id) {
        Order result = null;
        for (Order o : this.orders) {
            if (o.id_order == id) {
                result = o;
                break;
            }
        }
        return result;
    }

    /**
     * Despite the parameter name, this takes a list position, not an order id, and throws for an
     * out-of-range index.
     */
    public Order getOrderByPosition(int id) {
        return this.orders.get(id);
    }

    /**
     * Clears only this list. The static queue, the WrapperController views, the dialog and the top
     * bar are left untouched.
     */
    public void removeAllOrders() {
        orders.clear();
        notifyDataSetChanged();
        this.hideListView();
    }

    /**
     * Status 1 is what orderInWait and the else branch of getView treat as waiting for the client.
     * The notify makes getView rebind, so the card switches from the offer panel to the waiting
     * panel.
     */
    private void setWaitForClient(Order order) {
        order.status = 1;
        notifyDataSetChanged();
    }

    /**
     * True if any order in the list has status 1. sendEstimate uses it to decide whether to queue
     * an estimate, and getView uses it to decide whether to force the offer panel visible.
     */
    public boolean orderInWait() {
        boolean isWaitingForClient = false;
        for (Order o : this.orders) {
            if (o.status == 1) {
                isWaitingForClient = true;
                break;
            }
        }
        return isWaitingForClient;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Order getItem(int position) {
        return orders.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return -1;
    }

    /**
     * Uses the order id as the stable item id. An out-of-range position logs the exception and
     * returns 0 instead of throwing.
     */
    @Override
    public long getItemId(int position) {
        long result = 0;
        try {
            result = orders.get(position).id_order;
        } catch (IndexOutOfBoundsException e) {
            Log.printStackTrace(e);
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        final Order order = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            // The layout is picked from the saved orientation, not the live configuration. A
            // recycled view keeps whichever layout it was first inflated with.
            if (TabletUtils.getSavedOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                convertView = inflater.inflate(
                        R.layout.new_order_layout, container, false);
            } else {
                convertView = inflater.inflate(
                        R.layout.new_order_layout_land, container, false);
            }
            holder = new ViewHolder();
            holder.address = (TextView) convertView.findViewById(R.id.address);
            holder.clientName = (TextView) convertView
                    .findViewById(R.id.clientName);
            holder.clientDistance = (TextView) convertView
                    .findViewById(R.id.clientDistance);
            holder.order_animal = (ImageView) convertView
                    .findViewById(R.id.order_animal);
            holder.order_ac = (ImageView) convertView
                    .findViewById(R.id.order_ac);
            holder.order_fumator = (ImageView) convertView
                    .findViewById(R.id.order_fumator);
            holder.destination = (TextView) convertView
                    .findViewById(R.id.destination);
            holder.observations = (TextView) convertView
                    .findViewById(R.id.observations);
            holder.orderOffer = (LinearLayout) convertView
                    .findViewById(R.id.orderOffer);
            holder.orderEstimateButton1 = (Button) convertView
                    .findViewById(R.id.orderEstimateButton1);
            holder.orderEstimateButton2 = (Button) convertView
                    .findViewById(R.id.orderEstimateButton2);
            holder.orderEstimateButton3 = (Button) convertView
                    .findViewById(R.id.orderEstimateButton3);
            holder.orderEstimateButton4 = (Button) convertView
                    .findViewById(R.id.orderOtherEstimationButton);
            holder.orderIgnoreButton = (TimedButtonMs) convertView
                    .findViewById(R.id.orderIgnoreButton);
            holder.waitingForClient = (LinearLayout) convertView
                    .findViewById(R.id.waitingForClient);
            holder.orderWaitingText = (TimedButton) convertView
                    .findViewById(R.id.orderWaitingText);
            holder.waitingOrders = (TextView) convertView.findViewById(R.id.waitingOrders);
            holder.orderIgnoreButton2 = (Button) convertView.findViewById(R.id.orderIgnoreButton2);
            holder.background = convertView.findViewById(R.id.background);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reset on every bind because a recycled row may carry state from its previous order.
        holder.waitingOrders.setVisibility(View.GONE);

        // The holder records only the first order id ever bound to this row; later binds leave it
        // unchanged.
        if (holder.id == -1) {
            holder.id = order.id_order;
        }

        holder.destination.setVisibility(View.GONE);
        // Example: address "Main", nr "5", unit "B", building "" gives "Main 5, " + D_BLOCK + ":
        // B"; note that unit pairs with the D_BLOCK label and building with D_UNIT.
        String address = order.address + " " + order.nr;

        if (order.unit.length() > 0) {
            address = address + ", " + context.getString(R.string.D_BLOCK);
            address = address + ": " + order.unit;
        }
        if (order.building.length() > 0) {
            address = address + ", " + context.getString(R.string.D_UNIT);
            address = address + ": " + order.building;
        }

        holder.address.setText(address);
        holder.clientName.setText(order.name);

        String obs = order.observations;
        // Fixed notes are appended for dest_type 3 and for a positive payInitialDistance. The
        // observations view is shown only when the combined text is non-empty.
        if ((order.dest_type == 3)) {
            obs = obs + ";rovinieta";
        }
        if (order.payInitialDistance > 0) {
            obs = obs + " ;puteti porni aparatul";
        }

        if (obs.length() > 0) {
            holder.observations.setVisibility(View.VISIBLE);
            holder.observations.setText(obs);
        } else {
            holder.observations.setVisibility(View.GONE);
        }

        // Distances below 1000 are shown in metres, everything else as distance / 1000 in km. For
        // example, 850 shows as 850 m, and 2400 is passed to the format as 2400 / 1000.
        if (order.distance < 1000) {
            holder.clientDistance.setText(context
                    .getString(R.string.DISTANCE_FORMAT, order.distance)
                    + " m");
        } else {
            holder.clientDistance.setText(context
                    .getString(R.string.DISTANCE_FORMAT, order.distance / 1000)
                    + " km");
        }

        // INVISIBLE rather than GONE keeps the icon slots reserved, so the remaining icons do not
        // shift position from one card to the next.
        if (order.opt_animal) {
            holder.order_animal.setVisibility(View.VISIBLE);
        } else {
            holder.order_animal.setVisibility(View.INVISIBLE);
        }
        if (order.opt_ac) {
            holder.order_ac.setVisibility(View.VISIBLE);
        } else {
            holder.order_ac.setVisibility(View.INVISIBLE);
        }
        if (order.opt_smoking) {
            holder.order_fumator.setVisibility(View.VISIBLE);
        } else {
            holder.order_fumator.setVisibility(View.INVISIBLE);
        }

        // The labels are minutes, and sendEstimate parses the label text back into an int, so
        // these labels must stay plain integers.
        if (currentCity != null) {
            holder.orderEstimateButton1.setText("" + currentCity.time[0]);
            holder.orderEstimateButton2.setText("" + currentCity.time[1]);
            holder.orderEstimateButton3.setText("" + currentCity.time[2]);
            ignoreTime = currentCity.ignore_time + currentCity.extra_time;
        } else {
            holder.orderEstimateButton1.setText("" + defaultTimes[0]);
            holder.orderEstimateButton2.setText("" + defaultTimes[1]);
            holder.orderEstimateButton3.setText("" + defaultTimes[2]);
            ignoreTime = 10;
        }


        // Each preset button stops the ignore countdown, sends the label's minutes, and only then
        // marks the order waiting. sendEstimate therefore runs before this order counts as
        // waiting.
        holder.orderEstimateButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                holder.orderIgnoreButton.stopTimer();
                sendEstimate(order, holder.orderEstimateButton1.getText()
                        .toString());
                setWaitForClient(order);
            }
        });
        holder.orderEstimateButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                holder.orderIgnoreButton.stopTimer();
                sendEstimate(order, holder.orderEstimateButton2.getText()
                        .toString());
                setWaitForClient(order);
            }
        });
        holder.orderEstimateButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                holder.orderIgnoreButton.stopTimer();
                sendEstimate(order, holder.orderEstimateButton3.getText()
                        .toString());
                setWaitForClient(order);
            }
        });
        // Opens the extra-time dialog. On success, its "value" is taken as minutes and follows the
        // same path as the preset buttons. On a JSON error the trace is printed and the order
        // stays in the offer state.
        holder.orderEstimateButton4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog = AlertManager.extraTime(context, new JSONReader.OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject result, boolean success) {
                        if (success) {
                            try {
                                int extraTime = result.getInt("value");
                                holder.orderIgnoreButton.stopTimer();
                                sendEstimate(order, extraTime + "");
                                setWaitForClient(order);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // Stored after the dialog is created so removeOrder and removeOrderByOrderId can
                // tell whether the open dialog belongs to the order being removed.
                dialogOrderId = order.id_order;
            }
        });
        // In any advanced mode other than 0 the card background starts black; the expiry colouring
        // below applies only to mode 0.
        if (SessionManager.getAdvancedMode(context) != 0) {
            holder.background.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }
        // The ignore countdown cancels the order as ORDER_TIMEOUT only if it is not yet waiting
        // for the client. In mode 0 the timeout then restores the black background and re-enables
        // the buttons, because this row view may be reused for another order.
        holder.orderIgnoreButton
                .setListener(new TimedButtonMs.TimedButtonInterface() {
                    @Override
                    public void onTimeout() {
                        if (!order.isWaitingForClient()) {
                            context.sendDriverCancelOrder(order.id_order, "ORDER_TIMEOUT");
                            removeOrder(order);
                        }
                        if (SessionManager.getAdvancedMode(context) == 0) {
                            holder.background.setBackgroundColor(context.getResources().getColor(android.R.color.black));
                            holder.orderEstimateButton1.setEnabled(true);
                            holder.orderEstimateButton2.setEnabled(true);
                            holder.orderEstimateButton3.setEnabled(true);
                            holder.orderEstimateButton4.setEnabled(true);
                            holder.orderIgnoreButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onTimeChange(int millis) {
                        // Saving the remaining milliseconds on the order lets a rebind, through
                        // setTimeout(order.ignoreTime) in the status 0 branch, resume from here.
                        // For example, 4200 ms left is redisplayed as 4 seconds.
                        order.ignoreTime = millis;
                        holder.orderIgnoreButton.setText(context
                                .getString(R.string.D_IGNORE)
                                + " ("
                                + millis
                                / 1000 + ")");
                        holder.orderIgnoreButton2.setText(context
                                .getString(R.string.D_IGNORE) + " (" + millis / 1000 + ")");
                        if (SessionManager.getAdvancedMode(context) == 0) {
                            // Defaults to 2 seconds without a city. With extra_time 2, 2999 ms
                            // gives 2 and locks the buttons, while 3000 ms gives 3 and keeps them
                            // enabled, because the division is integer.
                            int extra_time = 2;
                            if (currentCity != null) {
                                extra_time = currentCity.extra_time;
                            }
                            // the offer can no longer be answered during the last extra seconds
                            if ((millis / 1000) <= extra_time) {
                                holder.background.setBackgroundColor(context.getResources().getColor(R.color.offer_expire));
                                holder.orderEstimateButton1.setEnabled(false);
                                holder.orderEstimateButton2.setEnabled(false);
                                holder.orderEstimateButton3.setEnabled(false);
                                holder.orderEstimateButton4.setEnabled(false);
                                holder.orderIgnoreButton.setEnabled(false);
                            } else {
                                holder.background.setBackgroundColor(context.getResources().getColor(android.R.color.black));
                                holder.orderEstimateButton1.setEnabled(true);
                                holder.orderEstimateButton2.setEnabled(true);
                                holder.orderEstimateButton3.setEnabled(true);
                                holder.orderEstimateButton4.setEnabled(true);
                                holder.orderIgnoreButton.setEnabled(true);
                            }
                        }
                    }

                    @Override
                    public void onTime(int seconds) {

                    }
                });
        // The cancel is reported before the timer is stopped and the order removed. Both ignore
        // buttons follow the same sequence.
        holder.orderIgnoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                context.sendDriverCancelOrder(order.id_order,
                        "IGNORE_PRESSED");
                holder.orderIgnoreButton.stopTimer();
                removeOrder(order);
            }
        });
        holder.orderIgnoreButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.sendDriverCancelOrder(order.id_order, "IGNORE_PRESSED");
                holder.orderIgnoreButton.stopTimer();
                removeOrder(order);
            }
        });

        // Status 0 means an open offer. The timer is stopped before setTimeout so any countdown
        // left running on this recycled row is reset to this order's remaining time.
        if (order.status == 0) {

            holder.orderIgnoreButton.stopTimer();
            holder.orderIgnoreButton.setTimeout(order.ignoreTime);
            holder.orderIgnoreButton.startTimer();

            holder.orderOffer.setVisibility(View.VISIBLE);
            holder.waitingForClient.setVisibility(View.GONE);
            if (SessionManager.getAdvancedMode(context) == 1) {
                holder.orderIgnoreButton2.setVisibility(View.VISIBLE);
            }
        } else {

            holder.orderOffer.setVisibility(View.GONE);
            holder.waitingForClient.setVisibility(View.VISIBLE);

            holder.orderIgnoreButton.stopTimer();

            holder.orderWaitingText.setText(context.getString(R.string.D_WAITING_CLIENT));
            if (SessionManager.getAdvancedMode(context) == 1) {
                holder.orderIgnoreButton2.setVisibility(View.GONE);
            }

            // Only the order in the first row runs the waiting countdown; waiting orders further
            // down show the label without seconds.
            if (position == 0) {
                holder.orderWaitingText.stopTimer();
                holder.orderWaitingText.setTimeout(order.waitTime);
                holder.orderWaitingText.startTimer();

                holder.orderWaitingText
                        .setListener(new TimedButton.TimedButtonInterface() {
                            @Override
                            public void onTimeout() {
                                // When the waiting time runs out with no ongoing trip shown, the
                                // next estimate is sent and this order is removed. Otherwise the
                                // queue is cleared through the activity and the order stays in the
                                // list.
                                if (!context.ongoingControler.isOnGoingLayoutShown()) {
                                    context.sendNextEstimate();
                                    removeOrder(order);
                                } else {
                                    context.clearQueue();
                                }
                            }

                            @Override
                            public void onTimeChange(int seconds) {
                                // Written back to the order so a rebind restarts the wait from the
                                // remaining seconds.
                                order.waitTime = seconds;
                                holder.orderWaitingText.setText(context
                                        .getString(R.string.D_WAITING_CLIENT)
                                        + " (" + seconds + ")");
                            }
                        });
            }

        }
        // Runs last and overrides the status-based visibility. Mode 1 hides the offer panel and
        // the client name for every card. Otherwise the offer panel is forced visible whenever no
        // order in the list is waiting.
        if (SessionManager.getAdvancedMode(context) == 1) {
            holder.orderOffer.setVisibility(View.GONE);
            holder.clientName.setVisibility(View.GONE);
        } else {
            if (!orderInWait()) {
                holder.orderOffer.setVisibility(View.VISIBLE);
            }
            holder.clientName.setVisibility(View.VISIBLE);
            holder.orderIgnoreButton2.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Static and public, so it is shared by every adapter instance and any other class. It holds
     * orders whose estimate was deferred instead of sent.
     */
    public static final ArrayList<Order> queue = new ArrayList<Order>();
    /**
     * Set in getView from the current city's ignore_time + extra_time, or 10 when there is no
     * city.
     */
    private int ignoreTime;

    /**
     * Stores the estimate in seconds, so "5" becomes 300. It sends immediately only when nothing
     * is queued, no listed order is waiting and the driver is available; otherwise the order joins
     * the queue. Text that is not an integer makes parseInt throw.
     */
    private void sendEstimate(Order order, String text) {
        order.estimate = Integer.parseInt(text) * 60; // represents seconds
        if (queue.size() == 0 && !orderInWait() && context.toggleAvailability.isAvailable()) {
            context.driverSendEstimatedTime(order.id_order, Integer.parseInt(text));
        } else {
            queue.add(order);
        }
        // if driver unavailable
        // clear the queue
        if (!context.toggleAvailability.isAvailable()) {
            // When the driver is unavailable, the order just queued is dropped together with the
            // rest, so its estimate is neither sent nor kept.
            queue.clear();
        }
    }

    private void hideListView() {
        this.orderListView.setVisibility(View.GONE);
    }

    private void showListView() {
        this.orderListView.setVisibility(View.VISIBLE);
    }

    /**
     * Caches the child views of a row, stored with setTag, so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        /**
         * -1 marks a holder that has not yet been bound to any order.
         */
        int id = -1;
        TextView address;
        TextView clientName;
        TextView clientDistance;
        TextView destination;
        TextView observations;
        LinearLayout orderOffer;
        Button orderEstimateButton1;
        Button orderEstimateButton2;
        Button orderEstimateButton3;
        Button orderEstimateButton4;
        TimedButtonMs orderIgnoreButton;
        LinearLayout waitingForClient;
        TimedButton orderWaitingText;
        TextView waitingOrders;
        ImageView order_animal;
        ImageView order_ac;
        ImageView order_fumator;
        View background;
        Button orderIgnoreButton2;
    }
}
