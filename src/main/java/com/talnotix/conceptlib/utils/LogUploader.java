package com.talnotix.conceptlib.utils;

import android.os.Handler;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips log files and uploads them, once or on a repeating timer.
 */
public class LogUploader {
    private static String API_PATH;
    private static ArrayList<Pair<String, String>> params;
    private static LogUploader.LogUploadTimer timer;
    private static long timeInSeconds;

    public interface OnComplete {
        void onComplete(boolean status);
    }

    /**
     * Initializer for Log Uploader.
     * This will compress all the logs files and send them to server through api.
     *
     * @param API_PATH API To send the log files
     * @param params   Parameters needed with log file on server
     *                 never use name "file" in params.
     */
    public static void init(String API_PATH, ArrayList<Pair<String, String>> params) {
        // Must be called before any upload, or requests go to a null URL.
        LogUploader.params = params;
        LogUploader.API_PATH = API_PATH;
    }

    /**
     * Initializer for Log Uploader with timer feature.
     * This will compress all the logs files and send them to server through api.
     *
     * @param API_PATH Api To send the log files
     * @param params   Parameters needed with log file on server
     *                 never use name "file" in params.
     * @param timeInSeconds   Log uploader timer set in seconds
     */
    public static void initWithTimer(String API_PATH, ArrayList<Pair<String, String>> params, long timeInSeconds) {
        LogUploader.params = params;
        LogUploader.API_PATH = API_PATH;
        LogUploader.timeInSeconds = timeInSeconds;
    }

    /**
     * this will upload logs to server.
     * */
    public static void uploadLogsNow(final OnComplete onComplete) {
        // The callback fires once per file uploaded, not once for the whole batch.
        compressLogsAndUpload(new OnComplete() {
            @Override
            public void onComplete(boolean status) {
                if (onComplete != null) {
                    onComplete.onComplete(status);
                }
            }
        });
    }

    /**
     * this will set a timer to upload logs after every specific time.
     * */
    public static void startUploadLogsWithTimer() {
        // Only one timer runs at a time; a running one is stopped before replacing it.
        if (timer != null && timer.isStarted) {
            timer.stopTimer();
            timer = null;
        }
        timer = new LogUploadTimer(timeInSeconds, new OnComplete() {
            @Override
            public void onComplete(boolean status) {
                compressLogsAndUpload(null);
            }
        });
        timer.startTimer();
        // Uploads once immediately, then again after each period.
        compressLogsAndUpload(null);
    }

    /**
     * Stops Upload logs timer.
     * */
    public static void stopUploadLogsWithTimer() {
        if (timer != null && timer.isStarted) {
            timer.stopTimer();
            timer = null;
        }
    }

    private static void compressLogsAndUpload(final OnComplete onComplete) {
        // Earlier days' text logs are zipped and deleted; leftover zips from failed uploads are
        // retried.
        for (File f : Log.getLogs()) {
            if (f.getName().contains(".txt")) {
                compressAndUpload(f, true, new OnComplete() {
                    @Override
                    public void onComplete(boolean status) {
                        if (onComplete != null) {
                            onComplete.onComplete(status);
                        }
                    }
                });
            }
            if (f.getName().contains(".zip")) {
                new LogUpload(API_PATH, f, params, new OnComplete() {
                    @Override
                    public void onComplete(boolean status) {
                        if (onComplete != null) {
                            onComplete.onComplete(status);
                        }
                    }
                });
            }
        }
        // Today's log is zipped but kept, since it is still being written to.
        compressAndUpload(Log.getTodayLog(), false, new OnComplete() {
            @Override
            public void onComplete(boolean status) {
                if (onComplete != null) {
                    onComplete.onComplete(status);
                }
            }
        });
    }

    private static void compressAndUpload(File file, boolean deleteOriginal, final OnComplete onComplete) {
        int BUFFER = 2048;
        if (file != null) {
            // The zip sits beside the text file, so the next getLogs call picks it up for retry.
            String zipFileName = file.getAbsolutePath().replace(".txt", ".zip");
            try {
                FileOutputStream dest = new FileOutputStream(zipFileName);
                ZipOutputStream out = new ZipOutputStream(
                        new BufferedOutputStream(dest));
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(file.getAbsolutePath());
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                // The entry is named by the file name alone, without folders.
                ZipEntry entry = new ZipEntry(file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                // The original is deleted before the streams close, once all bytes are read.
                if (deleteOriginal) {
                    file.delete();
                }
                origin.close();
                out.close();
                File uploadFile = new File(zipFileName);
                new LogUpload(API_PATH, uploadFile, params, new OnComplete() {
                    @Override
                    public void onComplete(boolean status) {
                        // onComplete must not be null here; callers always pass a wrapper.
                        onComplete.onComplete(status);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                onComplete.onComplete(false);
            }
        }
    }
    private static class LogUploadTimer {

        private final OnComplete onComplete;
        private boolean isStarted;
        /**
         * Six hours, replaced by the constructor unless timeInSeconds is zero (init sets no period).
         */
        private long timeout = 21600000;
        /**
         * Binds to the looper of the thread that creates the timer.
         */
        private final Handler mHandler = new Handler();
        private Runnable mRunnable;

        LogUploadTimer(long timeInSeconds, OnComplete onComplete) {
            this.onComplete = onComplete;
            if (timeInSeconds > 0)
                this.timeout = timeInSeconds * 1000;
        }

        public void startTimer() {
            isStarted = true;
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isStarted) {
                        if (onComplete != null) {
                            onComplete.onComplete(true);
                        }
                        // Reschedules itself, so it runs every timeout milliseconds until stopped.
                        mHandler.postDelayed(this, timeout);
                    }
                }
            };
            mHandler.postDelayed(mRunnable, timeout);
        }

        public void stopTimer() {
            if (isStarted) {
                mHandler.removeCallbacks(mRunnable);
                isStarted = false;
            }
        }
    }
}
