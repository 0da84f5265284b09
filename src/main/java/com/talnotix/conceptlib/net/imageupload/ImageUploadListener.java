package com.talnotix.conceptlib.net.imageupload;

/**
 * Events of an image upload.
 */
public interface ImageUploadListener {
    void onPreExecute();

    /**
     * @param data the server's response body
     */
    void onPostExecute(String data);

    void onInvalidRequest();

    /**
     * The status arrives as text, not as an int.
     */
    void onError(String statusCode);
}
