/*
 * Tests for order offers in the driver screen's list through OrderAdapter. The fake server places
 * orders at latitude offsets from the located driver. An offer inside the radius becomes a row
 * with its sound. An offer outside is answered with a code 13 message giving a reason. Answering
 * sends a code 4 estimate and then waits, and ignoring or timing out removes the row with its
 * reason. Choosing a radius changes which offers are kept.
 */
package com.raldanex.driver.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/** Order offers in the list: the radius, the row, answering and ignoring. */
public class OrderAdapterTest extends HostTest {
    /**
     * A fresh driver screen, with its location set, is created in setUp for each test.
     */
    private DriverActivity driver;

    @Before
    public void setUp() throws Exception {
        driver = host.startDriverScreenLocated();
    }

    /**
     * The count is recorded before placing the order, so the wait ends on either a new row or a
     * code 13 message. Only the latitude is offset, and the server's order id is returned. The
     * wait's result is not asserted, so callers check the outcome themselves.
     */
    private int offer(double dLat, JSONObject extra) throws Exception {
        int count = driver.orderAdapter.getCount();
        int id = host.server.placeOrder(501, AppHost.LAT + dLat, AppHost.LNG, "Strada Lipscani", "7", extra);
        host.await(() -> driver.orderAdapter.getCount() > count || host.server.lastReceived(13) != null);
        return id;
    }

    private View row(int i) {
        // The idle lets the ListView lay out its rows; `i` is a visible child position, and
        // getChildAt returns null when no such child exists.
        host.idle(50);
        return ((ListView) driver.findViewById(R.id.listView)).getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private boolean lastTone(int tone) {
        // Only the most recently played tone is checked; the call throws if no tone has been
        // played.
        return ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type() == tone;
    }

    @Test
    public void offerWithinRadiusShowsRowElseGoesBack() throws Exception {
        // With "ac" set to 1 and "animal" to 0 under "opt", the AC icon is VISIBLE and the animal
        // icon is INVISIBLE rather than GONE.
        offer(0.003, new JSONObject().put("opt", new JSONObject().put("ac", 1).put("smoking", 0).put("animal", 0)));
        assertTrue(lastTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD));
        View row = row(0);
        assertEquals("Strada Lipscani 7", text(row, R.id.address));
        assertEquals("Ana Popa", text(row, R.id.clientName));
        assertEquals("433.4 m", text(row, R.id.clientDistance));
        assertEquals(View.VISIBLE, row.findViewById(R.id.order_ac).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.order_animal).getVisibility());
        // The three quick estimates read 3, 5 and 8 minutes; the second one is the 5 sent in the
        // answering test.
        assertEquals("3 5 8", text(row, R.id.orderEstimateButton1) + " " + text(row, R.id.orderEstimateButton2)
                + " " + text(row, R.id.orderEstimateButton3));
        assertTrue(row.findViewById(R.id.orderOtherEstimationButton).isShown());
        assertEquals("Ignora (9)", text(row, R.id.orderIgnoreButton));
        assertFalse(driver.findViewById(R.id.loadingOrdersBarDriver).isShown());

        // 2.2 km away: beyond the 1 km radius, answered OUT_OF_RANGE
        int far = offer(0.02, new JSONObject());
        assertEquals(1, driver.orderAdapter.getCount());
        // A refused offer adds no row. The code 13 message names the order, gives OUT_OF_RANGE as
        // the reason, and carries the 1 km radius and a calculated value.
        JSONObject cancel = host.sent(13);
        assertEquals(far, cancel.getInt("id_order"));
        assertEquals("OUT_OF_RANGE", cancel.getString("reason"));
        assertEquals(1, cancel.getInt("radius"));
        assertEquals(2.89, cancel.getDouble("calculated"), 0.01);

        // payInitialDistance skips the radius, with its own sound
        host.server.clearReceived();
        offer(0.02, new JSONObject().put("payInitialDistance", 1));
        assertEquals(2, driver.orderAdapter.getCount());
        assertNull(host.server.lastReceived(13));
        assertTrue(lastTone(ToneGenerator.TONE_CDMA_HIGH_L));
        assertTrue(text(row(1), R.id.observations).contains("puteti porni aparatul"));

        // a busy driver gets no row
        driver.findViewById(R.id.toggleAvailability).performClick();
        assertFalse(driver.toggleAvailability.isAvailable());
        host.server.placeOrder(502, AppHost.LAT + 0.001, AppHost.LNG, "Bulevardul Unirii", "3");
        host.idle(1000);
        assertEquals(2, driver.orderAdapter.getCount());
    }

    @Test
    public void answeringSendsEstimateAndWaits() throws Exception {
        int a = offer(0.003, new JSONObject());
        // The second estimate button sends a code 4 message with duration 5, and the server
        // records it under the driver's e-mail.
        row(0).findViewById(R.id.orderEstimateButton2).performClick();
        JSONObject estimate = host.sent(4);
        assertEquals(a, estimate.getInt("id_order"));
        assertEquals(5, estimate.getInt("duration"));
        assertEquals(5, host.server.order(a).getJSONObject("estimates").getInt(AppHost.EMAIL));
        // After two seconds the row switches to its waiting state, with a countdown text.
        host.idle(2000);
        View row = row(0);
        assertTrue(row.findViewById(R.id.waitingForClient).isShown());
        assertTrue(text(row, R.id.orderWaitingText).startsWith("Se asteapta clientul ("));
        // the client never answers: the waiting countdown removes the row
        host.idle(13000);
        assertEquals(0, driver.orderAdapter.getCount());
        // When the list empties, the loading bar is shown again.
        assertTrue(driver.findViewById(R.id.loadingOrdersBarDriver).isShown());
    }

    @Test
    public void otherEstimateIgnoreAndTimeout() throws Exception {
        offer(0.003, new JSONObject());
        row(0).findViewById(R.id.orderOtherEstimationButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Timp estimat (minute)", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog without typing sends a duration of 10.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertEquals(10, host.sent(4).getInt("duration"));
        host.server.clearReceived();

        int b = offer(0.002, new JSONObject());
        // The answered order is still in the list at row 0, so the new offer is row 1; ignoring it
        // sends IGNORE_PRESSED and removes it.
        row(1).findViewById(R.id.orderIgnoreButton).performClick();
        JSONObject ignored = host.sent(13);
        assertEquals(b, ignored.getInt("id_order"));
        assertEquals("IGNORE_PRESSED", ignored.getString("reason"));
        assertFalse(driver.orderAdapter.isOrderInList(b));
        host.server.clearReceived();

        int c = offer(0.002, new JSONObject());
        // If the offer is left alone for 10.5 seconds, it is removed and answered with
        // ORDER_TIMEOUT.
        host.idle(10500);
        assertFalse(driver.orderAdapter.isOrderInList(c));
        assertEquals("ORDER_TIMEOUT", host.sent(13).getString("reason"));
    }

    @Test
    public void radiusChoiceFiltersNextOffer() throws Exception {
        TextView radius = driver.findViewById(R.id.orderRadius);
        // The radius label has a line break between "Raza:" and the value.
        assertEquals("Raza:\n1 km", radius.getText().toString());
        radius.performClick();
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("3 km", dialog.getItems()[2].toString());
        // After item 2 (3 km) is chosen, the 0.02 offset offer that the 1 km radius refused is
        // shown at 2.9 km, while the 0.03 offer is still refused, now reporting radius 3.
        dialog.clickOnItem(2);
        assertEquals("Raza:\n3 km", radius.getText().toString());
        offer(0.02, new JSONObject());
        assertEquals(1, driver.orderAdapter.getCount());
        assertEquals("2.9 km", text(row(0), R.id.clientDistance));
        offer(0.03, new JSONObject());
        assertEquals(3, host.sent(13).getInt("radius"));
    }
}
