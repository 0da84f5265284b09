/*
 * Tracks nearby pickup lists for the driver screen and handles subscribing to them. The
 * constructor wires the unsubscribe button and starts an asynchronous fetch that fills fastLists.
 * Each updateLocation call then checks the driver against the lists' radii: inside one, it offers
 * a subscribe dialog or an inline subscribe panel; out of range of the subscribed list, it
 * unsubscribes. Picking a wait time calls subscribeToList, which hands the request to
 * DriverActivity, and updatePosition later shows the queue position. The dialogs, their listeners
 * and reInint share isAlertShown, deny_timestamp and time.
 */
package com.raldanex.driver.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.pojos.FastList;
import com.raldanex.driver.pojos.ProfileDetails;
import com.raldanex.driver.server.ServerData;
import com.raldanex.driver.utils.SessionManager;
import com.raldanex.driver.utils.SoundsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListController {

	private TextView listName;
	private TextView listPosition;
	private RelativeLayout subscribeView;

	/**
	 * Filled only by the fetch started in the constructor; until its reply arrives, updateLocation
	 * finds it empty and does nothing.
	 */
	private ArrayList<FastList> fastLists;
	private FastList subscribedFastList;
	public boolean isSubscribed;

	private DriverActivity context;
	private boolean isAlertShown = false;
	/**
	 * Time of the last refusal in milliseconds. Starting at 0 means the 10 minute refusal window
	 * has already expired, so the first prompt is a dialog.
	 */
	private long deny_timestamp = 0;
	/**
	 * Wait time last chosen in the times dialog, kept so reInint can resend the same subscription.
	 */
	private int time = 0;

	public ListController(final DriverActivity context) {
		this.context = context;
		this.fastLists = new ArrayList<FastList>();
		this.subscribedFastList = null;
		this.isSubscribed = false;

		this.listName = (TextView) context.findViewById(R.id.listName);
		this.listPosition = (TextView) context.findViewById(R.id.listPosition);
		this.subscribeView = (RelativeLayout) context.findViewById(R.id.listManager2);

		Button unsubscribe = (Button)context.findViewById(R.id.listUnsubscribe);
		unsubscribe.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Counts as a refusal, so the subscribe dialog stays away for 10 minutes after a
				// manual unsubscribe.
				deny_timestamp = System.currentTimeMillis();
				unsubscribeFromList("USER_UNSUBSCRIBE");
			}
		});

		getFastlists();

	}

	/**
	 * Appends one FastList per entry of the reply's data array. A failed request leaves the list
	 * unchanged, and a JSON error stops parsing at the bad entry while keeping entries already
	 * added.
	 */
	private void getFastlists() {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("token", SessionManager.getToken()));
		new JSONReader("https://app.fleet-service.example/api/fastlists-get.php",
				params, new JSONReader.OnCompleteListener() {

					@Override
					public void onComplete(JSONObject result, boolean status) {
						if (status) {
							Log.d(result.toString());
							try {

								JSONArray data = result.getJSONArray("data");
								for (int i=0; i < data.length();i++) {
									JSONObject list = data.getJSONObject(i);
									FastList fastList = new FastList();
									fastList.id = list.getInt("id");
									fastList.name = list.getString("name");
									// Only holds coordinates so that distanceBetween can be used
									// in updateLocation.
									Location location = new Location("");
									location.setLatitude(list.getDouble("lat"));
									location.setLongitude(list.getDouble("lng"));
									fastList.location = location;
									fastList.radius = list.getInt("radius");
									Log.d(fastList.toString());
									fastLists.add(fastList);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
		
	}

	/**
	 * Lists are checked in fetch order, and the first one whose radius contains the driver ends
	 * the loop. Each out-of-range list checked before it hides the inline panel, and if it is the
	 * subscribed list, causes an OUT_OF_RANGE unsubscribe.
	 */
	public void updateLocation(Location driverLocation) {
		if(fastLists!=null && fastLists.size()>0)
		for(FastList l : fastLists){ //foreach list...
			float[] dist = new float[3];
			Location.distanceBetween(driverLocation.getLatitude(), driverLocation.getLongitude(), l.location.getLatitude(), l.location.getLongitude(), dist);
			Log.d("Distance is: "+dist[0]);
			// dist[0] is in metres, so radius is compared as metres: a driver 850 m away is inside
			// a list with radius 1000.
			if(dist[0]<l.radius){ //inside this list's radius?
				// Prompts only drivers whose profile has the permisOtopeni flag; the loop stops at
				// this list either way.
				if (ProfileDetails.getInstance()!=null && ProfileDetails.getInstance().permisOtopeni) {
					alertSubscribe(l); //subscribe to l?
				}
				break;
			}else{
				subscribeView.setVisibility(View.GONE);
				if(l == subscribedFastList) unsubscribeFromList("OUT_OF_RANGE");
			}
			
		}
	}



	// Back or a tap outside a subscribe dialog counts as a refusal, as its NO or CANCEL button does.
	private final DialogInterface.OnCancelListener refusal = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			deny_timestamp = System.currentTimeMillis();
			isAlertShown = false;
		}
	};

	/**
	 * Picks a prompt by the refusal window. Once 10 minutes have passed since the last refusal, a
	 * modal dialog is shown; otherwise only the inline subscribe panel appears. Neither appears
	 * while a dialog is open, while the driver is subscribed, or while the ongoing layout is
	 * shown.
	 */
	private void alertSubscribe(final FastList fastList) {
		Log.d("Alert subscribe to "+fastList.toString());
		// Example: after a refusal at 1,000,000 ms, the dialog returns only once the clock passes
		// 1,600,000 ms.
		boolean denyExpired = deny_timestamp+600000<System.currentTimeMillis(); //10 minute
		if(!isAlertShown && !isSubscribed && denyExpired && !context.ongoingControler.isOnGoingLayoutShown()){
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyle);
			builder.setTitle(context.getString(R.string.fastlist_alert_title));  
			builder.setMessage(context.getString(R.string.fastlist_alert_msg)+" "+fastList.name+" ?");  
			builder.setPositiveButton(context.getString(R.string.YES), new DialogInterface.OnClickListener() {  
				@Override
				public void onClick(DialogInterface dialog, int which) {  
					dialog.dismiss();  
					showTimesAlert(fastList);
				}  
			});  

			builder.setNegativeButton(context.getString(R.string.NO), new DialogInterface.OnClickListener() {  
				@Override
				public void onClick(DialogInterface dialog, int which) {  
					dialog.dismiss();
					deny_timestamp = System.currentTimeMillis();
					isAlertShown = false;
				}  
			});  

			builder.setOnCancelListener(refusal);
			AlertDialog alertDialog = builder.create();  
			alertDialog.show();
			// Set after show() so repeated location updates do not stack dialogs; each dialog
			// button, or cancelling the dialog, clears it.
			isAlertShown = true;
		}
		// Cannot run in the same call as the dialog branch, since it needs the refusal window
		// still running.
		if(!denyExpired && !context.ongoingControler.isOnGoingLayoutShown() && !isAlertShown && !isSubscribed){
			subscribeView.setVisibility(View.VISIBLE);
			TextView listName2 = (TextView) context.findViewById(R.id.listName2);
			listName2.setText(context.getString(R.string.fastlist_list)+" "+fastList.name);
			Button subscribe = (Button)context.findViewById(R.id.listSubscribe2);
			// The listener is replaced on each call, so the button subscribes to the most recent
			// list in range.
			subscribe.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showTimesAlert(fastList);
				}  
			});
		}
	}

	private AlertDialog timesDialog;
	/**
	 * Second step of subscribing: offers three wait times and subscribes with the one tapped.
	 * Cancelling restarts the 10 minute refusal window.
	 */
	private void showTimesAlert(final FastList fastList) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyle);
		
		// These defaults are replaced by the current city's times when the server data has a city.
		// Only indexes 0 to 2 are read, so that array needs at least three entries.
		int[] times = new int[]{3,5,7};
		if(ServerData.getInstance().getCurrentCity()!=null) times = ServerData.getInstance().getCurrentCity().time;
		final int[] finalTimes = times;
		
		View v = LayoutInflater.from(context).inflate(R.layout.alert_buttons, null, false);
		Button estimate1 = (Button) v.findViewById(R.id.orderEstimateButton1);
		estimate1.setText(times[0]+"");
		estimate1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				timesDialog.dismiss();
				// Stored for reInint before the subscription is sent.
				time = finalTimes[0];
				subscribeToList(fastList, finalTimes[0]);
				isAlertShown = false;
			}
		});
		Button estimate2 = (Button) v.findViewById(R.id.orderEstimateButton2);
		estimate2.setText(times[1]+"");
		estimate2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				timesDialog.dismiss();
				time = finalTimes[1];
				subscribeToList(fastList, finalTimes[1]);
				isAlertShown = false;
			}
		});
		Button estimate3 = (Button) v.findViewById(R.id.orderEstimateButton3);
		estimate3.setText(times[2]+"");
		estimate3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				timesDialog.dismiss();
				time = finalTimes[2];
				subscribeToList(fastList, finalTimes[2]);
				isAlertShown = false;
			}
		});
		builder.setView(v);
		builder.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deny_timestamp = System.currentTimeMillis();
				isAlertShown = false;
			}  
		});  
		builder.setOnCancelListener(refusal);
		timesDialog = builder.create();
		timesDialog.show();

	}

	/**
	 * Records the list locally, hides the inline panel and asks DriverActivity to send the
	 * subscription.
	 */
	private void subscribeToList(FastList fastList, int time) {
		Log.d("subscribed to list: "+fastList.name+" time: "+time);
		subscribedFastList = fastList;
		listName.setText(context.getString(R.string.fastlist_list)+" "+fastList.name);
		isSubscribed = true;
		subscribeView.setVisibility(View.GONE);
		context.subscribeToList(fastList, time);
	}

	/**
	 * Does nothing when no list is subscribed, so repeated OUT_OF_RANGE calls from updateLocation
	 * send only one request.
	 */
	public void unsubscribeFromList(String reason) {
		if(subscribedFastList!=null){
			context.unsubscribeFromList(subscribedFastList,reason);
			Log.d("unsubscribed from list: "+subscribedFastList.name);
			subscribedFastList = null;
			isSubscribed = false;
			hideListView();
		}
		
	}
	
	/**
	 * For when only a list id is known: sends the unsubscribe for a FastList holding just that id,
	 * and clears local state whether or not it matched the subscribed list.
	 */
	public void unsubscribeFromList(int id, String reason) {
		FastList f = new FastList();
		f.id = id;
		context.unsubscribeFromList(f,reason);
		subscribedFastList = null;
		isSubscribed = false;
		hideListView();
	}

	private void showListView(){
		View listManager = context.findViewById(R.id.listManager);
		listManager.setVisibility(View.VISIBLE);
	}

	private void hideListView(){
		View listManager = context.findViewById(R.id.listManager);
		listManager.setVisibility(View.GONE);
	}

	/**
	 * Ignored when no list is subscribed. Position 1 turns the number green with a sound, 2 turns
	 * it yellow with its own sound, any other value under 4 yellow silently, and 4 or more white.
	 * The list panel is made visible only for positions above 0.
	 */
	public void updatePosition(int position) {
		if(subscribedFastList!=null){
			if(position > 0) showListView();
			subscribedFastList.position = position;
			listPosition.setText(subscribedFastList.position+"");
			if(subscribedFastList.position == 1){
				SoundsManager.play1stInList(context);
				listPosition.setTextColor(Color.parseColor("#73B86D")); //green
			}else if(subscribedFastList.position == 2){
				listPosition.setTextColor(Color.parseColor("#FDDD64")); //yellow
				SoundsManager.play2ndInList(context);
			} else if(subscribedFastList.position < 4){
				listPosition.setTextColor(Color.parseColor("#FDDD64"));
			} else {
				listPosition.setTextColor(Color.WHITE);
			}
		}

	}


	/**
	 * Resends the current subscription with the stored time after 5 seconds, posted to the calling
	 * thread's looper; does nothing when not subscribed.
	 */
	public void reInint() {
		if(isSubscribed){
			new Handler().postDelayed(new Runnable() {
				public void run() {
					context.subscribeToList(subscribedFastList, time);
				}
			}, 5000);
		}
	}


}
