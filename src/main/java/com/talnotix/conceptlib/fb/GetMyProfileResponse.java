package com.talnotix.conceptlib.fb;

import org.json.JSONObject;

/**
 * Callback for facebookGetMyProfile, called on completion or at once when logged out.
 */
public interface GetMyProfileResponse {
    /**
     * the method is invoked when query of user profile is finished
     * @param isSuccess a boolean value to identify that the query is completed successfully
     * @param myProfile a JSON object that contains the user data, will be null if {@code isSuccess} is false
     */
    void onComplete(boolean isSuccess, JSONObject myProfile);
}
