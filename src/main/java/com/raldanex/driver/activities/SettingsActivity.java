/*
 * Shows the driver's overlay and display preferences, reading each one from SessionManager when
 * created and writing each change straight back, with no separate save step. Checkboxes map to
 * booleans, and each radio group maps to the position of its checked button. Every widget is set
 * from storage before its listener is attached, so restoring the screen never triggers a write.
 * The overlay checkbox also shows or hides the overlay-only groups and the two tag labels. The
 * advanced mode group stays visible either way.
 */
package com.raldanex.driver.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raldanex.driver.R;
import com.raldanex.driver.utils.SessionManager;

public class SettingsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Closing is the only action needed here, because every control below persists its value
        // as soon as it changes.
        View backButton = findViewById(R.id.topBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final RadioGroup maxItemsGroup = (RadioGroup) findViewById(R.id.radioGroup);
        final CheckBox overlay_enabled = (CheckBox) findViewById(R.id.overlay_enabled);
        final CheckBox hide_client_name = (CheckBox) findViewById(R.id.hide_client_name);
        final CheckBox hide_distance = (CheckBox) findViewById(R.id.hide_distance);
        final CheckBox hide_observations = (CheckBox) findViewById(R.id.hide_observations);

        final RadioGroup overlayLocationGroup = (RadioGroup) findViewById(R.id.radioGroup2);
        final RadioGroup overlayLocationHGroup = (RadioGroup) findViewById(R.id.radioGroup3);
        final RadioGroup advancedModeGroup = (RadioGroup) findViewById(R.id.radioGroup4);

        final TextView tag1 = (TextView) findViewById(R.id.tag1);
        final TextView tag2 = (TextView) findViewById(R.id.tag2);

        // These setChecked calls run before the listeners below are attached, so loading the
        // stored values does not write them back.
        overlay_enabled.setChecked(SessionManager.isOverlayEnabled(this));
        hide_client_name.setChecked(SessionManager.getHideClientName(this));
        hide_distance.setChecked(SessionManager.getHideDistance(this));
        hide_observations.setChecked(SessionManager.getHideObservations(this));
        hide_client_name.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SessionManager.setHideClientName(SettingsActivity.this, isChecked);
            }
        });
        hide_distance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SessionManager.setHideDistance(SettingsActivity.this, isChecked);
            }
        });
        hide_observations.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SessionManager.setHideObservations(SettingsActivity.this, isChecked);
            }
        });

        // The max item count is stored 1-based, the radio buttons are 0-based
        RadioButton rb = (RadioButton) maxItemsGroup.getChildAt(SessionManager.getMaxOverlayItems(this) - 1);
        // getChildAt returns null for an index outside the group, so the stored count must lie
        // between 1 and the number of buttons; for example, a stored 3 checks the third button.
        rb.setChecked(true);

        // Both location values are stored as the 0-based button index itself, so no offset is
        // applied here or in their listeners.
        RadioButton overlayLocationRb = (RadioButton) overlayLocationGroup.getChildAt(SessionManager.getOverlayLocation(this));
        overlayLocationRb.setChecked(true);
        RadioButton overlayLocationHRb = (RadioButton) overlayLocationHGroup.getChildAt(SessionManager.getOverlayLocationH(this));
        overlayLocationHRb.setChecked(true);

        RadioButton advancedModeRb = (RadioButton) advancedModeGroup.getChildAt(SessionManager.getAdvancedMode(this));
        advancedModeRb.setChecked(true);

        // The overlay listener is not attached yet, so the starting visibility of the overlay-only
        // views is set here from the stored flag.
        if (overlay_enabled.isChecked()) {
            maxItemsGroup.setVisibility(View.VISIBLE);
            overlayLocationGroup.setVisibility(View.VISIBLE);
            overlayLocationHGroup.setVisibility(View.VISIBLE);
            tag1.setVisibility(View.VISIBLE);
            tag2.setVisibility(View.VISIBLE);
        } else {
            maxItemsGroup.setVisibility(View.GONE);
            overlayLocationGroup.setVisibility(View.GONE);
            overlayLocationHGroup.setVisibility(View.GONE);
            tag1.setVisibility(View.GONE);
            tag2.setVisibility(View.GONE);
        }

        overlay_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists the flag first, then applies the same show-or-hide rule as the block
                // above to the same five views.
                SessionManager.setOverlayEnabled(SettingsActivity.this, isChecked);

                maxItemsGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                overlayLocationGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                overlayLocationHGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                tag1.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                tag2.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        maxItemsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Takes the value from the checked button's position among the group's children
                // rather than from checkedId, so the button order in the layout defines the stored
                // values; picking the second button stores 1 + 1 = 2.
                int maxItems = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
                SessionManager.setMaxOverlayItems(SettingsActivity.this, maxItems + 1);
            }
        });

        overlayLocationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int location = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
                SessionManager.setOverlayLocation(SettingsActivity.this, location);
            }
        });
        overlayLocationHGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int location = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
                SessionManager.setOverlayLocationH(SettingsActivity.this, location);
            }
        });

        // Unlike the overlay groups, this group is never hidden, and its index is stored without
        // an offset.
        advancedModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int mode = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
                SessionManager.setAdvancedMode(SettingsActivity.this, mode);
            }
        });
    }
}
