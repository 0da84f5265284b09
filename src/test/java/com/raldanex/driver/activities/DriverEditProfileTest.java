/*
 * Drives the edit-profile screen reached from the driver screen's drawer against the test server.
 * Each test starts from a located driver screen, opens the form through openFromDrawer, and
 * submits it through save, which returns the confirmation dialog or null when a field check stops
 * the save with a toast. The tests cover a saved profile going back to pending activation, field
 * checks and a server error, saving before any location fix, a failed load of the location
 * details, and the drawer refusing the screen while an order is in progress.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DriverEditProfileTest extends HostTest {
    private DriverActivity driver;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a driver screen that already has a location fix.
        driver = host.startDriverScreenLocated();
    }

    private DriverEditProfile openFromDrawer() throws Exception {
        // The usual case: a fix is supplied once the form opens.
        return openFromDrawer(true);
    }

    /** The drawer's "edit profile", with the form filled once the locations have loaded; located: given a fix. */
    private DriverEditProfile openFromDrawer(boolean located) throws Exception {
        DriverEditProfile edit = (DriverEditProfile) Drawer.open(host, driver, R.id.edit_profile);
        if (located) host.fix(AppHost.LAT, AppHost.LNG);
        EditText name = edit.findViewById(R.id.reg_first_name);
        // A filled first name marks that the stored profile reached the form; the extra 600 ms of
        // idle time lets the rest of the loading settle before a test reads or edits fields.
        assertTrue(host.await(() -> name.getText().length() > 0));
        host.idle(600);
        return edit;
    }

    private AlertDialog save(DriverEditProfile edit) {
        // Both shadows are reset first, so a null dialog or toast afterwards belongs to this click
        // and not to an earlier one.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        edit.findViewById(R.id.register_button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void savedProfileReturns201AndTheDriverScreenAwaitsApproval() throws Exception {
        DriverEditProfile edit = openFromDrawer();
        assertEquals("Ion", Drawer.text(edit, R.id.reg_first_name));
        assertEquals("Popescu", Drawer.text(edit, R.id.reg_last_name));
        assertEquals(AppHost.EMAIL, Drawer.text(edit, R.id.reg_email));
        // The stored phone is split into the country prefix and the local number; the saved record
        // below joins them again as +40721000101.
        assertEquals("+40", Drawer.text(edit, R.id.prefixes_textview));
        assertEquals("721000101", Drawer.text(edit, R.id.reg_phone));
        assertEquals("2.49", Drawer.text(edit, R.id.reg_rate));
        assertEquals("Bucuresti", ((Spinner) edit.findViewById(R.id.city_spinner)).getSelectedItem());
        assertEquals(edit.getString(R.string.title_edit_profile), Drawer.text(edit, R.id.registerTag));
        // In edit mode the terms checkbox is hidden, so saving needs no acceptance.
        assertEquals(View.GONE, edit.findViewById(R.id.termsAndCondtionsWrapper).getVisibility());

        ((EditText) edit.findViewById(R.id.reg_car_model)).setText("Skoda Octavia");
        AlertDialog confirm = save(edit);
        assertEquals(edit.getString(R.string.D_UNDER_REREVIEW_MSG), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(edit::isFinishing));
        // The edit screen finishes with result code 201 for a saved profile.
        assertEquals(201, shadowOf(edit).getResultCode());
        assertEquals(edit.getString(R.string.D_UDATED_PROFILE_INFO), ShadowToast.getTextOfLatestToast());
        JSONObject saved = host.server.driver(AppHost.EMAIL);
        assertEquals("Skoda Octavia", saved.getJSONObject("profile").getString("car_model"));
        assertEquals("+40721000101", saved.getJSONObject("profile").getString("phone"));
        // The password field was left untouched, so the stored password is the original one.
        assertEquals(AppHost.PASSWORD, saved.getString("password"));
        // Saving an edited profile marks the driver inactive again, and the driver screen then
        // reports pending activation.
        assertFalse(saved.getBoolean("active"));

        Drawer.back(driver, edit);
        TextView status = driver.findViewById(R.id.upperToastDriver);
        assertTrue(host.await(() -> status.getText().toString().equals(driver.getString(R.string.D_PENDING_ACTIV))));
    }

    @Test
    public void shortPasswordCancelAndServerError() throws Exception {
        DriverEditProfile edit = openFromDrawer();
        ((EditText) edit.findViewById(R.id.reg_password)).setText("12345");
        // A five-character password fails the length check before any confirmation dialog, so save
        // returns null and only the toast is shown.
        assertNull(save(edit));
        assertEquals(edit.getString(R.string.short_pwd), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.reg_password)).setText("");
        // An empty password passes the check and brings up the dialog; the negative button cancels
        // without sending anything, so the register endpoint has no hits.
        save(edit).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(300);
        assertEquals(0, host.server.hits("driver-register.php"));

        ((EditText) edit.findViewById(R.id.reg_email)).setText("maria.ionescu@example.com");
        save(edit).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(edit.getString(R.string.EMAIL_ALREADY_USED), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void savedBeforeTheScreensFirstFixStillCloses() throws Exception {
        // Opened without supplying a fix, to check that saving does not wait for one.
        DriverEditProfile edit = openFromDrawer(false);
        save(edit).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(edit::isFinishing));
        assertEquals(201, shadowOf(edit).getResultCode());
    }

    @Test
    public void withoutTheLocationDetailsTheScreenSaysSoAndCloses() throws Exception {
        // With the server down, the location details the form needs cannot load, so the screen
        // shows the error toast and closes by itself.
        host.serverDown();
        DriverEditProfile edit = (DriverEditProfile) Drawer.open(host, driver, R.id.edit_profile);
        assertTrue(host.await(edit::isFinishing));
        assertTrue(ShadowToast.showedToast(edit.getString(R.string.SERVER_ERR) + " " + edit.getString(R.string.TRY_AGAIN_LATER)));
    }

    @Test
    public void notWhileAnOrderIsInProgress() throws Exception {
        // Places an order a little north of the driver, which then appears in the driver's list of
        // orders.
        int id = host.server.placeOrder(501, AppHost.LAT + 0.001, AppHost.LNG, "Strada Lipscani", "7");
        assertTrue(host.await(() -> driver.orderAdapter.getCount() > 0));
        host.idle(50);
        ((ListView) driver.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.orderEstimateButton1).performClick();
        host.sent(4);
        host.server.acceptEstimate(id, AppHost.EMAIL);
        assertTrue(host.await(() -> AppHost.shown(driver, R.id.onGoingLayout)));
        Drawer.tap(driver, R.id.edit_profile);
        // With an order in progress the drawer item only shows an alert.
        assertEquals(driver.getString(R.string.dlg_cannot_edit_profile), Drawer.alert());
        // Drains every started activity to prove none of them is the edit-profile screen.
        for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(started.getComponent()).contains("DriverEditProfile"));
    }
}
