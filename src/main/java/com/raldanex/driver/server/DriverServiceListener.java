/*
 * Binds the DriverActivity to DriverService and relays messages in both directions. start launches
 * the service if its static isRunning flag is false and then binds to it. When the binding
 * completes, registerToService sends MSG_REGISTER_CLIENT with this object's messenger as replyTo
 * and starts registerTimer. Replies arrive in IncomingHandler, which parses the JSON string under
 * "data" and calls the matching DriverActivity method. sendMessageToService delivers activity
 * requests only after the binding has supplied a service messenger, and stop unregisters, unbinds
 * and stops the service.
 */
package com.raldanex.driver.server;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.timers.RegisterServiceListenerTimer;
import com.raldanex.driver.utils.AlertManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverServiceListener {
	/**
	 * Handler of incoming messages from service.
	 */
	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Read and logged once for every message, including those without a payload; the cases
			// below read it again.
			String data = msg.getData().getString("data");
			Log.d(data);
			switch (msg.what) {

			case 122:
				// registerTimer, started by registerToService, is stopped only here, when the
				// service sends its order list.
				registerTimer.stopTimer();
				try {
					Log.d("verifyExistingOrders" + msg.getData().toString());
					data = msg.getData().getString("data");
					JSONObject obj = new JSONObject(data);
					JSONArray orders = obj.getJSONArray("orders");

					activity.verifyExistingOrders(orders);
				} catch (JSONException e) {
					Log.printStackTrace(e);
				}
				break ;

			case 126:
				try {
					Log.d("processRewardParseMessage");
					data = msg.getData().getString("data");
					JSONObject obj = new JSONObject(data);
					double value = obj.getDouble("value");
					String currency = obj.getString("currency");
					String code = obj.getString("code");
					activity.receiveParseRewardMessage(value, currency, code);
				} catch (JSONException e) {
					Log.d("processRewardParseMessage"
							+ Arrays.toString(e.getStackTrace()));
					Log.printStackTrace(e);
				}
				break;

			case 123:
				Log.d("SERVICE_REGISTER_ACK");
				// The ack for MSG_REGISTER_CLIENT stops the activity's own timer, not
				// registerTimer.
				activity.serviceListenerTimer.stopTimer();
				break;

			case 103:
				activity.refreshTopBar();
				break;

			case 104:
				try {
					data = msg.getData().getString("data");
					JSONObject obj = new JSONObject(data);
					double lat = obj.getDouble("lat");
					double lng = obj.getDouble("lng");
					float bearing = (float) obj.getDouble("bearing");
					// The location is built from lat, lng, bearing and accuracy, with an empty
					// provider name.
					Location loc = new Location("");
					loc.setLatitude(lat);
					loc.setLongitude(lng);
					loc.setBearing(bearing);
					loc.setAccuracy((float) obj.getDouble("accuracy"));
					activity.updateMapDriverLocation(loc);
				} catch (JSONException e) {
					Log.printStackTrace(e);
				}
				break;

			case 105:
				try {
					data = msg.getData().getString("data");
					JSONObject obj = new JSONObject(data);
					// The whole parsed object is passed on unchanged.
					activity.processNewOrder(obj);
				} catch (JSONException e) {
					Log.printStackTrace(e);
				}
				break;

			case 108:
				try {
					data = msg.getData().getString("data");
					JSONObject obj = new JSONObject(data);
					int id_order = obj.getInt("id_order");
					activity.clientCanceledOrder(id_order);
				} catch (JSONException e) {
					Log.printStackTrace(e);
				}
				break;

			case 109:
				try {
					data = msg.getData().getString("data");
					JSONObject obj = new JSONObject(data);
					String status = obj.getString("status");
					int id_order = obj.getInt("id_order");
					// Any status other than "ok", ignoring case, counts as a rejection.
					if (status.equalsIgnoreCase("ok")) {
						activity.clientAcceptedOffer(id_order);
					} else {
						activity.clientRejectedOrder(id_order);
					}
				} catch (JSONException e) {
					Log.printStackTrace(e);
				}
				break;

			case 101:
				try {
					data = msg.getData().getString("data");
					JSONObject obj = new JSONObject(data);
					boolean status = obj.getBoolean("status");
					if (status) {
						AlertManager.alertAccountActivated(activity);
					} else {
						AlertManager.alertUserNotActivated(activity);
					}
				} catch (JSONException e) {
					Log.printStackTrace(e);
				}
				break;

			case 107:
				activity.reEnableConectivity();
				break;

			case 106:
				activity.alertNoConnection();
				break;
			case 110:
				try {
					data = msg.getData().getString("data");
					JSONObject obj = new JSONObject(data);
					String message = obj.getString("message");
					activity.receiveChatMessage(message);
				} catch (JSONException e) {
					Log.printStackTrace(e);
				}
				break;

			case 998:
				Log.d("user_banned");
				data = msg.getData().getString("data");
				try {
					JSONObject result = new JSONObject(data);
					// The timestamp is read as a string and passed on without parsing.
					String timestamp = result.getString("timestamp");
					activity.userBanned(timestamp);
				} catch (JSONException e) {
					Log.printStackTrace(e);
				}

				Log.d("data:" + data);
				// Runs even when the payload could not be parsed, so the top bar is refreshed
				// either way.
				activity.refreshTopBar();
				break;

			case 999:
				Log.d("forceLogout");
				activity.forceLogout();
				break;

			case 128:

				try {
					data = msg.getData().getString("data");
					JSONObject obj = new JSONObject(data);
					int id_order = obj.getInt("id_order");
					String address = obj.getString("address");
					String nr = obj.getString("nr");
					activity.subventionAlert(id_order, address, nr);
				} catch (JSONException e) {
					// Unlike the other cases, the last two cases print through
					// Throwable.printStackTrace instead of Log.
					e.printStackTrace();
				}
				break;

			case 143:
				try {
					data = msg.getData().getString("data");
					JSONObject obj = new JSONObject(data);
					int position = obj.getInt("position");
					int fastlist_id = obj.getInt("fastlist_id");
					activity.updateListPosition(position, fastlist_id);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			default:
				super.handleMessage(msg);
			}
		}
	}

	// reference to activity
	private final DriverActivity activity;
	// Messenger for communicating with the service.
	private Messenger mService = null;
	// Flag indicating whether we have called bind on the service.
	private boolean mIsBound;
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Set by the most recent constructor, so a newer listener replaces the older one.
	 */
	public static DriverServiceListener instance;

	/**
	 * On connect, the listener registers with the service. On disconnect, mService is dropped but
	 * mIsBound stays set, so sendMessageToService stays silent until a reconnect.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			registerToService(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	private final RegisterServiceListenerTimer registerTimer = new RegisterServiceListenerTimer();

	public DriverServiceListener(DriverActivity activity) {
		this.activity = activity;
		instance = this;
	}

	/**
	 * Does nothing while bound. When not bound, the doUnbindService call below finds mIsBound
	 * false and only logs.
	 */
	public void start() {
		if (!mIsBound) {
			doUnbindService();
			Log.d("try startservice");

			if (DriverService.isRunning()) {
				Log.d("justBind");
				doBindService();
			} else {
				Log.d("startService");
				// A started service keeps running after its clients unbind until stopService is
				// called, whereas one created only by BIND_AUTO_CREATE lives only as long as its
				// bindings.
				activity.startService(new Intent(activity, DriverService.class));
				doBindService();
			}
		}
	}

	private void registerToService(IBinder service) {
		mService = new Messenger(service);
		Message msg = Message.obtain(null, DriverService.MSG_REGISTER_CLIENT);
		msg.replyTo = mMessenger;
		Log.d("MSG_REGISTER_CLIENT");
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			Log.printStackTrace(e);
		}
		// The handler stops this timer when message 122 arrives.
		registerTimer.startTimer();
	}

	public void stop() {
		Log.d("stopService");

		try {
			doUnbindService();
		} catch (Throwable t) {
			Log.printStackTrace(t);
			Log.d("MainActivity Failed to unbind from the service");
		}
		activity.stopService(new Intent(activity, DriverService.class));
	}

	public void sendMessageToService(int messageType, String data) {
		// Messages sent between bindService and onServiceConnected are dropped, because mService
		// is still null then.
		if (mIsBound && mService != null) {
			try {
				Bundle b = new Bundle();
				b.putString("data", data);
				Message msg = Message.obtain(null, messageType);
				msg.setData(b);
				msg.replyTo = mMessenger;
				mService.send(msg);

			} catch (RemoteException e) {
				Log.printStackTrace(e);
			}
		}
	}

	private void doBindService() {
		activity.bindService(new Intent(activity, DriverService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		// Marked as bound as soon as binding is requested, before the connection callback arrives.
		mIsBound = true;
	}

	private void doUnbindService() {
		Log.d("doUnbindService");
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					Log.d("doUnbindService");
					Bundle b = new Bundle();
					// Stamped with the send time so the service ignores it if a newer registration
					// has already happened.
					b.putLong("data", System.currentTimeMillis());
					Message msg = Message
							.obtain(null, DriverService.MSG_UNREGISTER_CLIENT);
					msg.setData(b);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					Log.printStackTrace(e);
				}

			}
			// Detach our existing connection.
			activity.unbindService(mConnection);
			mIsBound = false;
		}
	}

	public void reinitServerConnection() {
		// The service answers 125 by calling pendingAccountApproval and then refreshStatusBar on
		// its ServerUtils.
		sendMessageToService(125, "");

	}

}
