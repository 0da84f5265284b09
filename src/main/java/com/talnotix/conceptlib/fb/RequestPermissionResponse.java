package com.talnotix.conceptlib.fb;

/**
 * Callback for facebookRequestPermission; not called when the request fails with an error.
 */
public interface RequestPermissionResponse {
    /**
     * The method is invoked when the permission request succeeds or is cancelled
     * @param isGranted a boolean value indicating that the user has accepted the permission or not
     */
    void onComplete(boolean isGranted);
}
