/*
 * Drives a panel that shows one incoming order to the driver, lets the driver answer with an
 * arrival estimate in minutes or ignore it, and then switches the panel to a waiting-for-client
 * section. showOrder fills the panel from the Order and wires every button. Each estimate path
 * stops the ignore countdown and passes the minutes to sendEstimate, which either sends them
 * through the activity at once or queues the order in the shared OrderAdapter.queue;
 * setWaitForClient then marks the order with status 1. The countdown timeout and the ignore button
 * both cancel the order through the activity and hide the panel via dismissView. The order field
 * holds the order on screen, so closeView closes the panel only for that order's id.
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

import org.json.JSONException;
import org.json.JSONObject;

public class WrapperController
{
    private View view;
    private DriverActivity driverActivity;
    /**
     * Fallback minute labels for the first three estimate buttons when no current city is known;
     * only the first three of the four values are read.
     */
    private final int[] defaultTimes = new int[] {3, 5, 8, 10};
    /**
     * Fetched once in the constructor and may be null, in which case showOrder uses defaultTimes.
     */
    private final City currentCity;
    /**
     * Set by showOrder and cleared by dismissView, so closeView matches an id only while an order
     * is on screen.
     */
    private Order order;
    /**
     * Kept so that dismissView can close the extra-time dialog if it is still open when the panel
     * is hidden.
     */
    private AlertDialog dialog;
    /**
     * Only one of the two sections is visible at a time; both are assigned in showOrder, so
     * setWaitForClient relies on showOrder having run first.
     */
    private LinearLayout orderOffer, waitingForClient;

    
    public WrapperController(DriverActivity driverActivity)
    {
    	this.driverActivity = driverActivity;
		view = driverActivity.findViewById(R.id.wrapperController);

		// The panel and its waiting-orders section start hidden until showOrder is called.
		View waitingOrders = view.findViewById(R.id.waitingOrders);
		waitingOrders.setVisibility(View.GONE);
    	view.setVisibility(View.GONE);
    	
    	currentCity = ServerData.getInstance().getCurrentCity();
    }

    
    /**
     * Every view and listener is rebound on each call, so showing a new order replaces the
     * previous order's handlers; the listeners capture this parameter rather than the field.
     */
    public void showOrder(final Order order)
    {
        Log.d("show order: " + order.toString());
    	
        this.order = order;
        
        view.setVisibility(View.VISIBLE);
        final Button orderEstimateButton1 = (Button) view.findViewById(R.id.orderEstimateButton1);
        final Button orderEstimateButton2 = (Button) view.findViewById(R.id.orderEstimateButton2);
        final Button orderEstimateButton3 = (Button) view.findViewById(R.id.orderEstimateButton3);
        final Button orderEstimateButton4 = (Button) view.findViewById(R.id.orderOtherEstimationButton);
        
    	final TimedButtonMs orderIgnoreButton = (TimedButtonMs) view.findViewById(R.id.orderIgnoreButton);
        view.findViewById(R.id.waitingOrders).setVisibility(View.GONE);
        
        view.setBackgroundResource(android.R.color.black);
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

        TimedButton orderWaitingText = (TimedButton) view.findViewById(R.id.orderWaitingText); 
        orderWaitingText.setText(driverActivity.getString(R.string.D_WAITING_CLIENT)); 

       
        destination.setVisibility(View.GONE);

        // Street and number come first, then block and unit parts, each added only when non-empty;
        // for example, unit "B" with an empty building gives "street nr, <block label>: B".
        String addressText = order.address + " " + order.nr;
        
        if (order.unit.length() > 0)
        {
    		addressText += ", " + driverActivity.getString(R.string.D_BLOCK);
    		addressText += ": " + order.unit;
        }
        
        if (order.building.length() > 0)
        {
    		addressText += ", " + driverActivity.getString(R.string.D_UNIT);
    		addressText += ": " + order.building;
        }
        
        
        address.setText(addressText);
        clientName.setText(order.name);

        
        // Fixed notes are appended for destination type 3 and for a positive initial paid
        // distance; the observations line is hidden only when the combined text is empty.
        String obs = order.observations;
        if(order.dest_type == 3) {
            obs += ";rovinieta";
        }

        if(order.payInitialDistance > 0) {
            obs += " ;puteti porni aparatul";
        }

        if (obs.length() > 0)
        {
            observations.setVisibility(View.VISIBLE);
            observations.setText(obs);
        }
        else
        {
            observations.setVisibility(View.GONE);
        }
        // Below 1000 the value is shown in metres; otherwise it is divided by 1000 and labelled
        // km, so 1500 is formatted as 1500 / 1000.
        if ( order.distance < 1000 )
        {
            clientDistance.setText(driverActivity.getString(R.string.DISTANCE_FORMAT, order.distance) + " m");
        }
        else
        {
            clientDistance.setText(driverActivity.getString(R.string.DISTANCE_FORMAT, order.distance / 1000) + " km");
        }
        
        // INVISIBLE rather than GONE keeps each option icon's slot in the layout, so the row does
        // not shift.
        if ( order.opt_animal )
        {
        	order_animal.setVisibility(View.VISIBLE);
        }
        else
        {
        	order_animal.setVisibility(View.INVISIBLE);
        }
        
        if ( order.opt_ac )
        {
        	order_ac.setVisibility(View.VISIBLE);
        }
        else
        {
        	order_ac.setVisibility(View.INVISIBLE);
        }
        
        if ( order.opt_smoking )
        {
        	order_fumator.setVisibility(View.VISIBLE);
        }
        else
        {
        	order_fumator.setVisibility(View.INVISIBLE);
        }

        // The city's time array must hold at least three entries.
        if (currentCity != null)
        {
            orderEstimateButton1.setText("" + currentCity.time[0]);
            orderEstimateButton2.setText("" + currentCity.time[1]);
            orderEstimateButton3.setText("" + currentCity.time[2]);
        }
        else
        {
            orderEstimateButton1.setText("" + defaultTimes[0]);
            orderEstimateButton2.setText("" + defaultTimes[1]);
            orderEstimateButton3.setText("" + defaultTimes[2]);
        }

        // The button label is the minute value that is sent, so what the driver sees is what gets
        // estimated; sendEstimate parses it as an integer.
        orderEstimateButton1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	orderIgnoreButton.stopTimer();
            	sendEstimate(order, orderEstimateButton1.getText().toString());
            	setWaitForClient(order);
            }            
        });

        orderEstimateButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	orderIgnoreButton.stopTimer();
            	sendEstimate(order, orderEstimateButton2.getText().toString());
            	setWaitForClient(order);
            }            
        });

        orderEstimateButton3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	orderIgnoreButton.stopTimer();
            	sendEstimate(order, orderEstimateButton3.getText().toString());
            	setWaitForClient(order);
            }            
        });

        orderEstimateButton4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog's result carries the minutes in "value"; it is sent only on a true
                // status, and a missing or non-integer value only prints a stack trace, leaving
                // the offer open with the countdown running.
                dialog = AlertManager.extraTime(driverActivity, new JSONReader.OnCompleteListener()
                {
                    @Override
                    public void onComplete(JSONObject result, boolean status)
                    {
                        if (status)
                        {
                            try
                            {
                                int duration = result.getInt("value");
                        		orderIgnoreButton.stopTimer();
                        		sendEstimate(order, duration + "");
                        		setWaitForClient(order);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }            
        });


        orderIgnoreButton.setListener(new TimedButtonMs. TimedButtonInterface()
        {
			@Override
			public void onTimeout()
			{
				// The timeout cancels the order only when isWaitingForClient() is false, so an
				// order already in that state is left as it is.
				if (!order.isWaitingForClient())
				{
					dismissView();
					driverActivity.sendDriverCancelOrder(order.id_order, "ORDER_TIMEOUT");
					driverActivity.orderAdapter.removeOrder(order);
				}
			}
			
			@Override
			public void onTime(int seconds)
			{
			}
			@Override
			public void onTimeChange(int millis)
			{
				// The remaining milliseconds are stored on the order, so a later showOrder for the
				// same order resumes from that point through setTimeout(order.ignoreTime).
				order.ignoreTime = millis;
				orderIgnoreButton.setText(driverActivity.getString(R.string.D_IGNORE) + " (" + (millis/1000) + ")");
			}
		});
        
        orderIgnoreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same cancel path as the timeout, but with the reason IGNORE_PRESSED instead of
				// ORDER_TIMEOUT; the timer is also stopped here because the press may come before
				// it expires.
				dismissView();
				driverActivity.sendDriverCancelOrder(order.id_order, "IGNORE_PRESSED");
				orderIgnoreButton.stopTimer();
				driverActivity.orderAdapter.removeOrder(order);
			}
		});
	        
        // status 1: estimate already sent, waiting for the client
        if (order.status == 1)
        {
        	orderOffer.setVisibility(View.GONE);
        	waitingForClient.setVisibility(View.VISIBLE);
        }
        else
        {
        	// The timer is stopped before it is reseeded, so a countdown from an earlier order
        	// does not keep running; it then restarts from the order's stored ignoreTime.
        	orderIgnoreButton.stopTimer();
        	orderIgnoreButton.setTimeout(order.ignoreTime);
        	orderIgnoreButton.startTimer();

        	orderOffer.setVisibility(View.VISIBLE);
        	waitingForClient.setVisibility(View.GONE);	
        }
    }
    
    private void sendEstimate(Order order, String time)
    {
    	// The estimate is stored in seconds (for example, "5" becomes 300), while the activity is
    	// given the raw minutes.
    	order.estimate = (Integer.parseInt(time) * 60);
    	// The estimate is sent at once only when the shared queue is empty, no order is waiting
    	// and the driver is available; otherwise the order is appended to the static queue.
    	if ( OrderAdapter.queue.size() == 0 && !driverActivity.orderAdapter.orderInWait() && driverActivity.toggleAvailability.isAvailable() )
    	{
    		driverActivity.driverSendEstimatedTime(order.id_order, Integer.parseInt(time));
    	}
    	else
    	{
    		OrderAdapter.queue.add(order);
    	}
    	// When the driver is unavailable, the queue is emptied after the add above, so the order
    	// is neither sent nor kept queued.
    	if ( !driverActivity.toggleAvailability.isAvailable() )
    	{
    		if ( OrderAdapter.queue != null )
    		{
    			OrderAdapter.queue.clear();
    		}
    	}
    }
    
    
    private void setWaitForClient(Order order)
    {
    	order.status = 1;
    	// Status is set both on the passed order and on the adapter's entry with the same id, then
    	// the list is told to redraw.
    	driverActivity.orderAdapter.getOrderById(order.id_order).status = 1;
    	driverActivity.orderAdapter.notifyDataSetChanged();
    	
    	orderOffer.setVisibility(View.GONE);
    	waitingForClient.setVisibility(View.VISIBLE);
    }


    public void dismissView()
    {
        Log.d("dismiss View");

        view.setVisibility(View.GONE);
        // With order cleared, closeView does nothing until another order is shown.
        order = null;
        view.setBackgroundResource(android.R.color.transparent);
        
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }
    
    
    public boolean isVisible()
    {
        // Logs the raw visibility constant before comparing it.
        Log.d("visibility: " + view.getVisibility());
        
        return view.getVisibility() == View.VISIBLE;
    }
    

	/**
	 * The panel closes only when the id matches the displayed order, so closing a different order
	 * leaves the current offer on screen.
	 */
	public void closeView(int id_order)
	{
        Log.d("dismiss View");

        if (order != null && order.id_order == id_order)
        {
        	dismissView();
        }
	}
}
