package com.raldanex.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverEditProfileTest {
    private AppHost host;
    private DriverActivity driver;
    private Intent editIntent;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().allowAll();
        driver = host.startDriverScreen();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The drawer's "edit profile", with the form filled once the locations have loaded. */
    private DriverEditProfile openFromDrawer() throws Exception {
        driver.findViewById(R.id.hamburgerIconDriver).performClick();
        host.idle(300);
        withText(driver.findViewById(R.id.navigationView), driver.getString(R.string.EDIT_PROFILE)).performClick();
        editIntent = shadowOf(host.app).peekNextStartedActivity();
        DriverEditProfile edit = (DriverEditProfile) host.follow();
        host.fix(AppHost.LAT, AppHost.LNG);
        EditText name = edit.findViewById(R.id.reg_first_name);
        assertTrue(host.await(() -> name.getText().length() > 0));
        host.idle(600);
        return edit;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private AlertDialog save(DriverEditProfile edit) {
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        edit.findViewById(R.id.register_button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void savedProfileReturns201AndTheDriverScreenAwaitsApproval() throws Exception {
        DriverEditProfile edit = openFromDrawer();
        System.out.println("T0 " + System.currentTimeMillis());
        assertEquals("Ion", text(edit, R.id.reg_first_name));
        System.out.println("T1 " + System.currentTimeMillis());
        assertEquals("Popescu", text(edit, R.id.reg_last_name));
        System.out.println("T2 " + System.currentTimeMillis());
        assertEquals(AppHost.EMAIL, text(edit, R.id.reg_email));
        System.out.println("T3 " + System.currentTimeMillis());
        assertEquals("+40", text(edit, R.id.prefixes_textview));
        System.out.println("T4 " + System.currentTimeMillis());
        assertEquals("721000101", text(edit, R.id.reg_phone));
        System.out.println("T5 " + System.currentTimeMillis());
        assertEquals("2.49", text(edit, R.id.reg_rate));
        System.out.println("T6 " + System.currentTimeMillis());
        assertEquals("Bucuresti", ((Spinner) edit.findViewById(R.id.city_spinner)).getSelectedItem());
        System.out.println("T7 " + System.currentTimeMillis());
        assertEquals(edit.getString(R.string.title_edit_profile), text(edit, R.id.registerTag));
        System.out.println("T8 " + System.currentTimeMillis());
        assertEquals(View.GONE, edit.findViewById(R.id.termsAndCondtionsWrapper).getVisibility());
        System.out.println("T9 " + System.currentTimeMillis());

        ((EditText) edit.findViewById(R.id.reg_car_model)).setText("Skoda Octavia");
        System.out.println("T11 " + System.currentTimeMillis());
        AlertDialog confirm = save(edit);
        System.out.println("T12 " + System.currentTimeMillis());
        assertEquals(edit.getString(R.string.D_UNDER_REREVIEW_MSG), shadowOf(confirm).getMessage().toString());
        System.out.println("T13 " + System.currentTimeMillis());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        System.out.println("T14 " + System.currentTimeMillis());
        assertTrue(host.await(edit::isFinishing));
        System.out.println("T15 " + System.currentTimeMillis());
        assertEquals(201, shadowOf(edit).getResultCode());
        System.out.println("T16 " + System.currentTimeMillis());
        assertEquals(edit.getString(R.string.D_UDATED_PROFILE_INFO), ShadowToast.getTextOfLatestToast());
        System.out.println("T17 " + System.currentTimeMillis());
        JSONObject saved = host.server.driver(AppHost.EMAIL);
        System.out.println("T18 " + System.currentTimeMillis());
        assertEquals("Skoda Octavia", saved.getJSONObject("profile").getString("car_model"));
        System.out.println("T19 " + System.currentTimeMillis());
        assertEquals("+40721000101", saved.getJSONObject("profile").getString("phone"));
        System.out.println("T20 " + System.currentTimeMillis());
        assertEquals(AppHost.PASSWORD, saved.getString("password"));
        System.out.println("T21 " + System.currentTimeMillis());
        assertFalse(saved.getBoolean("active"));
        System.out.println("T22 " + System.currentTimeMillis());

        shadowOf(driver).receiveResult(editIntent, 201, null);
        System.out.println("T24 " + System.currentTimeMillis());
        TextView status = driver.findViewById(R.id.upperToastDriver);
        System.out.println("T25 " + System.currentTimeMillis());
        assertTrue(host.await(() -> status.getText().toString().equals(driver.getString(R.string.D_PENDING_ACTIV))));
        System.out.println("T26 " + System.currentTimeMillis());
    }

    @Test
    public void shortPasswordCancelAndServerError() throws Exception {
        DriverEditProfile edit = openFromDrawer();
        ((EditText) edit.findViewById(R.id.reg_password)).setText("12345");
        assertNull(save(edit));
        assertEquals(edit.getString(R.string.short_pwd), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.reg_password)).setText("");
        save(edit).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(300);
        assertEquals(0, host.server.hits("driver-register.php"));

        ((EditText) edit.findViewById(R.id.reg_email)).setText("maria.ionescu@example.com");
        save(edit).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(edit.getString(R.string.EMAIL_ALREADY_USED), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }
}
