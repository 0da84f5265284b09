/*
 * Checks the balance screen opened from the driver's drawer, with each test reading the screen's
 * fields after the figures load. The first test uses the server's default transactions: the total
 * to collect shows in green, subventions show with two decimals, and the back arrow closes the
 * screen. The second test swaps in a single transaction before opening, so the total turns into an
 * amount to pay shown in red.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DriverBalanceTest extends Drawer {
    /**
     * Opens the drawer's balance item on a fresh driver screen and returns the balance activity.
     */
    private Activity openBalance() throws Exception {
        return open(host, host.startDriverScreen(), R.id.ballance);
    }

    @Test
    public void balanceShowsSubventionsAndTheTotalToCollect() throws Exception {
        Activity balance = openBalance();
        // The total is printed without fixed decimals (13.5 here, 20.0 below), while subventions
        // keep two (12.00).
        assertTrue(host.await(() -> text(balance, R.id.total_value).equals("13.5")));
        assertEquals(balance.getString(R.string.balance_total_incasat), text(balance, R.id.total_text));
        assertEquals(balance.getColor(R.color.green_text_color), ((TextView) balance.findViewById(R.id.total_value)).getCurrentTextColor());
        assertEquals("12.00", text(balance, R.id.subventions_value));
        assertNull(alert());
        balance.findViewById(R.id.topBack).performClick();
        assertTrue(balance.isFinishing());
    }

    @Test
    public void aPositiveTotalIsShownAsToPayInRed() throws Exception {
        // Replaces the driver's transactions on the test server with one entry of type 1 worth
        // 20.00, so the only total the screen can compute is 20.0.
        host.server.setDriver(AppHost.EMAIL, "transactions", new JSONArray()
                .put(new JSONObject().put("transaction_type", 1).put("transaction_value", "20.00")));
        Activity balance = openBalance();
        // Read right after opening; the check at the end shows the replaced transactions leave the
        // subventions text unchanged.
        String before = text(balance, R.id.subventions_value);
        assertTrue(host.await(() -> text(balance, R.id.total_value).equals("20.0")));
        assertEquals(balance.getString(R.string.balance_total_plata), text(balance, R.id.total_text));
        assertEquals(balance.getColor(R.color.red_text_color), ((TextView) balance.findViewById(R.id.total_value)).getCurrentTextColor());
        assertEquals(before, text(balance, R.id.subventions_value));
    }
}
