/*
 * Bridges the driver service and the server connection objects. The constructor initialises
 * SessionManager with the service, takes the shared SocketConnection2, and binds a new
 * AccountConnection and ServerMessageParser to this instance. Text arriving on the socket is
 * handed to the parser. Server events coming back through this class go to driverService either as
 * numbered commands carrying a JSONObject or as numbered messages carrying the raw string. Driver
 * actions go the other way, through the parser, and raw text goes straight to the socket.
 * startServer opens the socket and location updates; stopServer ends location updates, then the
 * socket, then the account connection.
 */
package com.raldanex.driver.server;

import android.content.Context;
import android.location.Location;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.timers.UpdateLocationTimer;
import com.raldanex.driver.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerUtils {
	private SocketConnection2 sc;
	private AccountConnection ac;
	private ServerMessageParser smp;
	DriverService driverService;

	/**
	 * SocketConnection2.getInstance rebinds the shared socket to whichever ServerUtils asked last,
	 * so building a second instance moves all socket callbacks to it.
	 */
	ServerUtils(DriverService service) {
		driverService = service;
		SessionManager.init(driverService);
		sc = SocketConnection2.getInstance(this);
		ac = new AccountConnection(this);
		smp = new ServerMessageParser(this);
	}

	/**
	 * The socket only schedules its connect 1000 ms ahead, while location updates start at once;
	 * until the socket opens, sendLocationUpdatetoServer drops each update.
	 */
	void startServer() {
		Log.d("startServer");
		sc.start();
		UpdateLocationTimer.getInstance(this).startUpdate();
	}

	void reinit() {
		Log.d("reinit");
		ac.setAccountNotInit();
	}

	void pendingAccountApproval() {
		ac.setAccountPendingApproval();
	}

	void stopServer() {
		Log.d("stopServer");
		UpdateLocationTimer.getInstance(this).stopUpdate();
		sc.stop();
		ac.stop();
	}

	void alertAccountActivated(boolean status) {
		Log.d("alertAccountActivated:" + status);
		JSONObject info = new JSONObject();
		// A JSONException is only logged, and in that case no command reaches the service.
		try {
			info.put("status", status);
			driverService.sendCommand(101, info);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	public Context getContext() {
		Log.d("getContext");
		return driverService;
	}

	void verifyExistingOrders(JSONArray existing_orders) {
		Log.d("verifyExistingOrders");
		JSONObject info = new JSONObject();
		try {
			info.put("orders", existing_orders);
			driverService.sendCommand(122, info);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	void refreshStatusBar() {
		Log.d("refreshStatusBar");
		JSONObject info = new JSONObject();
		try {
			info.put("status", AccountStatus.getStatusId());
			driverService.sendCommand(103, info);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	void renabledConectivity() {
		Log.d("renabledConectivity");
		driverService.renabledConectivity();
	}

	void noConectivity() {
		driverService.noConnectivity();
	}

	void initializeAccount() {
		Log.d("initializeAccount");
		// Account setup starts only on a connected socket; SocketConnection2.onOpen sets its
		// connected flag before reaching this method.
		if (sc.isConnected())
			ac.initConnection();
	}

	void processServerResponse(String data) {
		Log.d("processServerResponse");
		smp.processServerResponse(data);
	}

	void sendMessage(String msg) {
		Log.d("sendMessage");
		// There is no connection check here: SocketConnection2.sendMessage drops the text when the
		// socket is closed, but still runs its idle check and may schedule a reconnect.
		if (sc == null)
			sc = SocketConnection2.getInstance(this);
		sc.sendMessage(msg);
	}

	void accountInitialised(String message) {
		ac.initAck(message);
	}

	void accountNotInitialised(JSONArray orders) {
		ac.initNack(orders);
	}

	void sendInitMessage(String msg) {
		Log.d("sendInitMessage");
		if (sc != null && sc.isConnected()) {
			sc.sendInitMessage(msg);
		}
	}

	/**
	 * Goes only to the local service as command 104, not to the server; the location must be
	 * non-null, since only JSONException is caught.
	 */
	public void updateMapDriverLocation(Location _gpsMyLocation) {
		Log.d("updateMapDriverLocation");
		JSONObject info = new JSONObject();
		try {
			info.put("lat", _gpsMyLocation.getLatitude());
			info.put("lng", _gpsMyLocation.getLongitude());
			info.put("bearing", _gpsMyLocation.getBearing());
			info.put("accuracy", _gpsMyLocation.getAccuracy());
			driverService.sendCommand(104, info);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	public void sendLocationUpdatetoServer(double lat, double lng) {
		// An update is dropped, not queued, when the socket is closed or the factory returns null.
		if (sc != null) {
			String msg = MessageFactory.updateLocationMessage(lat, lng);
			if (msg != null && sc.isConnected())
				sc.sendMessage(msg);
		}
	}

	/**
	 * The string handlers from here on forward the server text unchanged, each under its own fixed
	 * message number.
	 */
	void sendAppNewOrderMsg(String data) {
		driverService.sendMessage(105, data);
	}

	void clientCanceledOrder(String data) {
		if (driverService == null)
			driverService = new DriverService();
		driverService.sendMessage(108, data);
	}

	void clientAcceptedDriver(String data) {
		if (driverService == null)
			driverService = new DriverService();
		driverService.sendMessage(109, data);
	}

	// Chat
	void processChatMessage(String data) {
		if (driverService == null)
			driverService = new DriverService();
		driverService.sendMessage(110, data);
	}

	void processRewardParseMessage(String data) {
		Log.d("processRewardParseMessage");
		if (driverService == null)
			driverService = new DriverService();
		driverService.sendMessage(126, data);
	}

	void serverConfirmedDriverAcc(String data) {
		if (driverService == null)
			driverService = new DriverService();
		driverService.sendMessage(111, data);
	}

	void updateListPosition(String data) {
		if (driverService == null)
			driverService = new DriverService();
		driverService.sendMessage(143, data);
	}

	/**
	 * Driver actions are encoded and sent by the parser; each of these methods rebuilds the parser
	 * first if the field is null.
	 */
	void sendColectedClient(int order_id, double total_km) {
		if (smp == null)
			smp = new ServerMessageParser(this);
		smp.sendColectedClient(order_id, total_km);
	}

	void sendDriverBuzz(int order_id) {
		if (smp == null)
			smp = new ServerMessageParser(this);
		smp.sendDriverBuzz(order_id);
	}

	void sendLateOneMinute(int order_id) {
		if (smp == null)
			smp = new ServerMessageParser(this);
		smp.sendLateOneMinute(order_id);
	}

	void driverSendClientDropped(int order_id, double total_km) {
		if (smp == null)
			smp = new ServerMessageParser(this);
		smp.driverSendClientDropped(order_id, total_km);
	}

	void driverSendEstimatedTime(int order_id, int duration) {
		Log.d("driverSendEstimatedTime");
		if (smp == null)
			smp = new ServerMessageParser(this);
		smp.driverSendEstimatedTime(order_id, duration);
	}

	void driverSendChatMessage(int order_id, String message) {
		if (smp == null)
			smp = new ServerMessageParser(this);
		smp.sendChatMessage(order_id, message);
	}

	void driverClientNotShow(int order_id) {
		if (smp == null)
			smp = new ServerMessageParser(this);
		smp.sendClientNotShow(order_id);
	}

	void driverCancelOrder(int order_id, String reason, int radius,
			double calculated) {
		if (smp == null)
			smp = new ServerMessageParser(this);
		smp.sendCancelOrder(order_id, reason, radius, calculated);
	}

	void setNotInit() {
		if (ac != null)
			ac.setAccountNotInit();
	}

	/**
	 * Creates the account connection if it is missing and starts setup without the
	 * connected-socket check that initializeAccount makes.
	 */
	void reinitAccount() {
		if (ac == null)
			ac = new AccountConnection(this);
		ac.initConnection();
	}

	void forceLogout() {
		if (driverService == null) {
			driverService = new DriverService();
		}
		driverService.sendCommand(999, new JSONObject());
	}

	void userBanned(String details) {
		if (driverService == null) {
			driverService = new DriverService();
		}
		JSONObject info = new JSONObject();
		// The details string is stored under the "timestamp" key; if put fails, command 998 still
		// goes out with an empty object.
		try {
			info.put("timestamp", details);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
		driverService.sendCommand(998, info);
	}

	void driverSubscribeToList(int id_list, int time) {
		if (smp == null)
			smp = new ServerMessageParser(this);
		smp.sendSubscribeToList(id_list, time);
	}

	void driverUnubscribeFromList(int id_list, String reason) {
		if (smp == null)
			smp = new ServerMessageParser(this);
		smp.sendUnsubscribeFromList(id_list, reason);
	}

	void subventionMessage(String data) {
		if (driverService == null)
			driverService = new DriverService();
		driverService.sendMessage(128, data);
	}
}
