/*
 * Retries the account connection on a timer. startTimer sets startedTimer and posts timerRunnable,
 * which calls ac.initConnection() and reposts itself until stopTimer clears the flag and removes
 * the pending callback.
 */
package com.raldanex.driver.timers;

import android.os.Handler;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.server.AccountConnection;

public class AccountActivationTimer {


    private final AccountConnection ac;
    /**
     * Seconds between retries; run() multiplies it by 1000, so 5 gives a 5000 ms repost delay.
     */
    private final long timeout = 5; //5 sec
    private boolean startedTimer;
    private final Handler timerHandler = new Handler();
    //reinit timers when timeout is reached and device is still not registered
    private final Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            if (startedTimer) {
                Log.d("Try account reinit");
                ac.initConnection();
                timerHandler.postDelayed(this, timeout * 1000);
            }
        }
    };


    public AccountActivationTimer(AccountConnection ac) {
        this.ac = ac;
        startedTimer = false;
    }

    public void stopTimer() {
        startedTimer = false;
        timerHandler.removeCallbacks(timerRunnable);
    }

    public void startTimer() {
        // The flag guard stops repeated calls from queuing a second chain of retries.
        if (!startedTimer) {
            startedTimer = true;
            Log.d("CustomTimerButton - 5");
            timerHandler.postDelayed(timerRunnable, 5);
        }
    }

}
