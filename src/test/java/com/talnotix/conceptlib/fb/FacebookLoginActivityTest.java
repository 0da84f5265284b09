/*
 * Runs a subclass of the login activity, as a library user would write one. One test has no access
 * token and the other sets one; each records the session events and the answers every call gives.
 */
package com.talnotix.conceptlib.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginActivityTest {

    /** A screen of a library user: records the session events. */
    public static class SignInActivity extends FacebookLoginActivity {
        /**
         * Session callbacks in the order they fired.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onSessionOpen() {
            events.add("open");
        }

        @Override
        public void onSessionClose() {
            events.add("close");
        }
    }

    private final List<Object> answers = new ArrayList<>();

    @After
    public void tearDown() {
        // The current token is process-wide, so it is cleared after each test.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void withNobodySignedInALoginOpensNoSessionAndLogoutClosesIt() {
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        activity.facebookLogin("public_profile", "email");
        activity.facebookRequestPermission(answers::add, "user_birthday");
        assertFalse(activity.facebookIsLoggedIn());
        activity.facebookGetMyProfile("id,name", (ok, profile) -> answers.add(ok + " " + profile));
        // Without a token the permission request answers false, the profile request answers false
        // with a null profile, and the login opens no session.
        assertEquals(List.of(false, "false null"), answers);

        activity.facebookLogout();
        // Logout reports a close even though no session was opened.
        assertEquals(List.of("close"), activity.events);
    }

    @Test
    public void withATestsAccessTokenTheSessionOpensAndTheProfileAnswers() {
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        AccessToken.setCurrentAccessToken(new AccessToken("token-1", "42"));
        assertTrue(activity.facebookIsLoggedIn());
        activity.facebookLogin("public_profile");
        activity.facebookRequestPermission(answers::add, "email");
        activity.facebookGetMyProfile("id,name", (ok, profile) -> answers.add(ok + " " + profile));
        // Idling the main looper lets answers posted there arrive before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The permission answer comes first, then the profile, which holds only the token's user
        // id.
        assertEquals(List.of(true, "true {\"id\":\"42\"}"), answers);
        assertEquals(List.of("open"), activity.events);

        activity.facebookLogout();
        assertFalse(activity.facebookIsLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(List.of("open", "close"), activity.events);
    }
}
