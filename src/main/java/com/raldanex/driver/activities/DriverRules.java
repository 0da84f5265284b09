/*
 * Shows the driver rules by loading a fixed server page into a WebView, with a back button that
 * closes the screen.
 */
package com.raldanex.driver.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.raldanex.driver.R;

public class DriverRules extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page_loader);

        ImageButton backButton = (ImageButton) findViewById(R.id.topBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getDriverRules();

    }

    private void getDriverRules() {
        final WebView myWebView = (WebView) findViewById(R.id.rules_webview);
        myWebView.loadUrl("https://app.fleet-service.example/api/rules-get.php");
        // Grey background behind the loaded page.
        myWebView.setBackgroundColor(Color.parseColor("#DDDDDD"));
    }
}
