/*
 * Maps each event to a fixed ToneGenerator tone and duration through play, which builds one
 * generator on the notification stream at full volume the first time and reuses it for every tone.
 * playNotification uses the device's default notification sound instead.
 */
package com.raldanex.driver.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

import com.talnotix.conceptlib.utils.Log;

/**
 * Plays the platform's own tones, one kind per event, and its notification sound for chat.
 */
public class SoundsManager {
    /**
     * Because this one generator is shared, starting a tone stops any tone it is still playing.
     */
    private static ToneGenerator toneGenerator;

    /**
     * If the constructor throws because no audio resource is free, the field stays null and the
     * next call tries again.
     */
    private static void play(int tone, int durationMs) {
        try {
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            // Returns at once; the tone stops on its own after durationMs.
            toneGenerator.startTone(tone, durationMs);
        } catch (RuntimeException e) {
            // the device has no tone generator to spare
            Log.printStackTrace(e);
        }
    }

    public static void playNewOrder(Context ctx) {
        play(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000);
    }

    public static void playSPPAOrder(Context ctx) {
        play(ToneGenerator.TONE_CDMA_HIGH_L, 1000);
    }

    public static void playCanceledUnconfirmed(Context ctx) {
        play(ToneGenerator.TONE_PROP_NACK, 500);
    }

    public static void playOrderAccepted(Context ctx) {
        play(ToneGenerator.TONE_PROP_ACK, 500);
    }

    public static void playBuzz(Context ctx) {
        play(ToneGenerator.TONE_CDMA_PIP, 500);
    }

    public static void play1stInList(Context ctx) {
        play(ToneGenerator.TONE_PROP_BEEP, 300);
    }

    public static void play2ndInList(Context ctx) {
        play(ToneGenerator.TONE_PROP_BEEP2, 500);
    }

    public static void playNotification(Context ctx) {
        // Returns null when no sound can be resolved, in which case nothing plays; each call
        // builds a new Ringtone.
        Ringtone ringtone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null)
            ringtone.play();
    }
}
