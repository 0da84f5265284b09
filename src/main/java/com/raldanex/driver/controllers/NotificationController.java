/*
 * Posts status-bar notifications for new orders, order cancellations, chat messages and a
 * background reminder, each skipped while SessionManager reports the overlay mode enabled. Every
 * notification opens DriverActivity with CLEAR_TOP and SINGLE_TOP, so an existing instance is
 * brought forward instead of stacking a new one. Order notifications are posted under the order
 * id, so a later one with the same id replaces the earlier one. Chat messages build up in one
 * notification under a fixed id until resetChatNotification clears the count and text.
 */
package com.raldanex.driver.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for controlling and showing the notifications on status bar
 */
public class NotificationController {
	// No order has a negative id, so the chat notification replaces no order's.
	private static final int CHAT_NOTIFICATION_ID = -1;
	private final NotificationManager notificationManager;
	/**
	 * The last chat notification built and its combined text; while chatNotification is non-null,
	 * new messages are appended to it.
	 */
	private Notification chatNotification;
	private String savedChatMessages;
	private boolean enabled;

	public NotificationController(final Context context) {

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Method for showing a new order notification
	 */
	public void newOrderNotification(JSONObject data, String strtitle, Context context) {
		// Nothing is posted while the overlay mode is enabled.
		if (!SessionManager.isOverlayEnabled(context)) {
			Intent notificationIntent = new Intent(context, DriverActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int orderid;
			String address;
			String observations;
			// If any of id_order, address or observations is missing, the method returns without
			// posting a notification.
			try {
				orderid = data.getInt("id_order");
				address = data.getString("address");
				observations = data.getString("observations");
				notificationIntent.putExtra("orderid", orderid);
			} catch (JSONException e) {
				Log.printStackTrace(e);
				notificationIntent.putExtra("orderid", -1);
				return;
			}
			// Made after the extras, with the order id as request code, so each order's notification
			// keeps its own pending intent and order id.
			PendingIntent contentIntent = PendingIntent.getActivity(context, orderid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setAutoCancel(true);
			builder.setContentIntent(contentIntent);
			builder.setContentTitle(strtitle);
			// The body is the address and the observations joined by a space.
			builder.setContentText(address + " " + observations);

			// DEFAULT_ALL gives the system's default sound, vibration and lights.
			builder.setDefaults(Notification.DEFAULT_ALL);
			// Posting under the order id lets cancelNotification(orderid) or
			// cancelOrderNotification for the same id later replace or remove it.
			notificationManager.notify(orderid, builder.build());
		}
	}

	public void cancelNotification(int notifyId) {
		notificationManager.cancel(notifyId);
	}

	public void chatNotification(final String message_from, final String new_message, final Context context) {
		if (!SessionManager.isOverlayEnabled(context)) {
			Intent notificationIntent = new Intent(context, DriverActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			int chatMessages = 1;

			// While a chat notification is active, the count grows and each message is appended on
			// a new line; every message replaces the one chat notification (CHAT_NOTIFICATION_ID).
			if (chatNotification != null) {
				// For example, the first message gets number 1 from the builder; the second raises
				// it to 2 and the text becomes the first message, a new line, then the second.
				chatNotification.number++;
				chatMessages = chatNotification.number;
				savedChatMessages = (savedChatMessages + "\n" + new_message);
			} else {
				savedChatMessages = (new_message);
			}

			// The title is the CHAT_TITLE_FROM resource formatted with the sender's name.
			String title = String.format(context.getResources().getString(R.string.CHAT_TITLE_FROM), message_from);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setNumber(chatMessages);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setAutoCancel(true);
			builder.setContentIntent(contentIntent);
			builder.setContentTitle(title);
			builder.setContentText(savedChatMessages);
			builder.setDefaults(Notification.DEFAULT_ALL);
			chatNotification = builder.build();
			// Defaults are cleared before posting: the caller plays the chat sound itself.
			chatNotification.defaults = 0;
			notificationManager.notify(CHAT_NOTIFICATION_ID, chatNotification);
		}
	}
	
	/**
	 * method used to reset the chat notification
	 */
	public void resetChatNotification() {	
		// Tapping or swiping the notification away does not clear this state; only this method
		// does, so until it is called new messages keep adding to the count and text. The next
		// message after a reset starts again at 1.
		if(chatNotification!=null){
			chatNotification.number=0;
			chatNotification=null;
			savedChatMessages="";
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Posted under the order id, so it replaces that order's new-order notification. reason must
	 * be non-null: an empty reason gives empty text, otherwise the text is the CLIENT string, a
	 * colon, then the reason.
	 */
	public void cancelOrderNotification(int orderId, String reason, Context context) {
		if (!SessionManager.isOverlayEnabled(context)) {
			Intent notificationIntent = new Intent(context, DriverActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			String title = context.getString(R.string.D_CLT_CANCEL_ALERT);
			String message ="";
			if (reason.length()>0){
				message =context.getString(R.string.CLIENT)+":"+ reason;
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setAutoCancel(true);
			builder.setContentIntent(contentIntent);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setDefaults(Notification.DEFAULT_ALL);
			Notification notification = builder.build();
			// Defaults are cleared, so this notification is posted without the default sound,
			// vibration and lights.
			notification.defaults = 0;
			notificationManager.notify(orderId, notification);
		}
	}

	/**
	 * Unlike the chat and cancellation notifications, this one keeps DEFAULT_ALL, so it plays the
	 * default sound and vibration.
	 */
	public void backgroundNotification(Context context) {
		if (!SessionManager.isOverlayEnabled(context)) {
			Intent notificationIntent = new Intent(context, DriverActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setAutoCancel(true);
			builder.setContentIntent(contentIntent);
			builder.setContentTitle(context.getString(R.string.APP_NAME));
			builder.setContentText("Pentru a ramane conectati in aplicatie va rugam sa o redeschideti");
			builder.setDefaults(Notification.DEFAULT_ALL);
			Notification notification = builder.build();
			// Uses fixed id 0, so each call replaces the previous background notification.
			notificationManager.notify(0, notification);
		}
	}
}
