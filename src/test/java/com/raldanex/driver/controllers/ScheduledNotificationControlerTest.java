/*
 * Robolectric tests of observation alarms scheduled through AlarmManager and of the notifications
 * they post when they fire. setUp clears the controller's static alarmManager field before each
 * test. One test saves a session and sends BOOT_COMPLETED. It expects the fetched observation to
 * be scheduled as a single RTC_WAKEUP alarm, whose firing posts notification 1 opening
 * DriverActivity. The other calls the static schedule and cancel methods directly, keyed by
 * observation id, and checks that past or badly formatted dates schedule nothing.
 */
package com.raldanex.driver.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.pojos.Observations;
import com.raldanex.driver.utils.SessionManager;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ScheduledNotificationControlerTest extends HostTest {
    @Before
    public void setUp() throws Exception {
        // the controller keeps the AlarmManager of the process; each test has a new application
        java.lang.reflect.Field f = ScheduledNotificationControler.class.getDeclaredField("alarmManager");
        f.setAccessible(true);
        // The field is static, so the target passed is null.
        f.set(null, null);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Builds an observation with a fixed indicative and text; only the id and the alarm date vary.
     */
    private static Observations observation(int id, String dateAlarm) {
        Observations o = new Observations();
        o.id = id;
        o.indicative = "102";
        o.observations = "Ocupa statia";
        o.date_alarm = dateAlarm;
        return o;
    }

    @Test
    public void afterBootTheObservationsAreFetchedScheduledAndFireAsANotification() throws Exception {
        SessionManager.saveSession(AppHost.EMAIL, host.server.tokenFor(AppHost.EMAIL), host.app);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Waits for the fetch that follows boot to leave exactly one alarm.
        assertTrue(host.await(() -> alarms().getScheduledAlarms().size() == 1));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The trigger time is date_alarm parsed in the default time zone, here 2030-01-15
        // 09:00:00.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-15 09:00:00").getTime(),
                alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        // Sends the alarm's PendingIntent, as AlarmManager would at the trigger time.
        alarm.operation.send();
        host.idle(10);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Indicativ: 102", shadowOf(n).getContentTitle().toString());
        // The content is the observation text followed by the station name.
        assertEquals("Ocupa statia de la Gara de Nord.", shadowOf(n).getContentText().toString());
        assertEquals("com.raldanex.driver.activities.DriverActivity",
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void rescheduleReplacesCancelRemovesAndPastOrBadDatesScheduleNothing() {
        ScheduledNotificationControler.scheduleNotification(host.app, observation(7, "2030-02-01 08:00:00"));
        // Scheduling id 7 a second time replaces its alarm, so ids 7 and 8 leave two alarms.
        ScheduledNotificationControler.scheduleNotification(host.app, observation(7, "2030-03-01 08:00:00"));
        ScheduledNotificationControler.scheduleNotification(host.app, observation(8, "2030-02-01 08:00:00"));
        assertEquals(2, alarms().getScheduledAlarms().size());

        // Cancelling matches on the id alone; the date is left empty.
        ScheduledNotificationControler.cancelNotification(host.app, observation(7, ""));
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledNotificationControler.cancelNotification(host.app, observation(8, ""));

        // A past date and a date not in yyyy-MM-dd HH:mm:ss form both schedule nothing.
        ScheduledNotificationControler.scheduleNotification(host.app, observation(9, "2001-01-01 08:00:00"));
        ScheduledNotificationControler.scheduleNotification(host.app, observation(10, "15.01.2030 09:00"));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
