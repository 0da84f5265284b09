package com.talnotix.conceptlib.fb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Subclasses implement SessionCallbacks; onSessionOpen runs after a successful login and
 * onSessionClose after logout.
 */
public abstract class FacebookLoginActivity extends FragmentActivity implements SessionCallbacks {
    private FacebookHelper mFacebookHelper;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        mFacebookHelper = FacebookHelper.getInstance(this);
        // Must be created in onCreate, because onActivityResult and every login call use it.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the SDK; without this the login callbacks never fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ex facebookLogin(“public_profile”, “friend”,etc)
     *
     * @param params read permissions to request on login
     */
    public void facebookLogin(String... params) {
        mFacebookHelper.login(this, callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onSessionOpen();
            }

            // Cancel and error are ignored, so onSessionOpen runs only on success.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }
        }, params);
    }

    /**
     * logs out of Facebook and then calls onSessionClose
     */
    public void facebookLogout() {
        mFacebookHelper.logout();
        // Called straight after logOut with no check that a session existed.
        onSessionClose();
    }

    /**
     * @return whether the user is logged to the application throw facebook or not
     */
    public boolean facebookIsLoggedIn() {
        return mFacebookHelper.isUserLoggedIn();
    }

    /**
     * @param requestPermissionResponse invoked with true if the permission request succeeded,
     *                                  or with false if it was cancelled
     * @param param                     permissions to be requested
     */
    public void facebookRequestPermission(final RequestPermissionResponse requestPermissionResponse, String... param) {
        mFacebookHelper.requestPermission(this, callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                requestPermissionResponse.onComplete(true);
            }

            @Override
            public void onCancel() {
                requestPermissionResponse.onComplete(false);

            }

            // Errors produce no callback, so requestPermissionResponse is invoked only on success
            // or cancel.
            @Override
            public void onError(FacebookException e) {

            }
        }, param);
    }

    public String facebookKeyHash() {
        // Hashes the signatures of this app's own package.
        return mFacebookHelper.printFacebookKeyHash(this, getApplicationContext().getPackageName());
    }

    /**
     * @param fields                 ex: public_profile, email, birthday, relationship_status, etc
     * @param getMyProfileResponse   invoked when the request completes, or with false
     *                               right away if the user is not logged in
     */
    public void facebookGetMyProfile(String fields, GetMyProfileResponse getMyProfileResponse) {
        mFacebookHelper.getGraphUser(fields, getMyProfileResponse);
    }
}
