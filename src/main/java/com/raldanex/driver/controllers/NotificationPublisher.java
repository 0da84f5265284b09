/*
 * Broadcast receiver that turns an intent's "id", "title" and "message" extras into a system
 * notification which opens DriverActivity when tapped.
 */
package com.raldanex.driver.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;

/**
 * afiseaza notificarea programata de ScheduledNotificationControler pentru o observatie
 */
public class NotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing id defaults to 0. The id is both the request code and the notification id, so a
        // new alarm with the same id replaces the earlier notification.
        int id = intent.getIntExtra("id", 0);
        Intent notificationIntent = new Intent(context, DriverActivity.class);
        // Brings back an existing DriverActivity and clears screens above it instead of stacking a
        // new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT reuses a pending intent with the same request code and updates its
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(intent.getStringExtra("title"));
        builder.setContentText(intent.getStringExtra("message"));
        // DEFAULT_ALL uses the system's default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
