package com.raldanex.driver.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * aduce in fata ecranul soferului deja pornit si se inchide
 */
public class BringToFront extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, DriverActivity.class);
        // REORDER_TO_FRONT moves an existing DriverActivity to the top instead of creating a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
