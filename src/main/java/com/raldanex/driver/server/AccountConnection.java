/*
 * Tracks the account's handshake with the server in a static status code that AccountStatus reads
 * through the static queries. initConnection sends the init message. The server answers with
 * initAck, which sets the code to INIT and stops the retry timer, or with initNack, which on a
 * not-activated reply marks approval as pending and starts the timer. stop sets the code to -1,
 * which neither query reports.
 */
package com.raldanex.driver.server;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.timers.AccountActivationTimer;
import com.raldanex.driver.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountConnection {

	/**
	 * Private codes compared only within this class; they differ from the AccountStatus ids, where
	 * pending approval is 1, not 2.
	 */
	private static final int NOT_INIT = 0;
	private static final int INIT = 1;
	private static final int ACCOUNT_PENDING_APPROVAL_ID = 2;

	/**
	 * Static, so constructing any new instance resets it to NOT_INIT for every caller of isActive
	 * and pendingAccountApproval.
	 */
	private static int accountStatus = -1;
	private final ServerUtils serverUtils;
	private final AccountActivationTimer activationCheckTimer = new AccountActivationTimer(
			this);

	public AccountConnection(ServerUtils serverUtils) {
		this.serverUtils = serverUtils;
		accountStatus = NOT_INIT;
	}

	public void initConnection() {
		Log.d("initConnection");
		// A repeat call while already initialised still resends the init message after refreshing
		// the status bar.
		if (accountStatus == INIT) {
			Log.d("Already initialised");
			AccountStatus.status_id = AccountStatus.ACCOUNT_PENDING_APPROVAL_ID;
			serverUtils.refreshStatusBar();
		}
		String message = MessageFactory
				.createInitMessage(serverUtils.driverService);
		serverUtils.sendInitMessage(message);
	}

	private void tryReinit() {
		Log.d("tryReinit");
		activationCheckTimer.startTimer();
	}

	public void initAck(String data) {
		Log.d("initAck");
		// The alert fires only when the stored activation flag changes from false to true, so
		// repeated acks stay silent.
		boolean previousState = SessionManager.getActivationState();
		Log.d("true " + previousState);
		if (!previousState) {
			serverUtils.alertAccountActivated(true);
			SessionManager.setActivationState(true, serverUtils.getContext());
		}

		try {
			// A payload that is not a JSON array is logged and skipped, and the ack still
			// completes below.
			JSONArray recoverData = new JSONArray(data);
			Log.d("verifyExistingOrders");
			serverUtils.verifyExistingOrders(recoverData);
		} catch (JSONException e) {
			Log.d("recovery not needed or failed");
			Log.printStackTrace(e);
		}

		Log.d("Stop reinit account - sending init message");
		activationCheckTimer.stopTimer();
		Log.d("Account initialised");
		accountStatus = INIT;
		AccountStatus.status_id = AccountStatus.WAITING_FOR_ORDERS_ID;
		serverUtils.refreshStatusBar();
	}

	private static boolean accountInitialised() {
		return accountStatus == INIT;
	}

	public void initNack(JSONArray data) {
		Log.d("initNack");
		// Acts on the first block whose msg matches, ignoring case. For [{"msg":"x"},{"msg":"user
		// not activated!"}] the second block triggers. A block that fails to parse is skipped, and
		// if no block matches the state is left unchanged.
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject block = data.getJSONObject(i);
				String message = block.getString("msg");
				if (message.equalsIgnoreCase("User not activated!")) {
					serverUtils.refreshStatusBar();
					tryReinit();
					accountStatus = ACCOUNT_PENDING_APPROVAL_ID;
					serverUtils.refreshStatusBar();
					boolean previousState = SessionManager.getActivationState();
					Log.d("false " + previousState);
					// As in initAck, the deactivation alert fires only when the stored flag was
					// true.
					if (previousState) {
						serverUtils.alertAccountActivated(false);
						SessionManager.setActivationState(false,
								serverUtils.getContext());
					}
					return;
				}
			} catch (JSONException e) {
				Log.printStackTrace(e);
			}
		}
	}

	public static boolean isActive() {
		Log.d("isActive");
		return accountInitialised();
	}

	public void stop() {
		Log.d("stop");
		activationCheckTimer.stopTimer();
		accountStatus = -1;
	}

	public void setAccountNotInit() {
		Log.d("setAccountNotInit");
		accountStatus = NOT_INIT;
		activationCheckTimer.startTimer();
	}

	public void setAccountPendingApproval() {
		Log.d("setAccountPendingApproval");
		accountStatus = ACCOUNT_PENDING_APPROVAL_ID;
		AccountStatus.status_id = AccountStatus.ACCOUNT_PENDING_APPROVAL_ID;
		activationCheckTimer.startTimer();
	}

	public static boolean pendingAccountApproval() {
		return accountStatus == ACCOUNT_PENDING_APPROVAL_ID;
	}
}
