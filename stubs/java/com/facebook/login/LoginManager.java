// Stand-in for the Facebook SDK's LoginManager. The sign-in service can't be had: a login reports onCancel to the
// callback registered through the CallbackManager, unless a test's own call has set a current access token, which
// it then reports as a success. logOut clears the token.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setCallback(callback);
        this.callbackManager = callbackManager;
    }

    @SuppressWarnings("unchecked")
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (callbackManager == null || callbackManager.getCallback() == null)
            return;
        FacebookCallback<LoginResult> callback = (FacebookCallback<LoginResult>) callbackManager.getCallback();
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Answered at once; the SDK answers only when its login activity returns its result.
        if (token == null)
            callback.onCancel();
        else
            callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
