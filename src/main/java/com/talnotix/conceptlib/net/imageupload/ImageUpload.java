package com.talnotix.conceptlib.net.imageupload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.talnotix.conceptlib.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a photo from the gallery or takes one with the camera, and turns the result into a file path.
 */
public class ImageUpload {
    /**
     * getUriForFile throws IllegalArgumentException unless a FileProvider with exactly this
     * authority is declared.
     */
    private static final String AUTHORITY = "com.raldanex.driver.conceptlib.provider";
    private static final String PREFS = "ImageUpload";
    private static final String CAMERA_PATH = "cameraPath";

    public static void showGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The camera writes into a new file; its path is kept in the preferences, since the activity
     * (and the process) may be recreated before the result comes back.
     */
    public static void showCamera(Activity activity, int requestCode) {
        File file = new File(Environment.getExternalStorageDirectory(), "IMG_" + System.currentTimeMillis() + ".jpg");
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CAMERA_PATH, file.getAbsolutePath()).apply();
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(activity, AUTHORITY, file) : Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These flags let the camera app write the photo through the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * @return the path of the photo taken or picked, or null if there is none
     */
    public static String onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, boolean fromCamera) {
        if (fromCamera) {
            // Returns the path stored by the last showCamera, whatever resultCode is. It is null
            // only if none was ever stored.
            return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CAMERA_PATH, null);
        }
        if (data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        // A file uri already names a path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // For gallery items the DATA column holds the file path. A provider without it yields null
        // or throws IllegalArgumentException, and both cases fall through to the copy below.
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (IllegalArgumentException e) {
                Log.printStackTrace(e);
            } finally {
                cursor.close();
            }
        }
        // no file behind the uri (e.g. a cloud document): copy its content into a file
        File copy = new File(activity.getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        // The current time in the name gives each copy its own file in the cache directory.
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return copy.getAbsolutePath();
        } catch (IOException e) {
            Log.printStackTrace(e);
            return null;
        }
    }
}
