/*
 * Uploads one file as a multipart form, with optional extra text fields. It deletes the file only
 * when the server's JSON reply has status "ok". Constructing the object starts the task
 * immediately, and the result string is only logged.
 */
package com.raldanex.driver.net;

import android.os.AsyncTask;
import android.util.Pair;

import com.talnotix.conceptlib.net.OKHttpClientSingleton;
import com.talnotix.conceptlib.utils.Log;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * uploadeaza fisierul de log pe server si il sterge daca serverul raspunde ok
 */
public class LogUpload extends AsyncTask<Void, Void, String> {

    private final File file;
    /**
     * Each pair becomes a form field, with first as the name and second as the value. A null or
     * empty list adds nothing.
     */
    private final ArrayList<Pair<String, String>> params;

    public LogUpload(final File file, final ArrayList<Pair<String, String>> params) {
        this.file = file;
        this.params = params;
        execute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        String result = null;
        try {
            Log.d("Started file upload on: " + file.getName());
            MultipartBuilder multipartBuilder = new MultipartBuilder();
            multipartBuilder.type(MultipartBuilder.FORM);
            // Always labelled application/zip under the "file" field, whatever the file holds.
            multipartBuilder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/zip"), file));
            if (params != null && params.size() > 0) {
                for(Pair<String, String> param : params) {
                    multipartBuilder.addFormDataPart(param.first, param.second);
                }
            }

            Request request = new Request.Builder()
                    .url("https://app.dispatch.example/api/driver-log-upload.php")
                    .post(multipartBuilder.build())
                    .build();

            OkHttpClient client = OKHttpClientSingleton.getInstance().getClient();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // The reply is trimmed before parsing. {"status":"OK"} also matches because the
                // comparison ignores case, and the file is then removed.
                result = response.body().string().trim();
                Log.d("File " + file.getName() + " uploaded successfuly " + result);
                JSONObject data = new JSONObject(result);
                if (data.getString("status").equalsIgnoreCase("ok")) {
                    file.delete();
                }
            } else {
                response.body().close();
            }
        } catch (IOException | JSONException e) {
            Log.printStackTrace(e);
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (s != null) {
            Log.d(s);
        } else {
            Log.d("File " + file.getName() + " upload failed");
        }
    }
}
