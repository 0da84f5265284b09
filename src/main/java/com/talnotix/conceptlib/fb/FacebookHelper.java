/*
 * Wraps Facebook SDK login, logout, token checks, key-hash logging and a Graph "me" request behind
 * one lazily created shared instance. Creating that instance initializes the SDK with the
 * application context, so the other methods assume getInstance has run first. Both login and
 * requestPermission register the caller's callback on the shared LoginManager through the given
 * CallbackManager, then start a read-permission login. Logged-in state is simply whether a current
 * access token exists, and getGraphUser checks it before sending anything.
 */
package com.talnotix.conceptlib.fb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
class FacebookHelper {

    /**
     * Shared by every caller; built on the first getInstance call.
     */
    private static FacebookHelper instance;

    private FacebookHelper(Activity activity) {
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
    }


    /**
     * Only the first caller's activity is used, to initialize the SDK; later calls ignore the
     * argument.
     */
    public static FacebookHelper getInstance(Activity activity) {
        if (instance == null)
            instance = new FacebookHelper(activity);

        return instance;
    }

    public void login(Activity caller, CallbackManager callbackManager, FacebookCallback<LoginResult> loginResult, String... params) {
        LoginManager.getInstance().registerCallback(callbackManager, loginResult);
        LoginManager.getInstance().logInWithReadPermissions(caller, Arrays.asList(params));
    }

    boolean isUserLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void logout() {
        LoginManager.getInstance().logOut();

    }

    /**
     * Same steps as login; the callback registered here replaces whatever was registered before on
     * the shared LoginManager.
     */
    void requestPermission(Activity caller, CallbackManager callbackManager, FacebookCallback<LoginResult> loginResult, String... param) {
        LoginManager.getInstance().registerCallback(callbackManager, loginResult);
        LoginManager.getInstance().logInWithReadPermissions(caller, Arrays.asList(param));
    }


    @SuppressLint("PackageManagerGetSignatures")
    String printFacebookKeyHash(Activity context, String packageName) {
        // Stays empty if the package is not found, SHA is unavailable or there are no signatures.
        String keyHash = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            // Each pass overwrites keyHash, so every hash is logged but only the last signature's
            // is returned.
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // The DEFAULT flag ends the encoded text with a newline, so trim it before
                // comparing.
                keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", keyHash);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return keyHash;
    }

    /**
     * fields is sent unchanged as the "fields" parameter. The callback always reports true once the
     * request completes; when no token is present it reports false at once, synchronously.
     */
    void getGraphUser(String fields, final GetMyProfileResponse graphUserResponse) {
        if (isUserLoggedIn()) {
            GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                    graphUserResponse.onComplete(true, jsonObject);
                }
            });
            // The bundle replaces the request's parameters.
            Bundle params = new Bundle();
            params.putString("fields", fields);
            graphRequest.setParameters(params);
            graphRequest.executeAsync();
        } else {
            graphUserResponse.onComplete(false, null);
        }
    }

}
