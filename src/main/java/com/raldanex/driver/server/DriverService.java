/*
 * Runs as a background Android service that owns a ServerUtils and talks to one UI client through
 * Messenger objects. A client registers by sending MSG_REGISTER_CLIENT with a replyTo messenger;
 * the handler stores it as mainApp, replies with 123 and calls serverUtils.reinit. Other numbered
 * messages carry a JSON string under the "data" key, which the handler parses and forwards to the
 * matching ServerUtils call. Outbound traffic goes through sendCommand and sendMessage, which both
 * end in sendMessageToUI, where a message is dropped if no client is registered. The static
 * isRunning flag lets a client decide whether to start the service or only bind to it.
 */
package com.raldanex.driver.server;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverService extends Service {
	private NotificationManager nm;

	/**
	 * Fixed codes shared with DriverServiceListener, which sends them when it binds and unbinds.
	 */
	public static final int MSG_REGISTER_CLIENT = 1234;
	public static final int MSG_UNREGISTER_CLIENT = 4321;

	// Handler of incoming messages from clients.
	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_REGISTER_CLIENT:
				Log.d("MSG_REGISTER_CLIENT");
				// The last client to register replaces any earlier one, because only a single
				// reply target is kept.
				mainApp = msg.replyTo;
				if (mainApp != null) {
					sendMessageToUI(
							123, "", false);
					serverUtils.reinit();
					// Stamped so that a late unregister from an earlier binding cannot clear this
					// client.
					registerTimestamp = System.currentTimeMillis();

				} else {
					Log.d("received replyTo null");
				}
				break;

			case MSG_UNREGISTER_CLIENT:
				Log.d("MSG_UNREGISTER_CLIENT");
				long unregisterTimestamp = msg.getData().getLong("data");
				// The client stamps each unregister with its send time. For example, after a
				// register at 5000 ms, an unregister stamped 4800 is older and is ignored, while
				// one stamped 5200 clears mainApp.
				if (unregisterTimestamp > registerTimestamp) {
					mainApp = null;
					Log.d("unregister after register ok");
				} else {
					Log.d("unregister already happened");
				}
				break;
			// Each payload case below does nothing when "data" is absent. A missing or mistyped
			// required key is logged, and ServerUtils is not called.
			case 112:
				String data = msg.getData().getString("data");
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(data);
						int id_order = obj.getInt("id_order");
						double total_km = obj.getDouble("total_km");
						serverUtils.sendColectedClient(id_order, total_km);
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				break;

			case 119:
				data = msg.getData().getString("data");
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(data);
						int id_order = obj.getInt("id_order");
						serverUtils.driverClientNotShow(id_order);
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}

				}
				break;
			case 116:
				Log.d("SERVICE_DRIVER_SEND_ESTTIME send estimate");
				data = msg.getData().getString("data");
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(data);
						int id_order = obj.getInt("id_order");
						int duration = obj.getInt("duration");
						serverUtils.driverSendEstimatedTime(id_order, duration);
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				break;

			case 113:
				data = msg.getData().getString("data");
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(data);
						int id_order = obj.getInt("id_order");

						serverUtils.sendDriverBuzz(id_order);

					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				break;

			case 114:
				data = msg.getData().getString("data");
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(data);
						int id_order = obj.getInt("id_order");
						serverUtils.sendLateOneMinute(id_order);
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				break;

			case 115:
				data = msg.getData().getString("data");
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(data);
						int id_order = obj.getInt("id_order");
						double total_km = obj.getDouble("total_km");
						serverUtils.driverSendClientDropped(id_order, total_km);
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				break;

			case 118:
				data = msg.getData().getString("data");
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(data);
						String message = obj.getString("message");
						int id_order = obj.getInt("id_order");
						serverUtils.driverSendChatMessage(id_order, message);
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				break;

			case 127:
				serverUtils.initializeAccount();
				break;
			// Sent by DriverServiceListener.reinitServerConnection with an empty payload.
			case 125:
				serverUtils.pendingAccountApproval();
				serverUtils.refreshStatusBar();
				break;

			case 140:
				data = msg.getData().getString("data");
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(data);
						int id_order = obj.getInt("id_order");
						String reason = obj.getString("reason");
						// radius and calculated are optional and default to 0; id_order and reason
						// are required.
						int radius = obj.optInt("radius", 0);
						double calculated = obj.optDouble("calculated",
								0);
						serverUtils.driverCancelOrder(id_order, reason,
								radius, calculated);
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				break;

			case 141:
				data = msg.getData().getString("data");
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(data);
						int id_list = obj.getInt("id_list");
						int time = obj.getInt("time");
						serverUtils.driverSubscribeToList(id_list, time);
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				break;

			case 142:
				data = msg.getData().getString("data");
				if (data != null) {
					try {
						JSONObject obj = new JSONObject(data);
						int id_list = obj.getInt("id_list");
						String reason = obj.getString("reason");
						serverUtils.driverUnubscribeFromList(id_list, reason);
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	private ServerUtils serverUtils;
	private static boolean isRunning = false;

	private Messenger mainApp;
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Mechanism of sending messages to UI
	 *
	 * @param messagetype
	 *            - the type of data defined in receivers
	 * @param data
	 *            - the string in json form we send to listener
	 */

	private void sendMessageToUI(int messagetype, String data,
			boolean cacheMessage) {
		// A RemoteException, such as one from a dead client process, is logged and the message is
		// lost without a retry.
		if (mainApp != null) {
			try {
				// Send data as a String
				Bundle b = new Bundle();
				b.putString("data", data);
				Message msg = Message.obtain(null, messagetype);
				msg.setData(b);
				mainApp.send(msg);

			} catch (RemoteException e) {
				cacheMessage = true;
				Log.printStackTrace(e);

			}
		}

		// cacheMessage, together with a null mainApp, decides only whether this log line is
		// written.
		if (cacheMessage || mainApp == null) {
			Log.d("mainApp is null");
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("Service Started.");
		// Created here, before onStartCommand calls startServer, so both the handler and start
		// commands find it set.
		serverUtils = new ServerUtils(this);
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		isRunning = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("Received start id " + startId + ": " + intent);
		serverUtils.startServer();
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Service Stopped.");
		serverUtils.stopServer();
		isRunning = false;
		// Cancels any notification whose id is the app-name resource id.
		nm.cancel(R.string.D_APP_NAME);
	}

	/**
	 * First level, passes the action to UI Recreates JSON object and sends the
	 * message to UI
	 */
	public void sendCommand(int messageType, JSONObject data) {

		sendMessageToUI(messageType, data.toString(), false);

	}

	/**
	 * Takes the same path as sendCommand but passes cacheMessage as true, which affects only
	 * logging.
	 */
	public void sendMessage(int messageType, String data) {
		sendMessageToUI(messageType, data, true);

	}

	/**
	 * Static, so it survives a client rebinding; the handler compares it against unregister
	 * stamps.
	 */
	private static long registerTimestamp;

	/**
	 * Both connectivity notices send {"status":"ok"}. The listener maps 107 to reEnableConectivity
	 * and 106 to alertNoConnection without reading the payload.
	 */
	public void renabledConectivity() {
		JSONObject data = new JSONObject();
		try {
			data.put("status", "ok");
			sendCommand(107, data);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	public void noConnectivity() {
		JSONObject data = new JSONObject();
		try {
			data.put("status", "ok");
			sendCommand(106, data);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

}
