/*
 * Gives ZoomButtonsController a shadow whose methods all have empty bodies or return false, so a
 * map view can build, toggle and route touches to its zoom controls under Robolectric.
 */
package com.raldanex.driver;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric leaves ZoomButtonsController's controls null, so osmdroid's MapView throws; its calls do nothing here. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons {
    /**
     * The shadow constructor runs in place of the real one, so no owner view is attached and no
     * controls are built.
     */
    @Implementation
    protected void __constructor__(View ownerView) {
    }

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }

    @Implementation
    protected boolean isVisible() {
        return false;
    }

    @Implementation
    protected void setOnZoomListener(ZoomButtonsController.OnZoomListener listener) {
    }

    /**
     * Returning false reports the touch as not consumed, so the owning view goes on to handle it
     * itself.
     */
    @Implementation
    protected boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
