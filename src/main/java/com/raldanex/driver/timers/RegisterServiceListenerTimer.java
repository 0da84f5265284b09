/*
 * Posts timerRunnable once, timeout seconds after startTimer. startedTimer blocks a second post
 * until stopTimer clears it and removes any pending callback.
 */
package com.raldanex.driver.timers;

import android.os.Handler;

public class RegisterServiceListenerTimer {

    private final Handler timerHandler = new Handler();
    private long timeout = 1; //1 sec default (get's updated bellow)
    private boolean startedTimer;
    private final Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
        }
    };


    public RegisterServiceListenerTimer() {
        startedTimer = false;
        // This overrides the field's default of 1, so the post delay is 30 * 1000 = 30,000 ms.
        timeout = 30;
    }

    public void stopTimer() {
        startedTimer = false;
        timerHandler.removeCallbacks(timerRunnable);
    }

    public void startTimer() {
        if (!startedTimer) {
            startedTimer = true;
            timerHandler.postDelayed(timerRunnable, timeout * 1000);
        }
    }
}
