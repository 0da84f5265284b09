/*
 * Keeps two kinds of values in one preferences file. The session values (email, token, activation
 * flag) are mirrored in static fields, while the display and tracking settings are read from the
 * file on every call and fall back to fixed defaults. saveSession and logOutUser write with
 * commit, which blocks until the write is done; the single-setting setters use apply, which writes
 * in the background. userName, userSurname and id exist only in memory and are never written to
 * the file here.
 */
package com.raldanex.driver.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;

/**
 * The driver's session and the screen settings, kept in the private "SessionPrefs" store. The
 * token and the activation flag are also held in memory, so they can be read without a Context
 * once init has run; DriverApplication runs it when the process starts.
 */
public class SessionManager {
    /**
     * Changing this name would leave every value saved under the old name unread.
     */
    private static final String PREFS = "SessionPrefs";

    /**
     * saveSession stores the email, but init does not read it back, so after a restart it stays
     * null until the next saveSession.
     */
    public static String userEmail;
    public static String userName;
    public static String userSurname;
    /**
     * -1 stands for no driver id; logOutUser puts it back.
     */
    public static int id = -1;

    /**
     * null means logged out, and isLoggedIn checks nothing else.
     */
    private static String token;
    private static boolean activationState;

    /**
     * Android keeps one SharedPreferences instance per file name, so fetching it on every call
     * does not reread the file.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Until this runs, getToken returns null and getActivationState returns false whatever is
     * stored.
     */
    public static void init(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        token = prefs.getString("token", null);
        activationState = prefs.getBoolean("activationState", false);
    }

    public static String getToken() {
        return token;
    }

    public static boolean isLoggedIn() {
        return token != null;
    }

    /**
     * The field is set before the write, so getToken sees the new token at once; the activation
     * flag is left as it was.
     */
    public static void saveSession(String email, String token, Context ctx) {
        SessionManager.token = token;
        userEmail = email;
        prefs(ctx).edit().putString("email", email).putString("token", token).commit();
    }

    /**
     * Only the three session keys are removed; the overlay, radius, tracking and orientation
     * settings stay for whoever logs in next.
     */
    public static void logOutUser(Context ctx) {
        token = null;
        activationState = false;
        userEmail = null;
        userName = null;
        userSurname = null;
        id = -1;
        prefs(ctx).edit().remove("email").remove("token").remove("activationState").commit();
    }

    /**
     * The Android id; an empty string when the device has none.
     */
    public static String getDeviceId(Context ctx) {
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId == null ? "" : deviceId;
    }

    public static boolean getActivationState() {
        return activationState;
    }

    public static void setActivationState(boolean activated, Context ctx) {
        // The field changes first, so getActivationState reflects the change before apply has
        // finished writing.
        activationState = activated;
        prefs(ctx).edit().putBoolean("activationState", activated).apply();
    }

    public static boolean isOverlayEnabled(Context ctx) {
        return prefs(ctx).getBoolean("overlayEnabled", false);
    }

    public static void setOverlayEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean("overlayEnabled", enabled).apply();
    }

    /**
     * 1-based.
     */
    public static int getMaxOverlayItems(Context ctx) {
        // A value that was never set reads as 1.
        return prefs(ctx).getInt("maxOverlayItems", 1);
    }

    public static void setMaxOverlayItems(Context ctx, int maxItems) {
        prefs(ctx).edit().putInt("maxOverlayItems", maxItems).apply();
    }

    public static int getOverlayLocation(Context ctx) {
        return prefs(ctx).getInt("overlayLocation", 0);
    }

    public static void setOverlayLocation(Context ctx, int location) {
        prefs(ctx).edit().putInt("overlayLocation", location).apply();
    }

    public static int getOverlayLocationH(Context ctx) {
        return prefs(ctx).getInt("overlayLocationH", 0);
    }

    public static void setOverlayLocationH(Context ctx, int location) {
        prefs(ctx).edit().putInt("overlayLocationH", location).apply();
    }

    public static int getAdvancedMode(Context ctx) {
        return prefs(ctx).getInt("advancedMode", 0);
    }

    public static void setAdvancedMode(Context ctx, int mode) {
        prefs(ctx).edit().putInt("advancedMode", mode).apply();
    }

    public static boolean getHideClientName(Context ctx) {
        return prefs(ctx).getBoolean("hideClientName", false);
    }

    public static void setHideClientName(Context ctx, boolean hide) {
        prefs(ctx).edit().putBoolean("hideClientName", hide).apply();
    }

    public static boolean getHideDistance(Context ctx) {
        return prefs(ctx).getBoolean("hideDistance", false);
    }

    public static void setHideDistance(Context ctx, boolean hide) {
        prefs(ctx).edit().putBoolean("hideDistance", hide).apply();
    }

    public static boolean getHideObservations(Context ctx) {
        return prefs(ctx).getBoolean("hideObservations", false);
    }

    public static void setHideObservations(Context ctx, boolean hide) {
        prefs(ctx).edit().putBoolean("hideObservations", hide).apply();
    }

    /**
     * Index into R.array.orderRadius and R.array.orderRadiusLabels.
     */
    public static int getRadius(Context ctx) {
        // A value that was never set reads as 0, the first entry.
        return prefs(ctx).getInt("radius", 0);
    }

    public static void setRadius(Context ctx, int radius) {
        prefs(ctx).edit().putInt("radius", radius).apply();
    }

    public static boolean getRotationSetting(Context ctx) {
        return prefs(ctx).getBoolean("rotation", false);
    }

    public static void saveRotationSetting(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean("rotation", enabled).apply();
    }

    public static boolean getTrackingState(Context ctx) {
        return prefs(ctx).getBoolean("trackingState", false);
    }

    public static double getTrackingTotal(Context ctx) {
        // Preferences have no double type, so the total is stored as the raw bits of the double in
        // a long; the default is the bits of 0.0, so a total never saved reads as 0.0 km, and a
        // saved 12.5 reads back exactly.
        return Double.longBitsToDouble(prefs(ctx).getLong("trackingTotal", Double.doubleToLongBits(0)));
    }

    public static void saveTrackingState(Context ctx, boolean enabled, double totalKm) {
        // Both keys go into one editor, so the flag and the total are written together.
        prefs(ctx).edit().putBoolean("trackingState", enabled)
                .putLong("trackingTotal", Double.doubleToLongBits(totalKm)).apply();
    }

    /**
     * A Configuration.ORIENTATION_* value; portrait until the driver picks one.
     */
    public static int getOrientation(Context ctx) {
        return prefs(ctx).getInt("orientation", Configuration.ORIENTATION_PORTRAIT);
    }

    public static void setOrientation(Context ctx, int orientation) {
        prefs(ctx).edit().putInt("orientation", orientation).apply();
    }
}
