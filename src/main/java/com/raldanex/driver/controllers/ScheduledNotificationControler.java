/*
 * Sets and cancels exact-time alarms that broadcast an observation's message and title to
 * NotificationPublisher at its date_alarm time. Both methods build the PendingIntent with the
 * observation id as request code and the same target class, so a cancel matches the alarm set for
 * that id.
 */
package com.raldanex.driver.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.raldanex.driver.R;
import com.raldanex.driver.pojos.Observations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduledNotificationControler {
    /**
     * Fetched lazily by whichever method runs first, then reused.
     */
    private static AlarmManager alarmManager;

    public static void scheduleNotification(Context context, Observations notification) {
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra("id", notification.id);
        notificationIntent.putExtra("message", notification.observations);
        notificationIntent.putExtra("title", context.getString(R.string.driver_orders_indicative) + " " + notification.indicative);

        // With FLAG_UPDATE_CURRENT, rescheduling the same id replaces the extras of the existing
        // pending intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification.id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(alarmManager==null)
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        try {
            // date_alarm must match this pattern and is read in the device's default time zone;
            // unparsable text only logs, and past times set no alarm.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(notification.date_alarm);
            long futureInMillis = date.getTime();

            if(futureInMillis>System.currentTimeMillis())
                alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public static void cancelNotification(Context context, Observations notification){
        if(alarmManager==null)
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Pending intent matching ignores extras, so this intent matches the scheduled one despite
        // carrying only the id.
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra("id", notification.id);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification.id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
