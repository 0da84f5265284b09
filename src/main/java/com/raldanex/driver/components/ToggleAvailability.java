/*
 * Wraps a ToggleButton as an available/busy switch. Going busy clears the shared OrderAdapter
 * queue. blockBusy also locks the button, and only setAvailable makes it clickable again.
 */
package com.raldanex.driver.components;

import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.adapters.OrderAdapter;

public class ToggleAvailability {
    private final ToggleButton availability;

    public ToggleAvailability(ToggleButton availability) {
        this.availability = availability;
        setUpButtonListener();
    }

    private void setUpButtonListener() {
        // Runs on every checked change, including those made by setAvailable and setBusy.
        // setChecked with an unchanged state does not notify, so the two calls do not loop.
        availability.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("isChecked = " + isChecked);
                if (isChecked) setAvailable();
                else setBusy();
            }
        });
    }

    public boolean isAvailable() {
        return availability.isChecked();
    }

    private void setBusy() {
        if (OrderAdapter.queue != null) {
            OrderAdapter.queue.clear();
        }
        availability.setChecked(false);
    }

    /**
     * Also restores clicking, which undoes blockBusy.
     */
    public void setAvailable() {
        availability.setChecked(true);
        availability.setClickable(true);
    }

    /**
     * When the button was checked, unchecking it triggers the listener's setBusy, which clears the
     * queue a second time.
     */
    public void blockBusy() {
        if (OrderAdapter.queue != null) {
            OrderAdapter.queue.clear();
        }
        availability.setChecked(false);
        availability.setClickable(false);
    }
}
