/*
 * Robolectric tests of the driver screen once an estimate has been answered, with the fake server
 * acting as client and dispatcher. setUp starts a located driver screen. offer places an order
 * with options, estimate clicks the first time button on that order's row, and accepted runs both
 * and has the server accept, which must show the ongoing layout. From there the tests follow
 * pickup, drop, cancel, client-not-present and chat, checking messages by type number, the
 * server's order status and the driver's history. Dialogs are read as the latest shadow dialog and
 * confirmed through positive, which idles so that the next dialog can open.
 */
package com.raldanex.driver.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The client's answer, the order in progress, chat and the dispatcher's alerts. */
public class OngoingControlerTest extends HostTest {
    private DriverActivity driver;
    private View ongoing;

    @Before
    public void setUp() throws Exception {
        driver = host.startDriverScreenLocated();
        ongoing = driver.findViewById(R.id.onGoingLayout);
    }

    private int offer(double dLat, String address) throws Exception {
        int count = driver.orderAdapter.getCount();
        int id = host.server.placeOrder(501, AppHost.LAT + dLat, AppHost.LNG, address, "7",
                new JSONObject().put("opt", new JSONObject().put("ac", 0).put("smoking", 1).put("animal", 0)));
        // Waits until the adapter holds one more order than before.
        assertTrue(host.await(() -> driver.orderAdapter.getCount() > count));
        return id;
    }

    private void estimate(int id) throws Exception {
        // Lets the list lay out before its row is looked up.
        host.idle(50);
        // The row index follows the adapter's order, so the row is found by the order's index
        // instead of being assumed to be the first.
        int row = driver.orderAdapter.orders.indexOf(driver.orderAdapter.getOrderById(id));
        ((ListView) driver.findViewById(R.id.listView)).getChildAt(row).findViewById(R.id.orderEstimateButton1).performClick();
    }

    /** An offer answered and accepted: the order in progress. */
    private int accepted() throws Exception {
        int id = offer(0.001, "Strada Lipscani");
        estimate(id);
        // Checks that the estimate reached the server before the server accepts it.
        host.sent(4);
        host.server.acceptEstimate(id, AppHost.EMAIL);
        assertTrue(host.await(() -> ongoing.isShown()));
        return id;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for the first view of the given class, starting with v
     * itself; returns null if there is none.
     */
    private static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    private void positive(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that a dialog opened by the click becomes the latest one.
        host.idle(100);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void acceptedOfferBecomesOrderInProgress() throws Exception {
        // A second offer, which must leave the list once the first is accepted.
        int other = offer(0.002, "Bulevardul Unirii");
        int id = accepted();
        assertEquals(0, driver.orderAdapter.getCount());
        assertEquals("Strada Lipscani 7", text(ongoing, R.id.address));
        assertEquals("Ana Popa", ((TextView) driver.findViewById(R.id.orderClientName)).getText().toString());
        // The distance to the client, in metres with one decimal, between 140 and 149.9.
        assertTrue(text(ongoing, R.id.clientDistance).matches("14\\d\\.\\d m"));
        assertEquals(View.VISIBLE, ongoing.findViewById(R.id.order_fumator).getVisibility());
        assertEquals(View.INVISIBLE, ongoing.findViewById(R.id.order_ac).getVisibility());
        host.idle(2000);
        // The pickup text starts with a countdown in parentheses; after 2 s of idle it reads
        // between 02:50 and 02:59.
        assertTrue(text(ongoing, R.id.pickup).matches("\\(02:5\\d\\) .*"));
        // The availability toggle is switched off and made unclickable while the order runs.
        assertFalse(driver.toggleAvailability.isAvailable());
        assertFalse(driver.findViewById(R.id.toggleAvailability).isClickable());
        assertTrue(driver.findViewById(R.id.callClient).isShown());
        assertFalse(driver.orderAdapter.isOrderInList(other));
        // the route from the driver to the client on the map
        MapView map = driver.findViewById(R.id.mapDriver);
        // Resends a fix on each poll until a polyline with at least two points is on the map.
        assertTrue(host.await(() -> {
            host.fix(AppHost.LAT, AppHost.LNG);
            for (Overlay o : map.getOverlays())
                if (o instanceof Polyline && ((Polyline) o).getNumberOfPoints() > 1) return true;
            return false;
        }));
        assertEquals("ongoing", host.server.order(id).getString("status"));
    }

    @Test
    public void rejectedSendsNextEstimateAndCancelWarns() throws Exception {
        int a = offer(0.001, "Strada Lipscani");
        int b = offer(0.002, "Bulevardul Unirii");
        estimate(a);
        // The first estimate goes out at once as message 4.
        assertEquals(a, host.sent(4).getInt("id_order"));
        host.server.clearReceived();
        estimate(b);
        // The second estimate is held while the first awaits the client's answer: no message 4
        // arrives within 500 ms.
        host.idle(500);
        assertEquals(null, host.server.lastReceived(4));
        host.server.rejectEstimate(a, AppHost.EMAIL);
        // The client's rejection of a releases the held estimate for b.
        assertEquals(b, host.sent(4).getInt("id_order"));
        assertFalse(driver.orderAdapter.isOrderInList(a));

        int c = offer(0.002, "Calea Victoriei");
        // A cancelled offer leaves the list and shows a toast.
        host.server.cancelOrder(c);
        assertTrue(host.await(() -> !driver.orderAdapter.isOrderInList(c)));
        assertEquals("Clientul a anulat comanda", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledOrderInProgressAsksReport() throws Exception {
        int id = accepted();
        host.server.cancelOrder(id);
        // Cancelling an order in progress asks first; the ongoing layout stays until the dialog is
        // confirmed.
        assertTrue(host.await(() -> dialog() != null && dialog().isShowing()));
        assertEquals("Clientul a anulat comanda in curs.", message(dialog()));
        assertTrue(ongoing.isShown());
        positive(dialog());
        assertFalse(ongoing.isShown());
        assertTrue(driver.toggleAvailability.isAvailable());
        // The newest history entry, at index 0, is recorded as canceled.
        assertEquals("canceled", host.server.driver(AppHost.EMAIL).getJSONArray("history").getJSONObject(0).getString("state"));
    }

    @Test
    public void orderInProgressButtonsPickupAndDrop() throws Exception {
        int id = accepted();
        View buzz = driver.findViewById(R.id.buzzButton);
        // After three clicks the button is disabled; message 14 carries the order id.
        for (int i = 0; i < 3; i++) buzz.performClick();
        assertFalse(buzz.isEnabled());
        assertEquals(id, host.sent(14).getInt("id_order"));
        // The one-minute-late button sends message 24 and disables itself after a single click.
        driver.findViewById(R.id.lateOneMinute).performClick();
        assertEquals(id, host.sent(24).getInt("id_order"));
        assertFalse(driver.findViewById(R.id.lateOneMinute).isEnabled());
        driver.findViewById(R.id.callClient).performClick();
        assertEquals("CALL_ME_REQUEST", host.sent(26).getString("message"));

        driver.findViewById(R.id.startNavigation).performClick();
        assertEquals("Porniti navigatia catre client?", message(dialog()));
        positive(dialog());
        // Navigation starts a chooser wrapping a geo intent whose coordinates begin with the
        // client's latitude.
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        Intent geo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(geo.getData().toString().startsWith("geo:" + (AppHost.LAT + 0.001)));

        View details = driver.findViewById(R.id.hideDetails);
        int shown = details.getVisibility();
        driver.findViewById(R.id.toggleDetails).performClick();
        assertTrue(details.getVisibility() != shown);

        // pickup once a position inside the pickup radius arrived
        host.server.clearReceived();
        // Three fixes at home, up to 0.0002 degrees east, each followed by an idle, so the screen
        // has a recent position inside the pickup radius; pickup then reports a distance of 0.
        for (int i = 0; i < 3; i++) {
            host.fix(AppHost.LAT, AppHost.LNG + 0.0001 * i);
            host.idle(300);
        }
        driver.findViewById(R.id.pickup).performClick();
        JSONObject picked = host.sent(16);
        assertEquals(id, picked.getInt("id_order"));
        assertEquals(0.0, picked.getDouble("distance"), 0.001);
        // After pickup the confirmed-order bar replaces the ongoing layout.
        assertTrue(driver.findViewById(R.id.confirmedOrderBar).isShown());
        assertFalse(ongoing.isShown());

        // A subvention during the ride shows the short message.
        host.server.sendSubvention(id);
        assertTrue(host.await(() -> dialog() != null && dialog().isShowing()));
        assertEquals("Comanda a fost subventionata.", message(dialog()));
        dialog().dismiss();

        driver.findViewById(R.id.dropClient).performClick();
        assertEquals(id, host.sent(17).getInt("id_order"));
        assertFalse(driver.findViewById(R.id.confirmedOrderBar).isShown());
        // Waits for message 17 to reach the server before reading the order's status and the
        // driver's history.
        assertTrue(host.await(() -> host.server.lastReceived(17) != null));
        assertEquals("finished", host.server.order(id).getString("status"));
        JSONObject last = host.server.driver(AppHost.EMAIL).getJSONArray("history").getJSONObject(0);
        assertEquals(id, last.getInt("id_order"));

        // after the drop, the late variant of the subvention
        host.server.sendSubvention(id);
        // After the drop, the subvention message names the order's address.
        assertTrue(host.await(() -> message(dialog()).contains("Strada Lipscani 7")));
        host.server.sendReward(AppHost.EMAIL, 15, "RON", "BONUS15");
        assertTrue(host.await(() -> message(dialog()).contains("BONUS15")));
        // The reward amount is formatted with two decimals and the currency, followed by the code.
        assertEquals("Ati primit o recompensa de 15.00 RON. Cod: BONUS15", message(dialog()));
    }

    @Test
    public void clientNotPresentAndChat() throws Exception {
        int id = accepted();
        host.server.sendChat(id, "Sunt la poarta");
        // Chat arrives as a dialog titled with the client's name; its positive button opens a
        // reply dialog with a text field.
        assertTrue(host.await(() -> dialog() != null && "Sunt la poarta".equals(message(dialog()))));
        assertEquals("Mesaj de la Ana Popa", shadowOf(dialog()).getTitle().toString());
        positive(dialog());
        AlertDialog reply = dialog();
        ((EditText) find(reply.getWindow().getDecorView(), EditText.class)).setText("Vin imediat");
        positive(reply);
        // The typed reply goes out as message 26, the same type the call button used.
        assertEquals("Vin imediat", host.sent(26).getString("message"));

        View notShown = driver.findViewById(R.id.orderNotShowedButton);
        // The not-shown button stays disabled after acceptance; 181 s of idle enables it.
        assertFalse(notShown.isEnabled());
        host.idle(181000);
        assertTrue(notShown.isEnabled());
        notShown.performClick();
        positive(dialog());
        // Confirming sends message 18 and frees the driver, while the order still exists on the
        // server.
        assertEquals(id, host.sent(18).getInt("id_order"));
        assertFalse(ongoing.isShown());
        assertTrue(driver.toggleAvailability.isAvailable());
        assertNotNull(host.server.order(id));
    }
}
