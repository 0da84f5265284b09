// Stand-in for the Facebook SDK's CallbackManager: holds the callback that a login reports to. No sign-in
// activity is ever started, so no activity result is its own.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    private FacebookCallback<?> callback;

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public FacebookCallback<?> getCallback() {
        return callback;
    }

    public void setCallback(FacebookCallback<?> callback) {
        this.callback = callback;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
