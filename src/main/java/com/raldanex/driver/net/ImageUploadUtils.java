/*
 * Downscales and rotates a local JPEG photo, then posts it with an identifier as a multipart form
 * to an upload endpoint. The server's reply goes to an ImageUploadListener. Constructing the
 * object starts the UploadPOST task at once, and AsyncTask runs onPreExecute on the calling
 * thread, so the listener's onPreExecute fires during the constructor. The background step
 * prepares the image and uploads it, then deletes the camera photo or the temporary copy.
 * onPostExecute passes the body text on, or reports "error_upload" when there is none.
 */
package com.raldanex.driver.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;

import com.talnotix.conceptlib.net.OKHttpClientSingleton;
import com.talnotix.conceptlib.net.imageupload.ImageUploadListener;
import com.talnotix.conceptlib.utils.Log;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class ImageUploadUtils {

    /**
     * Sent as the "uid" form field.
     */
    private final String udid;
    private final OkHttpClient client;
    private final ImageUploadListener listener;
    /**
     * When true, the source file is overwritten with the processed image and deleted after the
     * upload. When false, the original is left alone and a copy is written and later removed.
     */
    private final boolean from_camera;

    public ImageUploadUtils(final String udid, final String filename, final ImageUploadListener listener, final boolean from_camera) {
        this.listener = listener;
        this.udid = udid;
        this.from_camera = from_camera;
        client = OKHttpClientSingleton.getInstance().getClient();
        // The listener must be non-null before this line, because onPreExecute calls it right
        // away.
        new UploadPOST().execute(new File(filename));
    }

    private String appendToLog() {
        // Prefixes log lines with this instance's hash in hex, so lines from concurrent uploads
        // can be told apart.
        return "[" + Integer.toHexString(this.hashCode()) + "] ";
    }

    /**
     * Builds IMG_ followed by the year, month, day, hour, minute and second, then .jpg. Each field
     * below 10 gets a leading zero, so month 3 becomes "03" and hour 9 becomes "09".
     */
    private String generateTempName() {
        String filename = "IMG_";
        filename = filename + Calendar.getInstance().get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1.
        if (Calendar.getInstance().get(Calendar.MONTH) + 1 < 10)
            filename = filename + "0" + (Calendar.getInstance().get(Calendar.MONTH) + 1);
        else filename = filename + (Calendar.getInstance().get(Calendar.MONTH) + 1);
        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 10)
            filename = filename + "0" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        else filename = filename + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 10)
            filename = filename + "0" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        else filename = filename + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (Calendar.getInstance().get(Calendar.MINUTE) < 10)
            filename = filename + "0" + Calendar.getInstance().get(Calendar.MINUTE);
        else filename = filename + Calendar.getInstance().get(Calendar.MINUTE);
        if (Calendar.getInstance().get(Calendar.SECOND) < 10)
            filename = filename + "0" + Calendar.getInstance().get(Calendar.SECOND);
        else filename = filename + Calendar.getInstance().get(Calendar.SECOND);
        filename = filename + ".jpg";
        return filename;
    }

    /**
     * uploadeaza poza pe server
     */
    private class UploadPOST extends AsyncTask<File, Void, String> {

        @Override
        protected String doInBackground(File... parameters) {
            // Stays null unless the server answers with success; onPostExecute reports null as an
            // error.
            String _result = null;
            File file = parameters[0];

            try {
                Log.d("resampling");
                int width_tmp, height_tmp;
                int scale = 1;
                int max_size = 2048;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass reads only the dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                width_tmp = options.outWidth;
                height_tmp = options.outHeight;
                // Halves both sides until each is below max_size, doubling the sample size each
                // time. For example, 4000x3000 becomes 2000x1500 with scale 2, and a side of
                // exactly 2048 still halves once.
                while (width_tmp >= max_size || height_tmp >= max_size) {
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                options = new BitmapFactory.Options();
                options.inSampleSize = scale;

                // This can return null if the file cannot be decoded. Then no rotation or rewrite
                // happens and the unchanged file is uploaded.
                Bitmap resizedPhoto = BitmapFactory.decodeFile(file.getAbsolutePath(), options); // read again the bytes (down-sampled)
                Log.d("get original Exif");
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                // Only the 90, 180 and 270 degree orientations are handled. Any other value,
                // including flipped ones, leaves the bitmap as decoded.
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                if (resizedPhoto != null) {
                    if (rotation == ExifInterface.ORIENTATION_ROTATE_90) { //portrait
                        matrix.postRotate(90);
                        resizedPhoto = Bitmap.createBitmap(resizedPhoto, 0, 0,
                                resizedPhoto.getWidth(), resizedPhoto.getHeight(), matrix, true);
                    } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate(180);
                        resizedPhoto = Bitmap.createBitmap(resizedPhoto, 0, 0,
                                resizedPhoto.getWidth(), resizedPhoto.getHeight(), matrix, true);
                    } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.postRotate(270);
                        resizedPhoto = Bitmap.createBitmap(resizedPhoto, 0, 0,
                                resizedPhoto.getWidth(), resizedPhoto.getHeight(), matrix, true);
                    }
                    if (from_camera) {
                        // Writes back over the camera's own file at JPEG quality 100, so the
                        // uploaded file carries the rotation in its pixels.
                        FileOutputStream out = new FileOutputStream(file);
                        resizedPhoto.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } else {
                        // A new File object replaces file, which lets the identity check after the
                        // upload recognise the copy.
                        file = new File(Environment.getExternalStorageDirectory(), generateTempName());
                        file.createNewFile();
                        FileOutputStream out = new FileOutputStream(file);
                        resizedPhoto.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    }
                }

            } catch (final IOException e) { // we failed to manipulate the input file
                Log.d("something went wrong manipulating files, fallback");
                Log.printStackTrace(e);
            }
            try {
                Log.d("upload from: " + file.getAbsolutePath());
                long upload_start_millis = System.currentTimeMillis();

                MultipartBuilder mb = new MultipartBuilder();
                mb.type(MultipartBuilder.FORM);
                // Sent as image/jpeg whatever the file actually contains.
                mb.addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
                mb.addFormDataPart("uid", udid);

                Request.Builder builder = new Request.Builder();
                builder.url("https://app.dispatch.example/api/driver-upload.php");
                builder.post(mb.build());

                Request request = builder.build();

                Response resp = client.newCall(request).execute();
                if (resp.isSuccessful()) {
                    Log.d(appendToLog() + "execution time:"
                            + (System.currentTimeMillis() - upload_start_millis));
                    // Deletes only files this task owns: the camera photo, or the copy named by
                    // generateTempName. A gallery original, where file is still the same object as
                    // parameters[0], is kept.
                    if (from_camera || file != parameters[0]) { // remove the photo made from camera or the resized copy
                        file.delete(); // delete the uploaded file
                    }
                    _result = resp.body().string();
                } else {
                    Log.d(appendToLog() + "response error execution time:"
                            + (System.currentTimeMillis() - upload_start_millis));
                    Log.d(appendToLog() + "response error:" + resp.code());
                    Log.d(appendToLog() + "response error:" + resp.body().string());
                    if (from_camera || file != parameters[0]) {
                        file.delete();
                    }
                }
            } catch (IOException e) {
                Log.printStackTrace(e);
            }
            return _result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Null covers a failed request, a non-success status and any IO error alike.
            if (s == null) {
                listener.onError("error_upload");
            } else {
                listener.onPostExecute(s);
            }
        }
    }

}
