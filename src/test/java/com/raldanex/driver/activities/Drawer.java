package com.raldanex.driver.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import org.robolectric.shadows.ShadowActivity;

/** The drawer's part for the tests: a user opening it and tapping a row, and coming back from a screen. */
class Drawer {

    /** Taps the hamburger, then the drawer's row titled as the menu item. */
    static void tap(DriverActivity driver, int itemId) {
        driver.findViewById(R.id.hamburgerIconDriver).performClick();
        NavigationView nav = driver.findViewById(R.id.navigationView);
        if (!nav.isShown()) throw new AssertionError("the drawer did not open");
        CharSequence title = nav.getMenu().findItem(itemId).getTitle();
        View row = find((ViewGroup) nav, title.toString());
        if (row == null) throw new AssertionError("no drawer row " + title);
        row.performClick();
    }

    static View find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
            if (v instanceof ViewGroup && !(v instanceof android.widget.AdapterView)) {
                View found = find((ViewGroup) v, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row and opens the screen it asked for. */
    static Activity open(AppHost host, DriverActivity driver, int itemId) throws Exception {
        tap(driver, itemId);
        Activity screen = host.follow();
        if (screen == null) throw new AssertionError("the drawer row opened nothing");
        return screen;
    }

    /** The list's row at this position as laid out on screen. */
    static View row(AppHost host, ListView list, int position) {
        host.idle(100);
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position); // scrolled to, as a user would
            host.idle(100);
        }
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        if (v == null) throw new AssertionError("row " + position + " not shown of " + list.getCount());
        return v;
    }

    static String text(Activity parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The message of the alert the screen shows now (not a progress dialog), or null. */
    static String alert() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing() || d instanceof android.app.ProgressDialog) return null;
        CharSequence m = shadowOf(d).getMessage();
        return m == null ? "" : m.toString();
    }

    /** Hands the finished screen's result back to the driver's screen, as the system would. */
    static void back(DriverActivity driver, Activity screen) {
        if (!screen.isFinishing()) throw new AssertionError(screen.getClass().getSimpleName() + " did not close");
        ShadowActivity s = shadowOf(screen);
        shadowOf(driver).receiveResult(screen.getIntent(), s.getResultCode(), s.getResultIntent());
    }
}
