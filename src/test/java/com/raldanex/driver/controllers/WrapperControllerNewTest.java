/*
 * Drives the driver screen through the two advanced order modes and checks the wrapper panel that
 * holds a single offer. Each test starts the located driver screen, has the stub server place
 * orders, acts on the panel's buttons, and reads what the app sent back through host.sent. Mode 1
 * is picked through the settings screen after start, so the same test can first show that a tap
 * does nothing in the default mode. Mode 2 is stored in the session before start.
 */
package com.raldanex.driver.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.R;
import com.raldanex.driver.activities.DriverActivity;
import com.raldanex.driver.activities.SettingsActivity;
import com.raldanex.driver.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The advanced modes: mode 1 opens a tapped row in the wrapper panel, mode 2 shows offers there one at a time. */
public class WrapperControllerNewTest extends HostTest {
    private DriverActivity driver;
    private View wrapper;

    private void start() throws Exception {
        driver = host.startDriverScreenLocated();
        wrapper = driver.findViewById(R.id.wrapperController);
    }

    /**
     * Places an order from client 501 at the host's fix, offset by dLat in latitude. It then
     * blocks until the order has landed somewhere: answered with a message 13, listed in the
     * adapter, or shown in the panel. Which of these happens depends on the mode, so one helper
     * serves every test. Returns the server's order id.
     */
    private int offer(double dLat, String address) throws Exception {
        int id = host.server.placeOrder(501, AppHost.LAT + dLat, AppHost.LNG, address, "7");
        assertTrue(host.await(() -> host.server.lastReceived(13) != null || driver.orderAdapter.isOrderInList(id)
                || text(R.id.address).startsWith(address)));
        return id;
    }

    private String text(int id) {
        return ((TextView) wrapper.findViewById(id)).getText().toString();
    }

    /** The driver opens the settings, picks this advanced mode and comes back to the driver's screen. */
    private void chooseMode(int mode) {
        // The screen's controller is needed to pause and resume it, so it is looked up among the
        // host's controllers by the activity it wraps. get() throws if the screen was not started
        // through the host.
        @SuppressWarnings("unchecked")
        ActivityController<DriverActivity> screen = (ActivityController<DriverActivity>) host.activities.stream()
                .filter(c -> c.get() == driver).findFirst().get();
        // Pausing mirrors the settings screen coming on top. The tests expect the new mode to
        // apply after the resume at the end.
        screen.pause();
        Activity settings = host.launch(SettingsActivity.class, new Intent(driver, SettingsActivity.class));
        ((RadioGroup) settings.findViewById(R.id.radioGroup4)).getChildAt(mode).performClick();
        settings.findViewById(R.id.topBack).performClick();
        assertTrue(settings.isFinishing());
        screen.resume();
    }

    private void tapRow(int position) {
        // A short idle lets the list lay out its rows. getChildAt counts visible children, so
        // position matches the adapter position only while the list sits at its top.
        host.idle(50);
        ListView list = driver.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    @Test
    public void modeOneOpensTappedRowInWrapper() throws Exception {
        start();
        int id = offer(0.001, "Strada Lipscani");
        tapRow(0);
        // In the default mode the tap leaves the panel hidden, which is the baseline for the
        // switch below.
        assertFalse(wrapper.isShown());

        chooseMode(1);
        tapRow(0);
        assertTrue(wrapper.isShown());
        assertEquals("Strada Lipscani 7", text(R.id.address));
        assertEquals("Ana Popa", text(R.id.clientName));
        // Clicking the third button below sends duration 8, the same as its label.
        assertEquals("3 5 8", text(R.id.orderEstimateButton1) + " " + text(R.id.orderEstimateButton2) + " "
                + text(R.id.orderEstimateButton3));
        assertFalse(wrapper.findViewById(R.id.waitingOrders).isShown());

        wrapper.findViewById(R.id.orderEstimateButton3).performClick();
        JSONObject estimate = host.sent(4);
        assertEquals(id, estimate.getInt("id_order"));
        assertEquals(8, estimate.getInt("duration"));
        // After an estimate the panel stays shown but swaps the offer for the waiting-for-client
        // view.
        assertTrue(wrapper.findViewById(R.id.waitingForClient).isShown());
        assertFalse(wrapper.findViewById(R.id.orderOffer).isShown());

        host.server.acceptEstimate(id, AppHost.EMAIL);
        assertTrue(host.await(() -> AppHost.shown(driver, R.id.onGoingLayout)));
        assertFalse(wrapper.isShown());
    }

    @Test
    public void modeTwoShowsOffersOneAtATimeWithWaitingCount() throws Exception {
        // Stored before start, so the screen opens already in mode 2 without the settings round
        // trip.
        SessionManager.setAdvancedMode(host.app, 2);
        start();
        int a = offer(0.001, "Strada Lipscani");
        assertTrue(wrapper.isShown());
        assertEquals("Strada Lipscani 7", text(R.id.address));
        // In mode 2 the offer goes only to the panel, and the list stays empty.
        assertEquals(0, driver.orderAdapter.getCount());
        assertFalse(wrapper.findViewById(R.id.waitingOrders).isShown());

        int b = host.server.placeOrder(502, AppHost.LAT + 0.002, AppHost.LNG, "Bulevardul Unirii", "3");
        // A second order while one is shown is queued, not swapped in: the panel keeps the first
        // address and shows the waiting count.
        assertTrue(host.await(() -> wrapper.findViewById(R.id.waitingOrders).isShown()));
        assertEquals("Comenzi in asteptare: 1", text(R.id.waitingOrders));
        assertEquals("Strada Lipscani 7", text(R.id.address));

        // ignoring the one shown brings the waiting one
        wrapper.findViewById(R.id.orderIgnoreButton).performClick();
        // Ignoring sends a message 13 with the shown order's id and reason IGNORE_PRESSED, then
        // moves the queued order into the panel. With the queue now empty, the count hides.
        JSONObject ignored = host.sent(13);
        assertEquals(a, ignored.getInt("id_order"));
        assertEquals("IGNORE_PRESSED", ignored.getString("reason"));
        assertTrue(wrapper.isShown());
        assertEquals("Bulevardul Unirii 3", text(R.id.address));
        assertEquals("Mihai Dumitru", text(R.id.clientName));
        assertFalse(wrapper.findViewById(R.id.waitingOrders).isShown());

        wrapper.findViewById(R.id.orderEstimateButton1).performClick();
        assertEquals(b, host.sent(4).getInt("id_order"));
        assertTrue(wrapper.findViewById(R.id.waitingForClient).isShown());
        host.server.acceptEstimate(b, AppHost.EMAIL);
        assertTrue(host.await(() -> AppHost.shown(driver, R.id.onGoingLayout)));
        assertFalse(wrapper.isShown());
    }

    @Test
    public void modeTwoClientWaitRunningOutClosesTheOfferTakenFromTheQueue() throws Exception {
        SessionManager.setAdvancedMode(host.app, 2);
        host.server.setCity("Bucuresti", "wait_time", 1); // 1 * 2 + 3 s, while offers stay fresh 7.5 s
        start();
        offer(0.001, "Strada Lipscani");
        host.server.placeOrder(502, AppHost.LAT + 0.002, AppHost.LNG, "Bulevardul Unirii", "3");
        assertTrue(host.await(() -> wrapper.findViewById(R.id.waitingOrders).isShown()));
        wrapper.findViewById(R.id.orderIgnoreButton).performClick();
        wrapper.findViewById(R.id.orderEstimateButton1).performClick();
        host.sent(4);
        // Six seconds pass the five-second client wait but not the 7.5-second offer freshness, so
        // only the client wait can have closed the panel.
        host.idle(6000);
        assertFalse(wrapper.isShown());
    }

    @Test
    public void modeTwoCancelledWaitingOrderAndCountdownOfShownOne() throws Exception {
        SessionManager.setAdvancedMode(host.app, 2);
        start();
        int a = offer(0.001, "Strada Lipscani");
        int b = host.server.placeOrder(502, AppHost.LAT + 0.002, AppHost.LNG, "Bulevardul Unirii", "3");
        assertTrue(host.await(() -> wrapper.findViewById(R.id.waitingOrders).isShown()));
        // Cancelling the queued order drops it from the queue: the count hides and the shown offer
        // stays.
        host.server.cancelOrder(b);
        assertTrue(host.await(() -> !wrapper.findViewById(R.id.waitingOrders).isShown()));
        assertEquals("Strada Lipscani 7", text(R.id.address));

        // Four seconds of the first offer's countdown run before a third order queues behind it.
        // The shown offer then times out while the new one waits.
        host.idle(4000);
        host.server.placeOrder(502, AppHost.LAT + 0.002, AppHost.LNG, "Calea Victoriei", "3");
        assertTrue(host.await(() -> wrapper.findViewById(R.id.waitingOrders).isShown()));
        // the shown offer's countdown runs out: it goes back to the server, the waiting one comes up
        assertTrue(host.await(() -> host.server.lastReceived(13) != null));
        JSONObject timeout = host.sent(13);
        assertEquals(a, timeout.getInt("id_order"));
        assertEquals("ORDER_TIMEOUT", timeout.getString("reason"));
        host.idle(100);
        assertEquals("Calea Victoriei 3", text(R.id.address));
        assertFalse(wrapper.findViewById(R.id.waitingOrders).isShown());
        // The ignore button carries the new offer's countdown in seconds. A range absorbs the time
        // the awaits took.
        assertTrue(text(R.id.orderIgnoreButton).matches("Ignora \\([3-6]\\)"));
    }
}
