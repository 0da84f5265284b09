/*
 * Tests for the settings screen opened from the driver screen. The overlay checkbox shows or hides
 * five option views. The chosen radio buttons and checkboxes are saved and shown again when the
 * screen is reopened. On return the driver screen adds or removes its order overlay window. Native
 * graphics mode gives real text measuring, so a mode label that wraps to a second line fails the
 * check.
 */
package com.raldanex.driver.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.raldanex.driver.AppHost;
import com.raldanex.driver.R;
import com.raldanex.driver.utils.SessionManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Real text measuring, so that a label cut by the layout shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest extends Drawer {
    /**
     * These are the views shown only while the overlay is enabled: three radio groups and two
     * tags.
     */
    private static final int[] OVERLAY_OPTIONS = {R.id.radioGroup, R.id.radioGroup2, R.id.radioGroup3, R.id.tag1, R.id.tag2};
    /**
     * The three "hide" checkboxes are clicked and checked as a set.
     */
    private static final int[] CHECKS = {R.id.hide_client_name, R.id.hide_distance, R.id.hide_observations};
    /** The order overlay the driver's screen put over other apps, or null. */
    static View overlay(DriverActivity driver) {
        // The overlay is looked for among the views added to the base context's WindowManager,
        // through its Robolectric shadow; the first ListView found is taken as the overlay.
        WindowManager wm = (WindowManager) driver.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v instanceof ListView) return v;
        return null;
    }

    static void assertOverlayOptionsShown(Activity settings, boolean shown) {
        for (int id : OVERLAY_OPTIONS)
            assertEquals(shown, AppHost.shown(settings, id));
    }

    /**
     * `index` is the child position in the group, so every child must be a RadioButton or the cast
     * throws ClassCastException.
     */
    static RadioButton radio(Activity settings, int group, int index) {
        return (RadioButton) ((RadioGroup) settings.findViewById(group)).getChildAt(index);
    }

    @Test
    public void everyOptionIsSavedShownAgainAndTheOverlayApplied() throws Exception {
        DriverActivity driver = host.startDriverScreen();
        assertNull(overlay(driver));
        Activity settings = open(host, driver, R.id.settings);
        assertFalse(((CheckBox) settings.findViewById(R.id.overlay_enabled)).isChecked());
        assertOverlayOptionsShown(settings, false);
        RadioGroup modes = settings.findViewById(R.id.radioGroup4);
        // Each mode label must fit on one line; a wrapped label gives a line count above 1.
        for (int i = 0; i < modes.getChildCount(); i++)
            assertEquals(1, ((RadioButton) modes.getChildAt(i)).getLineCount());
        settings.findViewById(R.id.overlay_enabled).performClick();
        assertOverlayOptionsShown(settings, true);
        // Non-default choices are picked in all four groups. Each checkbox is toggled once, and
        // since all of them read as checked on reopening, they must have started unchecked.
        radio(settings, R.id.radioGroup, 2).performClick();
        radio(settings, R.id.radioGroup2, 1).performClick();
        radio(settings, R.id.radioGroup3, 2).performClick();
        radio(settings, R.id.radioGroup4, 1).performClick();
        for (int id : CHECKS) settings.findViewById(id).performClick();
        // `topBack` closes the settings screen, and `back` then returns control to the driver
        // screen.
        settings.findViewById(R.id.topBack).performClick();
        back(driver, settings);

        View overlay = overlay(driver);
        assertNotNull(overlay);
        // The chosen options show up on the driver screen as bottom-end gravity for the overlay
        // and a limit of 3 overlay items.
        assertEquals(Gravity.BOTTOM | Gravity.END, ((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity);
        assertEquals(3, SessionManager.getMaxOverlayItems(driver));

        Activity again = open(host, driver, R.id.settings);
        assertTrue(((CheckBox) again.findViewById(R.id.overlay_enabled)).isChecked());
        assertOverlayOptionsShown(again, true);
        assertTrue(radio(again, R.id.radioGroup, 2).isChecked());
        assertTrue(radio(again, R.id.radioGroup2, 1).isChecked());
        assertTrue(radio(again, R.id.radioGroup3, 2).isChecked());
        assertTrue(radio(again, R.id.radioGroup4, 1).isChecked());
        for (int id : CHECKS) assertTrue(((CheckBox) again.findViewById(id)).isChecked());
    }

    @Test
    public void turningTheOverlayOffHidesItsOptionsAndRemovesIt() throws Exception {
        // The overlay is enabled before the driver screen starts, so it is present from the start;
        // the first position option is the default.
        SessionManager.setOverlayEnabled(host.app, true);
        DriverActivity driver = host.startDriverScreen();
        assertNotNull(overlay(driver));
        Activity settings = open(host, driver, R.id.settings);
        assertOverlayOptionsShown(settings, true);
        assertTrue(radio(settings, R.id.radioGroup, 0).isChecked());
        settings.findViewById(R.id.overlay_enabled).performClick();
        assertOverlayOptionsShown(settings, false);
        settings.findViewById(R.id.topBack).performClick();
        back(driver, settings);
        // After the overlay is switched off in settings, it is removed once the driver screen is
        // back.
        assertNull(overlay(driver));
    }
}
