/*
 * Calls an OnComplete callback every six hours. startTimer schedules a self-reposting Runnable,
 * and stopTimer removes it and clears isStarted, which the Runnable also checks before firing.
 */
package com.raldanex.driver.timers;

import android.os.Handler;

import com.talnotix.conceptlib.utils.Log;

public class LogUploadTimer {


    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms. The first callback also waits this long rather than
     * firing at start.
     */
    private final long timeout = 6 * 60 * 60 * 1000;
    private final Handler mHandler = new Handler();
    private final OnComplete onComplete;
    private boolean isStarted;
    private Runnable mRunnable;

    public LogUploadTimer(OnComplete onComplete) {
        this.onComplete = onComplete;
    }

    public void startTimer() {
        Log.d("Timer started");
        isStarted = true;
        mRunnable = new Runnable() {

            @Override
            public void run() {
                Log.d("Timeout");
                if (isStarted) {
                    // A null listener is allowed; the timer then only keeps rescheduling.
                    if (onComplete != null) {
                        onComplete.onComplete();
                    }
                    mHandler.postDelayed(this, timeout);
                }
            }
        };
        mHandler.postDelayed(mRunnable, timeout);
    }

    public void stopTimer() {
        Log.d("Timer stopped");
        if (isStarted) {
            mHandler.removeCallbacks(mRunnable);
            isStarted = false;
        }
    }

    public interface OnComplete {

        public void onComplete();
    }

}
