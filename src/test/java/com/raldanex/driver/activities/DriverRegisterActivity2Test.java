/*
 * Covers the two-step driver registration screen, reached from the login screen's sign-up button
 * or launched directly. fill types a complete set of fields, uploadMandatory picks the four
 * mandatory photos and waits for each upload to end, and register taps the button and returns the
 * toast it caused. The tests check a successful sign-up that opens the driver screen, closing when
 * the location details fail, an error toast when the profile fails to load after registering, and
 * the order in which the field checks run. Where a fix matters, the tests keep supplying one while
 * they wait.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.R;
import com.raldanex.driver.components.ImageUploadView;
import com.raldanex.driver.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DriverRegisterActivity2Test extends HostTest {
    /**
     * The photo views that must hold an uploaded image before registering; the last test shows one
     * uploaded photo is not enough.
     */
    private static final int[] MANDATORY = {R.id.driver_photo_profile, R.id.driver_photo_id, R.id.driver_photo_licence,
            R.id.driver_photo_auth_licence};

    private DriverRegisterActivity2 open() throws Exception {
        DriverRegisterActivity2 reg = host.launch(DriverRegisterActivity2.class, new Intent());
        Spinner country = reg.findViewById(R.id.location_spinner);
        // The country spinner is filled from the server, so every test waits for it before
        // touching the form.
        assertTrue(host.await(() -> country.getCount() > 0));
        return reg;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The phone has nine digits and the password seven characters, enough for the length checks in
     * checksRunInTheCodesOrder.
     */
    private static void fill(Activity a, String email) {
        type(a, R.id.reg_first_name, "Dan");
        type(a, R.id.reg_last_name, "Marin");
        type(a, R.id.reg_email, email);
        type(a, R.id.reg_password, "secret7");
        type(a, R.id.reg_phone, "722333444");
        type(a, R.id.reg_rate, "2.6");
        type(a, R.id.reg_company, "Dan Trans");
    }

    private void uploadMandatory(Activity a) throws Exception {
        for (int id : MANDATORY)
            host.pickPhoto(a, id, host.photo("p" + id + ".jpg"));
        assertTrue(host.await(() -> {
            for (int id : MANDATORY)
                if (((ImageUploadView) a.findViewById(id)).pendingUpload) return false;
            return true;
        }));
    }

    private String register(Activity a) throws Exception {
        ShadowToast.reset();
        a.findViewById(R.id.register_button).performClick();
        // Gives the click 50 ms to run its checks; the return value is null when no toast
        // appeared.
        host.idle(50);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signUpFromLoginRegistersAndOpensTheDriverScreen() throws Exception {
        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.signup).performClick();
        DriverRegisterActivity2 reg = (DriverRegisterActivity2) host.follow();
        Spinner country = reg.findViewById(R.id.location_spinner), city = reg.findViewById(R.id.city_spinner);
        assertTrue(host.await(() -> city.getCount() > 0));
        assertEquals("Romania", country.getSelectedItem());
        assertEquals("Bucuresti", city.getItemAtPosition(0));
        // The server lists three cities for the default country, with Bucuresti first and
        // selected.
        assertEquals(3, city.getCount());
        assertEquals("+40", ((TextView) reg.findViewById(R.id.prefixes_textview)).getText().toString());

        fill(reg, "maria.ionescu@example.com");
        ((CheckBox) reg.findViewById(R.id.termsAndCondtions)).setChecked(true);
        uploadMandatory(reg);
        register(reg);
        // e-mail of another driver: ServerErrorsManager's text for the server's code L03
        assertTrue(host.await(() -> {
            // A fix is supplied on every poll so the registration sent after the tap has a
            // location to carry.
            host.fix(AppHost.LAT, AppHost.LNG);
            return ShadowToast.getTextOfLatestToast() != null;
        }));
        assertEquals(reg.getString(R.string.EMAIL_ALREADY_USED), ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());

        type(reg, R.id.reg_email, "dan.marin@example.com");
        register(reg);
        Activity next = host.next();
        assertEquals(DriverActivity.class, next.getClass());
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        JSONObject driver = host.server.driver("dan.marin@example.com");
        assertFalse(driver.getBoolean("active"));
        JSONObject profile = driver.getJSONObject("profile");
        assertEquals("+40722333444", profile.getString("phone"));
        // The company name is stored upper-cased and the phone is the prefix joined to the number.
        assertEquals("DAN TRANS", profile.getString("company"));
        assertEquals("Bucuresti", profile.getString("city"));
        // The profile photo is stored as the URL returned by the upload.
        assertTrue(profile.getString("photo").startsWith("http://static.media-host.example/upload-"));
        // the fix that came after the tap went with the registration
        assertEquals(AppHost.LAT, driver.getDouble("lat"), 1e-6);
        assertEquals(AppHost.LNG, driver.getDouble("lng"), 1e-6);
    }

    @Test
    public void withoutTheLocationDetailsTheScreenSaysSoAndCloses() throws Exception {
        // With the server down before launch, the country list cannot load, so the screen closes
        // with the error toast.
        host.serverDown();
        DriverRegisterActivity2 reg = host.launch(DriverRegisterActivity2.class, new Intent());
        assertTrue(host.await(reg::isFinishing));
        assertEquals(reg.getString(R.string.SERVER_ERR) + " " + reg.getString(R.string.TRY_AGAIN_LATER), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProfileThatFailsToLoadAfterRegisteringEndsTheWaitWithAnError() throws Exception {
        DriverRegisterActivity2 reg = open();
        fill(reg, "ana.stan@example.com");
        ((CheckBox) reg.findViewById(R.id.termsAndCondtions)).setChecked(true);
        uploadMandatory(reg);
        register(reg);
        assertTrue(host.await(() -> {
            // SessionManager.userEmail takes the new address once the registration succeeded;
            // until then each poll supplies another fix.
            if ("ana.stan@example.com".equals(SessionManager.userEmail)) return true; // registered
            host.fix(AppHost.LAT, AppHost.LNG);
            return false;
        }));
        // Taking the server down now makes the profile load that follows registration fail; the
        // next fix sets it off.
        host.serverDown();
        host.fix(AppHost.LAT, AppHost.LNG);
        assertTrue(host.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(reg.getString(R.string.SERVER_ERR) + " " + reg.getString(R.string.TRY_AGAIN_LATER), ShadowToast.getTextOfLatestToast());
        // The waiting dialog is dismissed and the screen stays open for another attempt.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void checksRunInTheCodesOrder() throws Exception {
        DriverRegisterActivity2 reg = open();
        // With every field empty the first check to fire is the empty-field one.
        assertEquals(reg.getString(R.string.EMPTY_FIELD), register(reg));
        fill(reg, "dan.marin@example.com");
        // Five digits is too short a phone number; the full nine-digit number passes.
        type(reg, R.id.reg_phone, "72233");
        assertEquals(reg.getString(R.string.short_phone_nr), register(reg));
        type(reg, R.id.reg_phone, "722333444");
        // Five characters fail the password check while six pass, so the minimum length is six.
        type(reg, R.id.reg_password, "12345");
        assertEquals(reg.getString(R.string.short_pwd), register(reg));
        type(reg, R.id.reg_password, "123456");
        // An address with no part after the domain name fails the format check.
        type(reg, R.id.reg_email, "dan.marin@example");
        assertEquals(reg.getString(R.string.EMAIL_NOT_FORMATED), register(reg));
        type(reg, R.id.reg_email, "dan.marin@example.com");
        assertEquals(reg.getString(R.string.D_TERMS_ALERT), register(reg));
        ((CheckBox) reg.findViewById(R.id.termsAndCondtions)).setChecked(true);
        host.pickPhoto(reg, R.id.driver_photo_profile, host.photo("me.jpg"));
        // With one photo still uploading the error is upload_photos_err; once it finished but the
        // other mandatory photos are missing it becomes upload_photos_err2.
        assertEquals(reg.getString(R.string.upload_photos_err), register(reg));
        ImageUploadView profile = reg.findViewById(R.id.driver_photo_profile);
        assertTrue(host.await(() -> !profile.pendingUpload));
        assertEquals(reg.getString(R.string.upload_photos_err2), register(reg));
        // None of the failed checks reached the register endpoint.
        assertEquals(0, host.server.hits("driver-register.php"));
    }
}
