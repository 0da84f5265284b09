/*
 * Maps the connection state to a status id for display. A ban overrides everything; otherwise the
 * id is recomputed from AccountConnection's static state and cached in status_id.
 */
package com.raldanex.driver.server;

import com.talnotix.conceptlib.utils.Log;

public class AccountStatus {

	public static int status_id = 0;

	public static final int SERVER_CONNECTING_ID = 0;
	public static final int ACCOUNT_PENDING_APPROVAL_ID = 1;
	public static final int WAITING_FOR_ORDERS_ID = 2;
	public static final int BANNED = 4;

	public static boolean isBanned = false;
	public static double banTimestamp;

	public static int getStatusId() {
		if (isBanned) {
			return BANNED;
		}

		// Pending approval is checked before active; if neither holds, the result is
		// SERVER_CONNECTING_ID.
		if (AccountConnection.pendingAccountApproval()) {
			status_id = ACCOUNT_PENDING_APPROVAL_ID;
		} else if (AccountConnection.isActive()) {
			status_id = WAITING_FOR_ORDERS_ID;
		} else {
			status_id = SERVER_CONNECTING_ID;
		}
		Log.d("status id: " + status_id);
		return status_id;
	}

}
