/*
 * Uploads one file in the background as a multipart form POST and reports a boolean to a callback.
 * The constructor starts the task at once. doInBackground deletes the file when the server's JSON
 * status is ok and returns the trimmed body, which onPostExecute turns into the callback's result.
 */
package com.talnotix.conceptlib.utils;

import android.os.AsyncTask;
import android.util.Pair;

import com.talnotix.conceptlib.net.OKHttpClientSingleton;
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

class LogUpload extends AsyncTask<Void, Void, String> {
    private final String API_PATH;
    private final File file;
    private final ArrayList<Pair<String, String>> params;
    private final LogUploader.OnComplete onComplete;

    LogUpload(String API_PATH, File file, ArrayList<Pair<String, String>> params, LogUploader.OnComplete onComplete) {
        this.API_PATH = API_PATH;
        this.file = file;
        this.params = params;
        this.onComplete = onComplete;
        // AsyncTask.execute runs an instance only once, so each upload needs a new object created
        // on the main thread.
        execute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String response = null;
        try {
            MultipartBuilder multipartBuilder = new MultipartBuilder();
            multipartBuilder.type(MultipartBuilder.FORM);
            // The part is always named "file" and typed application/zip; the extra params follow
            // as plain form fields.
            multipartBuilder.addFormDataPart("file", file.getName(),
                    RequestBody.create(MediaType.parse("application/zip"),
                            file));
            if (this.params != null && this.params.size() > 0) {
                for (Pair<String, String> param : this.params) {
                    multipartBuilder.addFormDataPart(param.first, param.second);
                }
            }
            Request request = new Request.Builder().url(API_PATH).post(multipartBuilder.build()).build();

            OkHttpClient client = OKHttpClientSingleton.getInstance().getClient();
            Response res = client.newCall(request).execute();
            if (res.isSuccessful()) {

                // The file is deleted only when the status is "ok" in any letter case. A body that
                // is not JSON, or has no status field, throws JSONException and makes the result
                // null.
                response = res.body().string().trim();
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("status");
                if (status.equalsIgnoreCase("ok")) {
                    file.delete();
                }
            } else {
                res.body().close();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (onComplete != null) {
            // Reports true for any non-empty body, even when the status was not ok and the file
            // was kept.
            if (s != null && s.length() > 0) {
                Log.d("log uploaded");
                onComplete.onComplete(true);
            } else {
                Log.d("log upload error");
                onComplete.onComplete(false);
            }
        }
    }
}
