// Stand-in for the Facebook SDK's FacebookSdk: nothing to initialise, as no sign-in service is reached.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
