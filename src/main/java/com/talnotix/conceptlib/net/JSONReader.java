package com.talnotix.conceptlib.net;

import android.os.AsyncTask;
import android.util.Pair;

import com.talnotix.conceptlib.utils.Log;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constructor starts its request immediately, and the listener runs on the main thread
 * through onPostExecute.
 */
public class JSONReader {
    private final String url;
    private final List<Pair<String, String>> pairs;
    private final OkHttpClient client;
    private final OnCompleteListener onCompleteListener;

    /**
     * sends a POST request with the given parameters as a form body
     *
     * @param link             the API url
     * @param pairs            the parameters that will be put as key-value pairs, could be Null if you don't want to send any parameters
     * @param onCompleteListener the event that will be triggered when the connection is finished
     */
    public JSONReader(String link, List<Pair<String, String>> pairs, OnCompleteListener onCompleteListener) {
        this.url = link;
        this.pairs = pairs;
        this.onCompleteListener = onCompleteListener;
        client = OKHttpClientSingleton.getInstance().getClient();
        // The request starts inside the constructor, so every field it reads must be assigned
        // above this line.
        new Executor().execute();
    }

    /**
     * sends a GET request, the query should begin with '?'
     * if more than one still append with '&'
     *
     * @param url                the API url
     * @param onCompleteListener the event that will be triggered when the connection is finished
     */
    public JSONReader(String url, OnCompleteListener onCompleteListener) {
        this.url = url;

        this.onCompleteListener = onCompleteListener;
        pairs = null;
        client = OKHttpClientSingleton.getInstance().getClient();
        new ExecutorGET().execute();
    }

    /**
     * Runs the GET and parses the body as a JSONArray because the listener is an
     * OnCompleteListener2.
     */
    public JSONReader(String url, OnCompleteListener2 onCompleteListener) {
        this.url = url;

        this.onCompleteListener = onCompleteListener;
        pairs = null;
        client = OKHttpClientSingleton.getInstance().getClient();
        new ExecutorGET().execute();
    }

    private String appendToLog() {
        // Tags log lines with this reader's identity hash, e.g. "[1b6d3586] ", so concurrent
        // requests can be told apart.
        return "[" + Integer.toHexString(hashCode()) + "] ";
    }

    private class ExecutorGET extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {

                long startMillis = System.currentTimeMillis();


                Log.d(appendToLog() + "request started on: " + url);

                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                Response raw_response = client.newCall(request).execute();
                // A non-2xx status leaves response null, which onPostExecute reports as failure.
                if (raw_response.isSuccessful()) {
                    Log.d(appendToLog() + "execution time:" + (System.currentTimeMillis() - startMillis));
                    response = raw_response.body().string();
                } else {
                    raw_response.body().close();
                }

            } catch (IOException e) {
                Log.printStackTrace(e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response == null) {
                onCompleteListener.onComplete(null, false);

            } else {
                Log.d(appendToLog() + "response: " + response);

                try {
                    // The listener type decides whether the body is parsed as an array or an
                    // object; a mismatch throws JSONException and reports failure.
                    if (onCompleteListener instanceof OnCompleteListener2)
                        ((OnCompleteListener2) onCompleteListener).onComplete(new JSONArray(response), true);
                    else
                        onCompleteListener.onComplete(new JSONObject(response), true);

                } catch (JSONException e) {
                    onCompleteListener.onComplete(null, false);
                    e.printStackTrace();
                }
            }
        }
    }

    private class Executor extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                long startMillis = System.currentTimeMillis();
                Log.d(appendToLog() + "request started on: " + url);
                FormEncodingBuilder body = new FormEncodingBuilder();
                // Null or empty pairs produce an empty form body, but the request is still a POST.
                if (pairs != null && pairs.size() != 0) {
                    String s = "{";
                    for (Pair<String, String> nvp : pairs) {
                        body.add(nvp.first, nvp.second);
                        // Builds a log string such as "{ a=1, b=2,}"; values are logged as sent.
                        s += " " + nvp.first + "=" + nvp.second + ",";
                    }
                    s += "}";
                    Log.d(appendToLog() + "params: " + s);

                }
                RequestBody formBody = body.build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                Response raw_response = client.newCall(request).execute();
                if (raw_response.isSuccessful()) {
                    Log.d(appendToLog() + "execution time:" + (System.currentTimeMillis() - startMillis));
                    response = raw_response.body().string();

                } else {
                    raw_response.body().close();
                }

            } catch (IOException e) {
                Log.printStackTrace(e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response == null) {
                onCompleteListener.onComplete(null, false);
            } else {
                Log.d(appendToLog() + "response: " + response);
                try {

                    // The body must be an object with a "status" string; a missing status throws
                    // JSONException and becomes (null, false). "error" in any case passes the
                    // parsed object with false.
                    if (new JSONObject(response).getString("status").equalsIgnoreCase("error")) {
                        onCompleteListener.onComplete(new JSONObject(response), false);
                    }
                    else {
                        onCompleteListener.onComplete(new JSONObject(response), true);
                    }


                } catch (JSONException e) {
                    Log.printStackTrace(e);
                    onCompleteListener.onComplete(null, false);
                }
            }
        }
    }

    public interface OnCompleteListener {
        /**
         * this method this will be called when task is finished
         *
         * @param json      JSONObject if exists or null if not
         * @param isSuccess true if the request succeeded and the response was parsed
         *                  (for POST requests, also that its "status" is not "error")
         */
        void onComplete(JSONObject json, boolean isSuccess);
    }

    /**
     * Since it extends OnCompleteListener, implementers must also provide the JSONObject overload,
     * which is used for null failure results.
     */
    public interface OnCompleteListener2 extends OnCompleteListener {
        /**
         * this method this will be called when task is finished
         *
         * @param jsonArray the parsed response array
         * @param isSuccess true if the request succeeded and the response was parsed
         */
        void onComplete(JSONArray jsonArray, boolean isSuccess);
    }
}
