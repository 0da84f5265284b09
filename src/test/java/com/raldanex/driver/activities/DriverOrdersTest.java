/*
 * Checks the order-history screen opened from the drawer: three orders listed with local dates,
 * status, payment type, observations and the client's picture, plus the network-error dialog when
 * the request fails. Setting the default time zone first makes the shown dates fixed whatever the
 * machine's zone. pictureWidth reads the bitmap width of a row's client picture; a width of 8 is
 * how these tests, and DriverReviewTest, recognise the picture loaded for the first client.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DriverOrdersTest extends Drawer {
    static int pictureWidth(View row) {
        // Throws if the image view holds anything other than a bitmap drawable.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.clientPicture)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void historyShowsEachOrderWithLocalDateStatusPaymentAndPicture() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bucharest"));
        DriverActivity driver = host.startDriverScreen();
        Activity orders = open(host, driver, R.id.order_history);
        ListView list = orders.findViewById(R.id.listview);
        // The picture loads after the row's text, so the tests wait for it separately.
        assertTrue(host.await(() -> list.getCount() == 3));
        // the client's picture comes after the client's details: Ana (501) has one, Mihai (502) none
        assertTrue(host.await(() -> pictureWidth(row(list, 0)) == 8));
        View first = row(list, 0);
        assertEquals("Calea Victoriei 12", text(first, R.id.orderAddress));
        assertEquals("14 May 2024 19:20", text(first, R.id.orderDate));
        assertEquals("Ana Popa", text(first, R.id.orderClientName));
        assertEquals("Bagaj mare", text(first, R.id.order_observations));
        // A subsidised order adds a second line under the status.
        assertEquals("Stare: finished\nComanda subventionata", text(first, R.id.status));
        assertEquals("Plata: CASH", text(first, R.id.paymentType));
        View second = row(list, 1);
        assertEquals("Stare: finished", text(second, R.id.status));
        assertEquals("Plata: CARD", text(second, R.id.paymentType));
        // Observations are hidden for an order that has none.
        assertEquals(View.GONE, second.findViewById(R.id.order_observations).getVisibility());
        assertFalse(pictureWidth(second) == 8);
        assertEquals("Stare: client_not_show", text(row(list, 2), R.id.status));
        // a recycled row takes Mihai's order: no picture of Ana's, not even one still loading
        assertFalse(pictureWidth(list.getAdapter().getView(1, first, list)) == 8);
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        // A new row is built for order 0 and then reused at once for order 1, so a picture still
        // loading for order 0 must not land in it later; the wait is expected to time out.
        assertFalse(host.await(() -> pictureWidth(recycled) == 8));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        orders.findViewById(R.id.topBack).performClick();
        assertTrue(orders.isFinishing());
    }

    @Test
    public void aFailedRequestShowsTheNetworkErrorDialog() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        // Stopping the server makes the history request fail, which shows the network-error dialog
        // and leaves the list empty.
        host.server.shutdown();
        Activity orders = open(host, driver, R.id.order_history);
        assertTrue(host.await(() -> alert() != null));
        assertEquals(orders.getString(R.string.NET_UN_ERR) + " " + orders.getString(R.string.NET_ALERT_MSG), alert());
        assertEquals(0, ((ListView) orders.findViewById(R.id.listview)).getCount());
    }
}
