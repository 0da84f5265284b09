/*
 * Opens the rules screen from the drawer and checks that its web view loads the server's rules
 * page and is shown, and that the back arrow finishes the screen.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import org.junit.Test;

public class DriverRulesTest extends Drawer {
    @Test
    public void rulesLoadTheRulesPageAndBackCloses() throws Exception {
        Activity rules = open(host, host.startDriverScreen(), R.id.rules);
        WebView web = rules.findViewById(R.id.rules_webview);
        // The test reads the last URL given to the web view, not rendered content.
        assertEquals("https://app.fleet-service.example/api/rules-get.php", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.isShown());
        rules.findViewById(R.id.topBack).performClick();
        assertTrue(rules.isFinishing());
    }
}
