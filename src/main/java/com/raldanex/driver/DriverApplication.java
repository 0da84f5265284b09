package com.raldanex.driver;

import android.app.Application;
import android.content.Context;

import com.parse.Parse;
import com.raldanex.driver.utils.SessionManager;

/**
 * Loads the saved session and sets up Parse before any screen or receiver runs.
 */
public class DriverApplication extends Application {
    /**
     * Static, so it lasts for the whole process: a repeated call from onCreate or elsewhere skips
     * a second Parse.initialize.
     */
    private static boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The session is loaded first, so the saved token is ready before Parse or any screen or
        // receiver reads it.
        SessionManager.init(this);
        applicationInitializations(this);
    }

    /**
     * One-time set-up of Parse, for its push receiver and the city push channels; made when the
     * process starts. Later calls do nothing.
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
