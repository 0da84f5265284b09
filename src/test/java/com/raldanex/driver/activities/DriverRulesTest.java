package com.raldanex.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest {
    private AppHost host;

    @After
    public void tearDown() throws Exception {
        host.shutdown();
    }

    @Test
    public void rulesLoadTheRulesPageAndBackCloses() throws Exception {
        host = new AppHost().allowAll();
        Activity rules = Drawer.open(host, host.startDriverScreen(), R.id.rules);
        WebView web = rules.findViewById(R.id.rules_webview);
        assertEquals("https://app.fleet-service.example/api/rules-get.php", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.isShown());
        rules.findViewById(R.id.topBack).performClick();
        assertTrue(rules.isFinishing());
    }
}
