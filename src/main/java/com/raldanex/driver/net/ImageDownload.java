/*
 * Downloads one image on a background thread and shows it in an ImageView. The constructor starts
 * the task at once. doInBackground fetches the URL with the shared OkHttp client and decodes the
 * body into a Bitmap. onPostExecute runs on the UI thread and sets the bitmap when there is one.
 */
package com.raldanex.driver.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.talnotix.conceptlib.net.OKHttpClientSingleton;
import com.talnotix.conceptlib.utils.Log;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.InputStream;

/**
 * descarca imaginea de la URL si o pune in ImageView
 */
public class ImageDownload extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;

    /**
     * execute is called right here, so creating the object starts the download; AsyncTask needs
     * this on the UI thread.
     */
    public ImageDownload(final String url, final ImageView imageView) {
        this.imageView = imageView;
        execute(url);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            Request request = new Request.Builder().url(params[0]).build();
            Response response = OKHttpClientSingleton.getInstance().getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                InputStream in = response.body().byteStream();
                try {
                    // decodeStream returns null for data it can't decode, which leaves the
                    // ImageView unchanged.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    // Closed in finally so the stream is released even when decoding throws.
                    in.close();
                }
            }
            // Reached only for a non-success HTTP status; logs the code and URL.
            Log.d("Image download failed: " + response.code() + " " + params[0]);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        // null on any failure; onPostExecute then does nothing.
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Failed downloads leave the current image in place.
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
