/*
 * Hooks FacebookLoginActivity calls after login success and after logout.
 */
package com.talnotix.conceptlib.fb;

interface SessionCallbacks {
    void onSessionOpen();

    void onSessionClose();
}
