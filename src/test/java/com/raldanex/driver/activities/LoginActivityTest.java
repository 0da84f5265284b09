/*
 * Robolectric tests that drive the login screen through the shared `host` from HostTest. They
 * cover four paths: a full start from the loading screen to a successful login, refusal of empty
 * fields before any request is sent, the toasts shown for a wrong password and for an unreachable
 * server, and the recover-password link. Each test runs the real activities against the host's
 * fake server. It then checks the toasts, the started intents, the saved session and the request
 * counts that result.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.HostTest;
import com.raldanex.driver.Constants;
import com.raldanex.driver.R;
import com.raldanex.driver.utils.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends HostTest {
    /**
     * Opens the login screen directly with an empty intent, skipping the loading screen; each call
     * starts a new instance.
     */
    private LoginActivity login() {
        return host.launch(LoginActivity.class, new Intent());
    }

    @Test
    public void rightCredentialsOpenTheDriverScreen() throws Exception {
        // The flow starts at the loading screen with ACTION_MAIN. After idling, `follow()` returns
        // the activity it started, and the cast fails with ClassCastException if that is not the
        // login screen.
        host.launch(LoadingScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        host.idle(1600);
        LoginActivity login = (LoginActivity) host.follow();
        host.login(login, AppHost.EMAIL, AppHost.PASSWORD);
        // `next()` gives the activity started after the login reply, whose intent carries the
        // "login" extra as the string "true", not as a boolean.
        Activity next = host.next();
        assertEquals(DriverActivity.class, next.getClass());
        assertEquals("true", next.getIntent().getStringExtra("login"));
        // A successful login finishes the screen with RESULT_OK, saves the e-mail under "email" in
        // "SessionPrefs" and marks the session as logged in.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(AppHost.EMAIL, host.app.getSharedPreferences("SessionPrefs", Context.MODE_PRIVATE).getString("email", null));
        assertTrue(SessionManager.isLoggedIn());
    }

    @Test
    public void emptyFieldsAreRefusedWithoutRequest() {
        LoginActivity login = login();
        Button button = login.findViewById(R.id.buttonLogin);
        // The empty e-mail is checked on its own, with a valid password, so that its error toast
        // is the one shown; the button stays enabled because no request starts.
        host.login(login, "", AppHost.PASSWORD);
        assertEquals(login.getString(R.string.D_EMPTY_EMAIL_ERR), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
        host.login(login, AppHost.EMAIL, "");
        // D_EMPTY_FIELD is a format string, filled here with the PASSWORD label.
        assertEquals(login.getString(R.string.D_EMPTY_FIELD, login.getString(R.string.PASSWORD)), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
        // Idling gives any stray request time to reach the fake server, so zero hits shows that
        // neither attempt sent one.
        host.idle(500);
        assertEquals(0, host.server.hits("driver-login.php"));
    }

    @Test
    public void wrongPasswordAndUnreachableServerShowToasts() throws Exception {
        LoginActivity login = login();
        Button button = login.findViewById(R.id.buttonLogin);
        host.login(login, AppHost.EMAIL, "wrong-password");
        // The button is disabled while the request is in flight, and it is enabled again once the
        // reply is handled, so the toast read afterwards is the one for that reply.
        assertFalse(button.isEnabled());
        assertTrue(host.await(button::isEnabled));
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.isLoggedIn());

        // With the server down, the correct credentials produce the network toast, which is two
        // strings joined by a space, and no activity is started.
        host.serverDown();
        host.login(login, AppHost.EMAIL, AppHost.PASSWORD);
        assertTrue(host.await(button::isEnabled));
        assertEquals(login.getString(R.string.NET_UN_ERR) + " " + login.getString(R.string.NET_ALERT_MSG),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void recoverPasswordOpensTheBrowserInTheSavedLanguage() {
        // The language is committed synchronously before launch so that the activity reads "ro"
        // when it is created; the browser URL is the constant with that code appended.
        host.app.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).edit().putString("Language", "ro").commit();
        LoginActivity login = login();
        login.findViewById(R.id.recoverPass).performClick();
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Constants.URL_RECOVER_PASSWORD + "ro", browser.getDataString());
    }
}
