/*
 * Downloads one file from a URL on a background thread and writes it as update.apk in the app's
 * files directory. It then reports the saved path to a listener. The constructor captures the
 * files directory and keeps the URL only if it is non-empty. execute() either starts the task or
 * reports failure at once. doInBackground returns the absolute path or null, and onPostExecute
 * turns that into a JSON object with an "apk" key for the listener, or into a false result.
 */
package com.raldanex.driver.net;

import android.content.Context;
import android.os.AsyncTask;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.net.OKHttpClientSingleton;
import com.talnotix.conceptlib.utils.Log;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * preia un fisier apk de la URL-ul setat si il salveaza pe telefon
 */
public class FileDownload extends AsyncTask<String, String, String> {

    /**
     * Left null when the constructor gets a null or empty string, which execute() treats as
     * nothing to download.
     */
    private String URL;
    private final File filesDir;
    private final JSONReader.OnCompleteListener onCompleteListener;

    public FileDownload(final Context context, final String URL, final JSONReader.OnCompleteListener onCompleteListener) {
        // Read here on the calling thread, so the background step needs only the File and not the
        // Context.
        this.filesDir = context.getFilesDir();
        if (URL != null && URL.length() > 0) {
            this.URL = URL;
        }
        this.onCompleteListener = onCompleteListener;
    }

    /**
     * porneste download
     */
    public void execute() {
        Log.d("Download started for: " + URL);
        // Java resolves a no-argument execute() call to this overload rather than the varargs
        // AsyncTask.execute. An empty URL calls the listener synchronously with (null, false) and
        // starts no task.
        if (URL != null && URL.length() > 0) {
            execute(URL);
        } else {
            if (onCompleteListener != null) {
                onCompleteListener.onComplete(null, false);
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        byte[] file;
        String filePath = null;
        try {
            OkHttpClient client = OKHttpClientSingleton.getInstance().getClient();

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
            Request request = builder.build();

            Response getResponse = client.newCall(request).execute();
            if (getResponse.isSuccessful()) {
                // The whole body is held in memory before anything touches the disk.
                file = getResponse.body().bytes();

                //replace the file if exists; kept in the app's own files, where no other app can
                //replace it before the install
                String name = "update.apk";
                File updateFile = new File(filesDir + "/" + name);

                updateFile.mkdirs(); //create folder structure
                Log.d("Deleting old file from: " + updateFile.getAbsolutePath());
                updateFile.delete(); //delete old file
                Log.d("Saving new file to: " + updateFile.getAbsolutePath());
                File apkFile = new File(filesDir + "/" + name);
                apkFile.createNewFile();
                //readable (not writable) by the installer of older systems, which gets a file Uri
                apkFile.setReadable(true, false);
                FileOutputStream fos = new FileOutputStream(apkFile);
                try {
                    fos.write(file);
                } finally {
                    fos.close();
                }
                Log.d("Download complete");
                filePath = apkFile.getAbsolutePath();
            } else {
                // The body of an unsuccessful response is closed so OkHttp can release the
                // connection. filePath stays null, which onPostExecute reports as failure.
                getResponse.body().close();
            }
        } catch (IOException e) {
            Log.printStackTrace(e);
        }
        return filePath;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Only a non-empty path counts as success, e.g. {"apk": "<filesDir>/update.apk"} with
        // true.
        if (s != null && s.length() > 0) {
            try {
                JSONObject data = new JSONObject();
                data.put("apk", s);
                if (onCompleteListener != null) {
                    onCompleteListener.onComplete(data, true);
                }
            } catch (JSONException e) {
                Log.printStackTrace(e);
                if (onCompleteListener != null) {
                    onCompleteListener.onComplete(null, false);
                }
            }
        } else {
            if (onCompleteListener != null) {
                onCompleteListener.onComplete(null, false);
            }
        }
    }
}
