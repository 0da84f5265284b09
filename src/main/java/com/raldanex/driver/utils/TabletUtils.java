package com.raldanex.driver.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.raldanex.driver.R;

/**
 * The screen orientation the driver chose, and the driver screen's layout.
 */
public class TabletUtils {

    public static int getSavedOrientation(Context ctx) {
        return SessionManager.getOrientation(ctx);
    }

    /**
     * Locks the activity to the saved orientation; a running activity is created again when the
     * orientation changes.
     */
    public static void applyOrientation(Activity activity) {
        // Any saved value other than landscape, including an undefined orientation, locks the
        // activity to portrait.
        activity.setRequestedOrientation(getSavedOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Applies the saved orientation and sets the driver screen's layout.
     */
    public static void forceOrientation(Activity activity) {
        applyOrientation(activity);
        // The orientation is requested before the layout is set.
        activity.setContentView(R.layout.activity_driver);
    }
}
