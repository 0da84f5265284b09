package com.raldanex.driver.utils;

import android.content.Context;
import android.location.Location;

import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.raldanex.driver.DriverApplication;
import com.raldanex.driver.pojos.City;
import com.raldanex.driver.server.ServerData;
import com.talnotix.conceptlib.utils.Log;

import java.text.Normalizer;

/**
 * Push channels through Parse: one channel per city, named after the city.
 */
public class ParseApplicationManager {
    /**
     * True once this run subscribed to the current city's channel.
     */
    public static boolean isSubscribedtoCity = false;

    /**
     * Called on every location fix; does nothing until the current city is known, and after the
     * first subscription.
     */
    public static void subscribeChannelCity(Context ctx, Location location) {
        City city = ServerData.getInstance().getCurrentCity();
        // The flag is set as soon as the background subscribe is requested, so a city is
        // subscribed at most once per run, whatever that request's outcome.
        if (isSubscribedtoCity || city == null)
            return;
        DriverApplication.applicationInitializations(ctx);
        // Parse channel names hold only letters, digits, '_' and '-': "Brașov" becomes "Brasov".
        String channel = Normalizer.normalize(city.name, Normalizer.Form.NFD).replaceAll("[^A-Za-z0-9_-]", "");
        // Spaces are stripped as well, so "Cluj Napoca" subscribes to "ClujNapoca".
        ParsePush.subscribeInBackground(channel);
        isSubscribedtoCity = true;
        Log.d("subscribed to push channel " + channel);
    }

    /**
     * Removes every channel of this installation, not only the city's, and clears the flag so the
     * next location fix subscribes again.
     */
    public static void unsubscribeChannels(Context ctx) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.remove("channels");
        installation.saveInBackground();
        isSubscribedtoCity = false;
    }
}
