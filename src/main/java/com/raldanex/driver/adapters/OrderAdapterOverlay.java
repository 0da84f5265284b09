/*
 * Shows incoming ride offers in an overlay list, one row per Order, and hides the host ListView
 * whenever the list is empty. Each row lets the driver pick one of three minute estimates, ignore
 * the offer, or let its countdown run out. Picking an estimate either sends it through the
 * activity or appends the order to the shared OrderAdapter.queue, then sets the order's status to
 * 1 so the row switches to a waiting-for-client countdown. Timeouts and ignores report a cancel to
 * the activity and drop the order, while the waiting countdown on the first row either asks the
 * activity for the next estimate or clears the queue. Order objects are changed in place (status,
 * ignoreTime, waitTime, estimate), so a row that is drawn again resumes from the remaining time.
 */
package com.raldanex.driver.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.components.TimedButton;
import com.raldanex.driver.components.TimedButtonMs;
import com.raldanex.driver.pojos.City;
import com.raldanex.driver.pojos.Order;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;

public class OrderAdapterOverlay extends BaseAdapter {

    private final DriverActivity context;
    /**
     * Read once in the constructor, so a later change of the server's current city does not reach
     * rows of this adapter.
     */
    private final City currentCity;
    private final ListView orderListView;
    
    public ArrayList<Order> orders;
    /**
     * Fallback minute labels used when no city is known; only the first three are placed on
     * buttons.
     */
    private final int[] defaultTimes = {3, 5, 8, 10};

    // Constructor
    public OrderAdapterOverlay(DriverActivity context, ListView orderListView) {
        super();
        this.context = context;
        orders = new ArrayList<Order>();
        currentCity = ServerData.getInstance().getCurrentCity();
        this.orderListView = orderListView;
        // The list starts hidden and is only shown once the first order is added.
        hideListView();
    }

    public void addOrder(Order order) {
        // An order beyond the session's overlay limit is dropped without notice, though the list
        // is still refreshed.
        if (orders.size() < SessionManager.getMaxOverlayItems(this.context)) {
            orders.add(order);
            // Make the listview visible
            if (orders.size() != 0) {
                showListView();
            }
            Log.d("added order to overlay");
        }
        notifyDataSetChanged();
    }

    /**
     * Removal goes by the list's equality match, and the list view is hidden once the last order
     * leaves.
     */
    private void removeOrder(Order order) {
        orders.remove(order);
        if (orders.size() == 0) {
            hideListView();
        }
        notifyDataSetChanged();
    }

    /**
     * Takes the first matching overlay order but the last matching queued order, and removes the
     * queued entry even when the order is no longer shown.
     */
    public void removeOrderByOrderId(int orderId) {
        Order orderToRemove = null;
        Order queuedOrder = null;
        for (Order order : orders) {
            if (order.id_order == orderId) {
                orderToRemove = order;
                break;
            }
        }
        for (Order order : OrderAdapter.queue) {
            if (order.id_order == orderId) {
                queuedOrder = order;
            }
        }
        
        OrderAdapter.queue.remove(queuedOrder);
        if (orderToRemove != null) {
            this.removeOrder(orderToRemove);
        }
    }

    public void removeAllOrders() {
        // A new list replaces the old one rather than clearing it; the shared queue is left as it
        // is.
        orders = new ArrayList<Order>();
        hideListView();
        notifyDataSetChanged();
    }

    private void setWaitForClient(Order order) {
        // Status 1 marks an order waiting for the client; getView shows the offer only for status
        // 0 and the waiting layout for any other value.
        order.status = 1;
        notifyDataSetChanged();
    }

    /**
     * Lets sendEstimate hold back a new estimate while another shown order still waits for its
     * client.
     */
    private boolean orderInWait() {
        for (Order order : orders) {
            if (order.status == 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public Order getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return orders.get(position).id_order;
    }

    private static class ViewHolder {

        int id = -1;
        LinearLayout orderLayout;
        TextView address;
        TextView clientDistance;
        ImageView order_animal;
        ImageView order_ac;
        ImageView order_fumator;
        TextView destination;
        TextView observations;
        Button orderEstimateButton1;
        Button orderEstimateButton2;
        Button orderEstimateButton3;
        TimedButtonMs orderIgnoreButton;
        TimedButton orderWaitingText;
        LinearLayout orderOffer;
        LinearLayout waitingForClient;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(R.layout.new_order_layout_land_overlay, parent, false);

            holder = new ViewHolder();

            holder.orderLayout = (LinearLayout) row.findViewById(R.id.orderLayout);
            holder.address = (TextView) row.findViewById(R.id.address);
            holder.clientDistance = (TextView) row.findViewById(R.id.clientDistance);
            holder.order_animal = (ImageView) row.findViewById(R.id.order_animal);
            holder.order_ac = (ImageView) row.findViewById(R.id.order_ac);
            holder.order_fumator = (ImageView) row.findViewById(R.id.order_fumator);
            holder.destination = (TextView) row.findViewById(R.id.destination);
            holder.observations = (TextView) row.findViewById(R.id.observations);

            // ORDER OFFER
            holder.orderOffer = (LinearLayout) row.findViewById(R.id.orderOffer);

            holder.orderEstimateButton1 = (Button) row.findViewById(R.id.orderEstimateButton1);
            holder.orderEstimateButton2 = (Button) row.findViewById(R.id.orderEstimateButton2);
            holder.orderEstimateButton3 = (Button) row.findViewById(R.id.orderEstimateButton3);
            holder.orderIgnoreButton = (TimedButtonMs) row.findViewById(R.id.orderIgnoreButton);

            // WAITING FOR CLIENT LAYOUT
            holder.waitingForClient = (LinearLayout) row.findViewById(R.id.waitingForClient);
            holder.orderWaitingText = (TimedButton) row.findViewById(R.id.orderWaitingText);

            row.setTag(holder);
        } else {

            holder = (ViewHolder) row.getTag();
        }

        Order tempOrder;

        try {
            // If the position no longer exists, for example because the list was replaced between
            // counting and drawing, a blank order with a one-second ignore timer is shown instead
            // of failing.
            tempOrder = getItem(position);
        } catch (Exception e) {
            Log.printStackTrace(e);
            tempOrder = new Order();
            tempOrder.ignoreTime = 1000;
        }

        final Order order = tempOrder;

        if(holder.id == -1) {
            holder.id = order.id_order;
        }
        holder.destination.setVisibility(View.GONE);

        // Example: address "Main", nr "5", unit "B", building "2" gives "Main 5, " plus the
        // D_BLOCK text and ": B", then ", " plus the D_UNIT text and ": 2".
        String address = order.address + " " + order.nr;

        if (order.unit.length() > 0) {
            address += ", " + context.getString(R.string.D_BLOCK);
            address += ": " + order.unit;
        }

        if (order.building.length() > 0) {
            address += ", " + context.getString(R.string.D_UNIT);
            address += ": " + order.building;
        }

        holder.address.setText(address);
        String obs = order.observations;
        // Fixed notes are appended for destination type 3 and for a positive initial paid
        // distance; the observations view is hidden only when the combined text stays empty.
        if (order.dest_type == 3) {
            obs += ";rovinieta";
        }

        if (order.payInitialDistance > 0) {
            obs += " ;puteti porni aparatul";
        }

        if (obs.length() > 0) {
            holder.observations.setVisibility(View.VISIBLE);
            holder.observations.setText(obs);
        } else {
            holder.observations.setVisibility(View.GONE);
        }

        // Distances under 1000 are shown in metres through the same DISTANCE_FORMAT string.
        if (order.distance < 1000) {
            holder.clientDistance.setText(context.getString(R.string.DISTANCE_FORMAT, order.distance) + " m");
        } else {
            // The distance is shown in km with one decimal, for example 2500 m as 2.5 km.
            holder.clientDistance.setText(context.getString(R.string.DISTANCE_FORMAT, order.distance / 1000) + " km");
        }

        if (order.opt_animal) {
            holder.order_animal.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps each option icon's space, so the others do not
            // shift between rows.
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

        // SET THE BUTTONS
        if (currentCity != null) {
            // The button label is the value later parsed by sendEstimate, so labels must stay
            // plain integers.
            holder.orderEstimateButton1.setText("" + currentCity.time[0]);
            holder.orderEstimateButton2.setText("" + currentCity.time[1]);
            holder.orderEstimateButton3.setText("" + currentCity.time[2]);
        } else {
            holder.orderEstimateButton1.setText("" + this.defaultTimes[0]);
            holder.orderEstimateButton2.setText("" + this.defaultTimes[1]);
            holder.orderEstimateButton3.setText("" + this.defaultTimes[2]);
        }

        // Listeners are set on every bind so they capture this call's order and holder, not those
        // of the row's previous order.
        holder.orderEstimateButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The ignore timer is stopped first so its timeout cannot cancel an order that has
                // just received an estimate.
                holder.orderIgnoreButton.stopTimer();
                sendEstimate(order, holder.orderEstimateButton1.getText().toString());
                setWaitForClient(order);
            }
        });

        holder.orderEstimateButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                holder.orderIgnoreButton.stopTimer();
                sendEstimate(order, holder.orderEstimateButton2.getText().toString());
                setWaitForClient(order);
            }
        });

        holder.orderEstimateButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                holder.orderIgnoreButton.stopTimer();
                sendEstimate(order, holder.orderEstimateButton3.getText().toString());
                setWaitForClient(order);
            }
        });

        holder.orderIgnoreButton.setListener(new TimedButtonMs.TimedButtonInterface() {
            @Override
            public void onTimeout() {
                // A waiting order is kept; only an unanswered offer is reported as timed out and
                // removed.
                if (!order.isWaitingForClient()) {
                    context.sendDriverCancelOrder(order.id_order, "ORDER_TIMEOUT");
                    removeOrder(order);
                }
                // Colour and enabled state are restored because the row view may be reused for
                // another order.
                holder.orderLayout.setBackgroundColor(context.getResources().getColor(R.color.action_bar_bg_2));

                //Rollback the enable/disable
                holder.orderEstimateButton1.setEnabled(true);
                holder.orderEstimateButton2.setEnabled(true);
                holder.orderEstimateButton3.setEnabled(true);
                holder.orderIgnoreButton.setEnabled(true);
            }

            @Override
            public void onTime(int seconds) {
            }

            @Override
            public void onTimeChange(int millis) {

                // Saving the remaining time lets a redraw of this row restart the timer from where
                // it was rather than from the full timeout.
                order.ignoreTime = millis;
                holder.orderIgnoreButton.setText(context.getString(R.string.D_IGNORE) + " (" + millis / 1000 + ")");
                //Changing the background in the last extra_time seconds before timeout
                int extra_time = 2;
                if (currentCity != null) {
                    extra_time =  currentCity.extra_time;
                }
                // Example with extra_time 2: at 2999 ms, 2999 / 1000 is 2, which is at most 2, so
                // the row turns to the expire colour and all four buttons are disabled until the
                // timeout.
                if (millis / 1000 <= extra_time) {
                    holder.orderLayout.setBackgroundColor(context.getResources().getColor(R.color.offer_expire));

                    //Disable buttons
                    holder.orderEstimateButton1.setEnabled(false);
                    holder.orderEstimateButton2.setEnabled(false);
                    holder.orderEstimateButton3.setEnabled(false);
                    holder.orderIgnoreButton.setEnabled(false);
                } else {
                    holder.orderLayout.setBackgroundColor(context.getResources().getColor(R.color.action_bar_bg_2));

                    //Rollback the enable/disable
                    holder.orderEstimateButton1.setEnabled(true);
                    holder.orderEstimateButton2.setEnabled(true);
                    holder.orderEstimateButton3.setEnabled(true);
                    holder.orderIgnoreButton.setEnabled(true);
                }
            }
        });

        holder.orderIgnoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel is sent before the timer is stopped and the order removed, so the
                // server hears of the ignore even if removal triggers a redraw.
                context.sendDriverCancelOrder(order.id_order, "IGNORE_PRESSED");
                holder.orderIgnoreButton.stopTimer();
                removeOrder(order);
            }
        });

        // Status 0 is a fresh offer. The timers are stopped before one is restarted so a recycled
        // row never keeps a countdown of the order it showed before running.
        holder.orderWaitingText.stopTimer();
        if (order.status == 0) {
            holder.orderIgnoreButton.stopTimer();
            holder.orderIgnoreButton.setTimeout(order.ignoreTime);
            holder.orderIgnoreButton.startTimer();
            holder.orderOffer.setVisibility(View.VISIBLE);
            holder.waitingForClient.setVisibility(View.GONE);
        } else {
            holder.orderOffer.setVisibility(View.GONE);
            holder.waitingForClient.setVisibility(View.VISIBLE);
            holder.orderIgnoreButton.stopTimer();

            holder.orderWaitingText.setText(context.getString(R.string.D_WAITING_CLIENT));
            // Only the first row runs the waiting countdown; other waiting rows show the label
            // with no timer.
            if (position == 0) {
                holder.orderWaitingText.setTimeout(order.waitTime);
                holder.orderWaitingText.startTimer();

                holder.orderWaitingText.setListener(new TimedButton.TimedButtonInterface() {
                    @Override
                    public void onTimeout() {

                        // With no ongoing trip layout shown, the next estimate is sent and this
                        // order leaves the list; otherwise only the queue is cleared and the order
                        // stays.
                        if (context.ongoingControler.isOnGoingLayoutShown() == false) {
                            context.sendNextEstimate();
                            removeOrder(order);
                        } else {
                            context.clearQueue();
                        }
                    }

                    @Override
                    public void onTimeChange(int seconds) {

                        // The waiting timer reports seconds, and storing them lets a redraw resume
                        // from the remaining wait.
                        order.waitTime = seconds;
                        holder.orderWaitingText.setText(context.getString(R.string.D_WAITING_CLIENT) + " (" + seconds + ")");
                    }
                });
            }
        }
       return row;
    }

    private void sendEstimate(Order order, String estimate) {

        // The order keeps the estimate in seconds, for example label "5" becomes 300, while the
        // activity is sent the minute value 5.
        order.estimate = Integer.parseInt(estimate) * 60;
        // An estimate goes out right away only when nothing is queued, no shown order is waiting
        // and the driver is available.
        if (OrderAdapter.queue.size() == 0 && !orderInWait() && context.toggleAvailability.isAvailable()) {
            context.driverSendEstimatedTime(order.id_order, Integer.parseInt(estimate));
        } else {
            // Otherwise the estimate is queued instead of being sent right away
            OrderAdapter.queue.add(order);
        }
        // When the driver is unavailable the queue is emptied, including an order added just
        // above, while the caller still marks that order as waiting.
        if (!context.toggleAvailability.isAvailable() && OrderAdapter.queue != null) {
            OrderAdapter.queue.clear();
        }
    }

    private void hideListView() {
        // GONE also frees the list's layout space, not just its drawing.
        orderListView.setVisibility(View.GONE);
    }

    private void showListView() {
        orderListView.setVisibility(View.VISIBLE);
    }
}
