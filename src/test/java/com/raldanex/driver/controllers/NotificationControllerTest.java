/*
 * Robolectric tests of what the driver screen does while paused, with the fake server placing,
 * accepting and cancelling orders and sending chat. With the overlay off, each offer posts a
 * notification under its order id, and chat lines gather in one notification with id -1 and play
 * the notification sound. An accepted estimate starts BringToFront, which finishes itself and
 * reorders DriverActivity to the front. A reminder with id 0 is posted after five minutes in the
 * background, counted from the latest pause. With the overlay on, offers go into a ListView added
 * to the window manager and capped by the saved maximum, and resuming empties and hides it.
 */
package com.raldanex.driver.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.BringToFront;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.components.TimedButton;
import com.raldanex.driver.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** The driver's screen in the background: notifications, the overlay of offers, back to the front. */
public class NotificationControllerTest extends HostTest {
    private DriverActivity driver;
    private ActivityController<?> screen;

    private void start() throws Exception {
        driver = host.startDriverScreenLocated();
        // Finds the ActivityController that owns the driver screen, so the tests can pause and
        // resume it.
        screen = host.activities.stream().filter(c -> c.get() == driver).findFirst().get();
    }

    private int offer(double dLat, String address) throws Exception {
        // Places the order dLat degrees north of home; the "7" follows the street in the address
        // text, as in "Bulevardul Unirii 7".
        int id = host.server.placeOrder(501, AppHost.LAT + dLat, AppHost.LNG, address, "7");
        assertTrue(host.await(() -> driver.orderAdapter.isOrderInList(id)));
        return id;
    }

    private Notification posted(int id) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the id they were posted with; offer and cancel
        // notifications use the order id.
        return shadowOf(nm).getNotification(id);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String content(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private ListView overlay() {
        WindowManager wm = (WindowManager) driver.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        // The overlay is added straight to the window manager, not to the activity's layout, so it
        // is searched for among the window manager's views.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v instanceof ListView) return (ListView) v;
        return null;
    }

    @Test
    public void pausedScreenNotifiesOfferChatCancelAndAcceptBringsItBack() throws Exception {
        // the device has a notification sound and the ringer up
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Collects each MediaPlayer created from here on, so the chat sound can be counted and its
        // state checked.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        screen.pause();
        int id = offer(0.001, "Strada Lipscani");
        Notification n = posted(id);
        assertEquals("Comanda noua", title(n));
        // The content keeps a trailing space after the address.
        assertEquals("Strada Lipscani ", content(n));

        // Lets the list lay out its rows before the first row's button is clicked.
        host.idle(50);
        ((ListView) driver.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.orderEstimateButton1).performClick();
        host.sent(4);
        // Clears earlier starts, so the peek below sees the start caused by the acceptance.
        shadowOf(host.app).clearNextStartedActivities();
        host.server.acceptEstimate(id, AppHost.EMAIL);
        assertTrue(host.await(() -> AppHost.shown(driver, R.id.onGoingLayout)));
        Intent front = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(BringToFront.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Runs the started BringToFront, which must finish itself and start DriverActivity with
        // REORDER_TO_FRONT, bringing the existing screen forward instead of creating a new one.
        Activity bring = host.follow();
        assertTrue(bring.isFinishing());
        Intent driverAgain = shadowOf(bring).getNextStartedActivity();
        assertEquals(DriverActivity.class.getName(), driverAgain.getComponent().getClassName());
        assertTrue((driverAgain.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // still in the background: the client's chat lines add up in one notification (id -1)
        host.server.sendChat(id, "Sunt la poarta");
        assertTrue(host.await(() -> posted(-1) != null));
        assertEquals("Mesaj de la Ana Popa", title(posted(-1)));
        assertEquals("Sunt la poarta", content(posted(-1)));
        // Only one player was created, for the sound of the first chat line.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts the posted notifications, so the second chat line can be shown to update id -1
        // rather than add a new one.
        int shown = shadowOf(nm).size();
        host.server.sendChat(id, "Geaca rosie");
        // number counts the lines, and the content joins them with a newline.
        assertTrue(host.await(() -> posted(-1).number == 2));
        assertEquals("Sunt la poarta\nGeaca rosie", content(posted(-1)));
        assertEquals(shown, shadowOf(nm).size());

        host.server.cancelOrder(id);
        // The cancellation reuses the order's id, so it replaces that order's offer notification.
        assertTrue(host.await(() -> "Comanda anulata".equals(title(posted(id)))));
        assertEquals("Client:Ana Popa", content(posted(id)));
        // the older chat notification still opens the screen
        assertFalse(shadowOf(posted(-1).contentIntent).isCanceled());
    }

    @Test
    public void fiveMinutesInBackgroundRemindUnlessResumedBefore() throws Exception {
        start();
        screen.pause();
        // 200 s in the background; the resume and pause that follow restart the count.
        host.idle(200000);
        screen.resume();
        screen.pause();
        host.idle(200000);
        // 200 s after the new pause there is no reminder yet; 101 s more, 301 s in all, and it is
        // posted under id 0.
        assertNull(posted(0));
        host.idle(101000);
        assertEquals("Pentru a ramane conectati in aplicatie va rugam sa o redeschideti", content(posted(0)));
    }

    @Test
    public void overlayListsBackgroundOffersAtChosenPlaceUpToMaxAndEmptiesOnResume() throws Exception {
        // Overlay on, at most two rows; location 0 with horizontal location 1 gives the TOP |
        // CENTER_HORIZONTAL gravity checked below.
        SessionManager.setOverlayEnabled(host.app, true);
        SessionManager.setMaxOverlayItems(host.app, 2);
        SessionManager.setOverlayLocation(host.app, 0);
        SessionManager.setOverlayLocationH(host.app, 1);
        start();
        ListView overlay = overlay();
        assertNotNull(overlay);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity);
        // While the screen is in front, offers go only to the main list; the overlay stays empty
        // and gone.
        offer(0.001, "Strada Lipscani");
        assertEquals(0, overlay.getAdapter().getCount());
        assertEquals(View.GONE, overlay.getVisibility());

        screen.pause();
        int b = offer(0.002, "Bulevardul Unirii");
        offer(0.003, "Calea Victoriei");
        int d = offer(0.0025, "Piata Romana");
        // All four offers reach the main list, yet the overlay holds only two rows.
        assertEquals(4, driver.orderAdapter.getCount());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(2, overlay.getAdapter().getCount());
        View row = overlay.getAdapter().getView(0, null, overlay);
        // The first overlay row is the first offer placed while paused.
        assertTrue(((TextView) row.findViewById(R.id.address)).getText().toString().startsWith("Bulevardul Unirii 7"));
        // with the overlay on, no notification
        assertNull(posted(b));
        assertNull(posted(d));

        // the driver answers the first; the client cancels it: its row takes the next offer, without the waiting countdown
        row.findViewById(R.id.orderEstimateButton1).performClick();
        // Rebinds the row so it reflects the estimate just sent.
        row = overlay.getAdapter().getView(0, row, overlay);
        host.server.cancelOrder(b);
        assertTrue(host.await(() -> overlay.getAdapter().getCount() == 1));
        // The row view is reused for the next offer, and the waiting countdown of the cancelled
        // order must not carry over to it.
        row = overlay.getAdapter().getView(0, row, overlay);
        assertFalse(((TimedButton) row.findViewById(R.id.orderWaitingText)).isStarted());

        screen.resume();
        // Resuming clears the overlay's rows and hides it.
        assertEquals(0, overlay.getAdapter().getCount());
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
