/*
 * Restarts a DriverServiceListener every 30 seconds while running. startTimer posts timerRunnable,
 * which calls driverServiceListener.start() and reposts itself until stopTimer clears startedTimer
 * and removes the pending post. The static instance field points at the most recently constructed
 * timer.
 */
package com.raldanex.driver.timers;

import android.os.Handler;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.server.DriverServiceListener;

public class ServiceListenerTimer {

    public static ServiceListenerTimer instance;
    private final DriverServiceListener driverServiceListener;
    private final Handler timerHandler = new Handler();
    private long timeout = 1; //1 sec default (get's updated bellow)
    private boolean startedTimer;
    //reinit timers when timeout is reached and device is still not registered
    private final Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // If the flag was cleared while a post was still queued, this ends the chain instead
            // of restarting the listener.
            if (!startedTimer) {
                stopTimer();
                return;
            }
            Log.d("Try  reinit");
            driverServiceListener.start();
            timerHandler.postDelayed(this, timeout * 1000);
        }
    };


    public ServiceListenerTimer(DriverServiceListener driverServiceListener) {
        Log.d("created SLT");
        this.driverServiceListener = driverServiceListener;
        startedTimer = false;
        timeout = 30;
        instance = this;
    }

    public void stopTimer() {
        Log.d("stop timer SLT");
        startedTimer = false;
        timerHandler.removeCallbacks(timerRunnable);
    }

    public void startTimer() {
        Log.d("start timer SLT");
        // A start while already running is ignored, so only one repost chain exists and restarts
        // stay 30 s apart.
        if (!startedTimer) {
            startedTimer = true;

            timerHandler.postDelayed(timerRunnable, timeout * 1000);

        }
    }

}
