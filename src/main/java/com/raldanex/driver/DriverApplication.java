package com.raldanex.driver;

import android.app.Application;
import android.content.Context;

import com.parse.Parse;
import com.raldanex.driver.utils.SessionManager;

/**
 * Loads the saved session before any screen or receiver runs.
 */
public class DriverApplication extends Application {
    private static boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        SessionManager.init(this);
    }

    /**
     * One-time set-up for the driver screen: Parse, for the city push channels. Later calls do
     * nothing.
     */
    public static void applicationInitializations(Context ctx) {
        if (initialized)
            return;
        Parse.initialize(new Parse.Configuration.Builder(ctx.getApplicationContext())
                .applicationId(Constants.PARSE_APPLICATION_ID)
                .server(Constants.PARSE_SERVER)
                .build());
        initialized = true;
    }
}
