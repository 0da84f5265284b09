/*
 * Tests for the observations screen, which is reached two ways from the radar screen through the
 * Drawer helpers. From a taxi's dialog it lists that taxi's observations without indicatives and
 * allows adding. Adding goes through text, date and time dialogs, stores the entry on the fake
 * server and schedules an alarm. Deleting asks first, then removes the entry and its alarm. From
 * the radar's observations button it lists entries with their indicatives and has no add button.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ObservationsActivityTest extends Drawer {
    /**
     * Scheduled alarms come from the Robolectric shadow of the app's AlarmManager; they show that
     * adding an observation schedules exactly one alarm and that deleting it cancels that alarm.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void addingStoresAndSchedulesDeletingAsksDeletesAndCancels() throws Exception {
        Activity radar = openRadar();
        // The first taxi on the radar is tapped and item 1 of its dialog is chosen, which starts
        // the observations screen that `follow()` returns.
        tap(radar, taxis(radar).getItem(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity screen = host.follow();
        ListView list = screen.findViewById(R.id.listview);
        // The fake server starts with one observation; in this per-taxi view its indicative is
        // GONE.
        assertTrue(host.await(() -> list.getCount() == 1));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.indicative).getVisibility());

        // The fab opens the text dialog, and its positive button leads on to a date picker and
        // then a time picker; each 100 ms idle lets the next dialog appear before getLatestDialog
        // reads it.
        screen.findViewById(R.id.fab).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.dlg_add_observation), shadowOf(add).getTitle().toString());
        ((EditText) shadowOf(add).getView()).setText("Refuza comenzile scurte.");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so updateDate(2030, 2, 1) followed by updateTime(8,
        // 30) is stored as "2030-03-01 08:30:00".
        date.updateDate(2030, 2, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(host.await(() -> list.getCount() == 2));
        JSONArray stored = host.server.observations();
        assertEquals(2, stored.length());
        assertEquals("Refuza comenzile scurte.", stored.getJSONObject(1).getString("observations"));
        assertEquals("2030-03-01 08:30:00", stored.getJSONObject(1).getString("date_alarm"));
        assertEquals(102, stored.getJSONObject(1).getInt("reported_fk_driver_id"));
        assertEquals(1, alarms().size());
        // The expected trigger time parses the same string with the default time zone, so the
        // alarm is set in local time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-03-01 08:30:00").getTime(),
                alarms().get(0).getTriggerAtMs());

        View added = row(list, 1);
        // The row prefixes the stored text with "Observatii: ".
        assertEquals("Observatii: Refuza comenzile scurte.", text(added, R.id.observations));
        added.findViewById(R.id.delete_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.dlg_delete_observation_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(() -> list.getCount() == 1));
        assertEquals(1, host.server.observations().length());
        // After the confirmed delete, both the server entry and its alarm are gone.
        assertTrue(alarms().isEmpty());

        // the server gone: the failed delete's reload empties the list, leaving no stale row whose delete would throw
        host.serverDown();
        row(list, 0).findViewById(R.id.delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(() -> list.getAdapter().isEmpty()));
        host.idle(100);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void theRadarsObservationsListsAllWithIndicativesAndNoAdding() throws Exception {
        Activity radar = openRadar();
        // This is the radar's own observations button, not a taxi's dialog.
        radar.findViewById(R.id.observations).performClick();
        Activity screen = host.follow();
        ListView list = screen.findViewById(R.id.listview);
        assertTrue(host.await(() -> list.getCount() == 1));
        assertTrue(row(list, 0).findViewById(R.id.indicative).isShown());
        // In this view the indicative row is shown with the prefix "Indicativ: ", and the add fab
        // is hidden.
        assertEquals("Indicativ: 102", text(row(list, 0), R.id.indicative));
        assertFalse(AppHost.shown(screen, R.id.fab));
    }
}
