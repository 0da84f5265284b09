/*
 * Robolectric tests of the fast-list flow on the driver screen, driven by location fixes at Gara
 * de Nord and by the fake server's queue for list 2. Reaching the station raises a yes/no
 * question; yes opens a dialog with three time buttons, and the chosen minutes go out in message
 * 36 together with the list id. The server's queue then drives the panel: the position shown, plus
 * a color and a tone for each place. Message 37 leaves the list, with reason USER_UNSUBSCRIBE from
 * the button or OUT_OF_RANGE after driving away. A refusal, or back on the question, leaves only a
 * banner, and a profile without the airport permit gets neither.
 */
package com.raldanex.driver.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/** Fast lists: the offer inside a list's radius, subscribing, the queue position, leaving. */
public class ListControllerTest extends HostTest {
    /**
     * The station's coordinates: fixes here fall inside list 2's radius, while AppHost.LAT and LNG
     * lie outside it, as the out-of-range test relies on.
     */
    private static final double GARA_LAT = 44.4469, GARA_LNG = 26.0753;
    /**
     * A second driver put ahead in the queue, so that the subscriber lands in place 2.
     */
    private static final String OTHER = "maria.ionescu@example.com";
    private DriverActivity driver;

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Drives into Gara de Nord until the question comes up. */
    private AlertDialog askedAtGara() throws Exception {
        // The fix is resent on every poll, so the check does not depend on how many positions the
        // screen needs before it asks.
        assertTrue(host.await(() -> {
            host.fix(GARA_LAT, GARA_LNG);
            return dialog() != null && dialog().isShowing();
        }));
        return dialog();
    }

    /** Yes, then the middle time (5 minutes): type 36 reaches the server. */
    private JSONObject subscribe(AlertDialog ask) throws Exception {
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the time dialog open, so that it is the latest dialog when read below.
        host.idle(100);
        AlertDialog times = dialog();
        // The three estimate buttons, in order, are 3, 5 and 8 minutes; the middle one is clicked.
        assertEquals("3 5 8", text(times, R.id.orderEstimateButton1) + " " + text(times, R.id.orderEstimateButton2)
                + " " + text(times, R.id.orderEstimateButton3));
        times.findViewById(R.id.orderEstimateButton2).performClick();
        return host.sent(36);
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) driver.findViewById(id)).getText().toString();
    }

    private boolean lastTone(int tone) {
        List<ShadowToneGenerator.Tone> played = ShadowToneGenerator.getPlayedTones();
        // Only the most recent tone counts, so the beep played for place 2 cannot satisfy the
        // later check for place 1.
        return !played.isEmpty() && played.get(played.size() - 1).type() == tone;
    }

    @Test
    public void subscribePositionAndUnsubscribe() throws Exception {
        driver = host.startDriverScreenLocated();
        // Queues OTHER on list 2 before the question comes, so the driver joins behind it.
        host.server.fastListMove(2, OTHER, true);
        AlertDialog ask = askedAtGara();
        assertEquals("Lista rapida", shadowOf(ask).getTitle().toString());
        assertEquals("Doriti sa intrati in lista Gara de Nord ?", shadowOf(ask).getMessage().toString());

        JSONObject joined = subscribe(ask);
        assertEquals(2, joined.getInt("id_list"));
        assertEquals(5, joined.getInt("time"));
        // The server's queue order confirms the join: OTHER first, then this driver.
        assertEquals(Arrays.asList(OTHER, AppHost.EMAIL), host.server.fastListQueue(2));

        // second place: the panel, yellow, its sound
        assertTrue(host.await(() -> AppHost.shown(driver, R.id.listManager)));
        assertEquals("Lista Gara de Nord", text(R.id.listName));
        assertEquals("2", text(R.id.listPosition));
        // Yellow for place 2; green below marks place 1.
        assertEquals(Color.parseColor("#FDDD64"), ((TextView) driver.findViewById(R.id.listPosition)).getCurrentTextColor());
        assertTrue(lastTone(ToneGenerator.TONE_PROP_BEEP2));

        // the driver ahead leaves: first place, green, the other sound
        host.server.fastListMove(2, OTHER, false);
        assertTrue(host.await(() -> text(R.id.listPosition).equals("1")));
        assertEquals(Color.parseColor("#73B86D"), ((TextView) driver.findViewById(R.id.listPosition)).getCurrentTextColor());
        assertTrue(lastTone(ToneGenerator.TONE_PROP_BEEP));

        driver.findViewById(R.id.listUnsubscribe).performClick();
        JSONObject left = host.sent(37);
        assertEquals(2, left.getInt("id_list"));
        assertEquals("USER_UNSUBSCRIBE", left.getString("reason"));
        // The panel hides at once on the click, while emptying the server's queue is awaited
        // separately below.
        assertFalse(AppHost.shown(driver, R.id.listManager));
        assertTrue(host.await(() -> host.server.fastListQueue(2).isEmpty()));
    }

    @Test
    public void refusalLeavesBannerAndLeavingRadiusUnsubscribes() throws Exception {
        driver = host.startDriverScreenLocated();
        AlertDialog ask = askedAtGara();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        // within ten minutes no new question, only the banner with its own subscribe button
        assertTrue(host.await(() -> {
            host.fix(GARA_LAT, GARA_LNG);
            return AppHost.shown(driver, R.id.listManager2);
        }));
        assertFalse(ask.isShowing());
        // The latest dialog is still the refused one, now closed, so no second question was
        // raised.
        assertEquals(ask, dialog());
        assertEquals("Lista Gara de Nord", text(R.id.listName2));
        // The banner's own button skips the yes/no question and goes straight to the time choice.
        driver.findViewById(R.id.listSubscribe2).performClick();
        host.idle(100);
        dialog().findViewById(R.id.orderEstimateButton3).performClick();
        // The third button sends 8 minutes.
        assertEquals(8, host.sent(36).getInt("time"));
        assertFalse(AppHost.shown(driver, R.id.listManager2));
        assertTrue(host.await(() -> text(R.id.listPosition).equals("1")));

        // driving away from the station leaves the list
        host.server.clearReceived();
        assertTrue(host.await(() -> {
            // Fixes at the home position take the driver outside the station's radius.
            host.fix(AppHost.LAT, AppHost.LNG);
            return host.server.lastReceived(37) != null;
        }));
        assertEquals("OUT_OF_RANGE", host.sent(37).getString("reason"));
        assertFalse(AppHost.shown(driver, R.id.listManager));
        assertTrue(host.await(() -> host.server.fastListQueue(2).equals(Collections.emptyList())));
    }

    @Test
    public void backOnTheQuestionCountsAsARefusal() throws Exception {
        driver = host.startDriverScreenLocated();
        // cancel() is what the back key does to a dialog, and it must leave the same banner as a
        // refusal.
        askedAtGara().cancel();
        assertTrue(host.await(() -> {
            host.fix(GARA_LAT, GARA_LNG);
            return AppHost.shown(driver, R.id.listManager2);
        }));
    }

    @Test
    public void noQuestionWithoutAirportPermit() throws Exception {
        // With permisOtopeni set to 0 in the profile, five fixes at the station half a second
        // apart raise no dialog and no banner.
        host.server.setProfile(AppHost.EMAIL, "permisOtopeni", 0);
        driver = host.startDriverScreenLocated();
        for (int i = 0; i < 5; i++) {
            host.fix(GARA_LAT, GARA_LNG);
            host.idle(500);
        }
        assertNull(dialog());
        assertFalse(AppHost.shown(driver, R.id.listManager2));
    }
}
