/*
 * Static logger that sends each message to Android logcat and, when enabled, appends it to a text
 * file for the current day. That file lives in external storage or in the app's internal files
 * folder. Every public logging method takes its tag from the caller's source file name and writes
 * to logcat only while isDebugEnabled is set. It then passes the line to writeToFile, which picks
 * the storage from the shared static flags. The enable methods set those flags, the folder name
 * and the retention, then prune old files, and getLogs and getTodayLog read whichever folder the
 * same flags select.
 */
package com.talnotix.conceptlib.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Logging class for the application
 * This class will make easy to monitor logs & enabling logs to file
 * when needed
 */
public class Log {

    /**
     * Set only by enableWriteToInternalFile; internal writing, cleanup and listing all require it
     * to be non-null.
     */
    private static Context context;
    /**
     * Controls logcat output only; file writing is decided separately by the two file flags.
     */
    private static boolean isDebugEnabled = true;
    private static boolean isFileWriteEnabled = false;
    /**
     * Folder name under the storage root; lines go to <root>/<filePath>/logs/.
     */
    private static String filePath = "conceptlib";
    /**
     * Age limit in days used by clearOldLogs.
     */
    private static int days_to_keep_files = 7;
    /**
     * When set together with a context, this takes precedence over external writing in every
     * folder lookup.
     */
    private static boolean isInternalFileEnabled = false;

    /**
     * disables Logs
     */
    public static void disableLog() {
        Log.isDebugEnabled = false;
    }

    /**
     * enables Logs
     */
    public static void enableLog() {
        Log.isDebugEnabled = true;
    }

    /**
     * this will make log to write file
     *
     * @param path         This is the path where logs will be stored on device
     * @param days_to_keep Number of days for which the logs should be kept
     */
    public static void enableWriteToFile(String path, int days_to_keep) {
        // If internal writing is still enabled, writes and this cleanup keep using the internal
        // folder, not the path given here.
        Log.isFileWriteEnabled = true;
        Log.filePath = path;
        Log.days_to_keep_files = days_to_keep;
        clearOldLogs();
    }


    /**
     * this will make log to write file
     * to internal memory instead of external
     */
    public static void enableWriteToInternalFile(Context context) {
        // Fixes the folder to filesDir/logs/logs/ with one day of retention. isFileWriteEnabled is
        // left unchanged because the internal flag alone routes writes.
        Log.isInternalFileEnabled = true;
        Log.filePath = "logs";
        Log.days_to_keep_files = 1;
        Log.context = context;
        clearOldLogs();
    }

    /**
     * This will stop the logger to write to the file
     */
    public static void disableWriteToFile() {
        // Clears both flags, so no storage receives lines; logcat output still follows
        // isDebugEnabled.
        Log.isFileWriteEnabled = false;
        Log.isInternalFileEnabled = false;
    }

    public static void d(String message) {
        // Frame 3 is used as the caller's frame, so this lookup must stay directly inside each
        // public logging method. The caller's file name without ".java" becomes the tag.
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        // Tags are cut to 22 characters, so a 30-character file name keeps only its first 22.
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.d(className, message);
        // The file write is not gated by isDebugEnabled, so disableLog silences only logcat.
        writeToFile(message, "D", className);
    }

    /**
     * The Object overloads call message.toString(), so message must be non-null.
     */
    public static void d(Object message) {
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.d(className, message.toString());
        writeToFile(message.toString(), "D", className);
    }

    public static void e(String message) {
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.e(className, message);
        writeToFile(message, "E", className);
    }

    public static void e(Object message) {
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.e(className, message.toString());
        writeToFile(message.toString(), "E", className);
    }

    public static void i(String message) {
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.i(className, message);
        writeToFile(message, "I", className);
    }

    public static void i(Object message) {
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.i(className, message.toString());
        writeToFile(message.toString(), "I", className);
    }

    public static void v(String message) {
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.v(className, message);
        writeToFile(message, "V", className);
    }

    public static void v(Object message) {
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.v(className, message.toString());
        writeToFile(message.toString(), "V", className);
    }

    public static void w(String message) {
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.w(className, message);
        writeToFile(message, "W", className);
    }

    public static void w(Object message) {
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.w(className, message.toString());
        writeToFile(message.toString(), "W", className);
    }

    /**
     * The full stack trace is printed into a string, sent to logcat at warning level and tagged EX
     * in the file.
     */
    public static void printStackTrace(Throwable ex) {
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.w(className, errors.toString());
        writeToFile(errors.toString(), "EX", className);
    }

    /**
     * Same as printStackTrace, but the file line is marked EX-UN.
     */
    public static void printStackTraceUncaught(Throwable ex) {
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        String className = Thread.currentThread().getStackTrace()[3].getFileName().replace(".java", "");
        if (className.length() > 22)
            className = className.substring(0, 22);
        if (isDebugEnabled)
            android.util.Log.w(className, errors.toString());
        writeToFile(errors.toString(), "EX-UN", className);
    }

    /**
     * Internal storage wins when enabled with a context; otherwise external storage is used only
     * while isFileWriteEnabled is set. Each call opens the day's file in append mode, writes one
     * line such as "[09:05:03][E][MainActivity] failed" and closes it.
     */
    private static void writeToFile(String s, String log_type, String file_name) {

        if (isInternalFileEnabled && context != null) {
            writeToInternalFile(s, log_type, file_name);
        } else if (isFileWriteEnabled) {
            try {
                // The result of mkdirs is ignored; if the folder cannot be created, opening the
                // stream below throws an IOException.
                File dir = new File(Environment.getExternalStorageDirectory() + "/" + filePath + "/logs/");
                dir.mkdirs();
                File myFile = new File(Environment.getExternalStorageDirectory() + "/" + filePath + "/logs/", getCurrentDate() + ".txt");
                FileOutputStream fos = new FileOutputStream(myFile, true);// true is to append text to same file
                try {
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);
                    String time = getCurrentTime();
                    String formattedString = time + "[" + log_type + "][" + file_name + "] " + s + "\n";
                    myOutWriter.write(formattedString);
                    myOutWriter.flush();
                    myOutWriter.close();
                } finally {
                    // Closes the stream even when writing throws; after the writer has already
                    // closed it, this has no further effect.
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void writeToInternalFile(String s, String log_type, String file_name) {
        // Repeats the caller's check, so a direct call does nothing while internal writing is off.
        if (isInternalFileEnabled && context != null) {
            try {
                File dir = new File(context.getFilesDir() + "/" + filePath + "/logs/");
                dir.mkdirs();
                File myFile = new File(context.getFilesDir() + "/" + filePath + "/logs/", getCurrentDate() + ".txt");
                FileOutputStream fos = new FileOutputStream(myFile, true);// true is to append text to same file
                try {
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);
                    String time = getCurrentTime();
                    String formattedString = time + "[" + log_type + "][" + file_name + "] " + s + "\n";
                    myOutWriter.write(formattedString);
                    myOutWriter.flush();
                    myOutWriter.close();
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds DD-MM-YYYY with zero padding. Calendar.MONTH counts from 0, hence the +1: day 5 with
     * MONTH 2 gives "05-03-" and then the year. This string names each day's file and is matched
     * by getLogs and getTodayLog.
     */
    private static String getCurrentDate() {
        String date = "";
        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 10)
            date += "0" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        else
            date += Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        date += "-";

        if ((Calendar.getInstance().get(Calendar.MONTH)) + 1 < 10)
            date += "0" + ((Calendar.getInstance().get(Calendar.MONTH)) + 1);
        else
            date += ((Calendar.getInstance().get(Calendar.MONTH)) + 1);

        date += "-";

        date += Calendar.getInstance().get(Calendar.YEAR);

        return date;
    }

    /**
     * Builds "[HH:MM:SS]" on the 24-hour clock with zero padding, so 9:05:03 gives "[09:05:03]".
     */
    private static String getCurrentTime() {
        String time = "";

        time += "[";

        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 10)
            time += "0" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        else
            time += Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        time += ":";

        if (Calendar.getInstance().get(Calendar.MINUTE) < 10)
            time += "0" + Calendar.getInstance().get(Calendar.MINUTE);
        else
            time += Calendar.getInstance().get(Calendar.MINUTE);

        time += ":";

        if (Calendar.getInstance().get(Calendar.SECOND) < 10)
            time += "0" + Calendar.getInstance().get(Calendar.SECOND);
        else
            time += Calendar.getInstance().get(Calendar.SECOND);


        time += "]";

        return time;
    }

    /**
     * Deletes every file in the active folder, of any type, last modified earlier than now minus
     * days_to_keep_files days. With 7, a file touched 8 days ago is removed and one touched 6 days
     * ago stays.
     */
    public static void clearOldLogs() {
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DAY_OF_YEAR, (0 - days_to_keep_files));

        File logDir;
        // Chooses the folder with the same precedence as writeToFile.
        if (isInternalFileEnabled && context != null)
            logDir = new File(context.getFilesDir() + "/" + filePath + "/logs/");
        else
            logDir = new File(Environment.getExternalStorageDirectory() + "/" + filePath + "/logs/");

        if (logDir.isDirectory()) {
            File[] files = logDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    Date dateCreated = new Date(file.lastModified());
                    if (dateCreated.before(today.getTime()))
                        file.delete();
                }
            }
        }
    }

    /**
     * Returns every file in the active folder except those whose name contains today's date, so
     * both today's .txt and a .zip made from it are excluded. The list is empty when the folder is
     * missing.
     */
    public static ArrayList<File> getLogs() {
        File logDir;
        ArrayList<File> logs = new ArrayList<>();
        if (isInternalFileEnabled && context != null)
            logDir = new File(context.getFilesDir() + "/" + filePath + "/logs/");
        else
            logDir = new File(Environment.getExternalStorageDirectory() + "/" + filePath + "/logs/");

        if (logDir.isDirectory()) {
            File allFiles[] = logDir.listFiles();
            // listFiles returns null if the folder cannot be read; no logs are listed then.
            if (allFiles != null) {
                for (File f : allFiles) {
                    if (!f.getName().contains(getCurrentDate()))
                        logs.add(f);
                }
            }
        }
        return logs;
    }

    /**
     * Returns today's text log, or null when it doesn't exist yet.
     */
    public static File getTodayLog() {
        File logDir;
        File todayLog = null;
        if (isInternalFileEnabled && context != null)
            logDir = new File(context.getFilesDir() + "/" + filePath + "/logs/");
        else
            logDir = new File(Environment.getExternalStorageDirectory() + "/" + filePath + "/logs/");

        if (logDir.isDirectory()) {
            File allFiles[] = logDir.listFiles();
            // listFiles returns null if the folder cannot be read; no log is found then.
            if (allFiles != null) {
                for (File f : allFiles) {
                    // Needs the exact name, so a .zip made today is not returned.
                    if (f.getName().equals(getCurrentDate() + ".txt"))
                        todayLog = f;
                }
            }
        }
        return todayLog;
    }
}
