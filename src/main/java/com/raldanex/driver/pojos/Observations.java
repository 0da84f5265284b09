/*
 * Holds one observation entry that links two driver ids. It is built either empty or from JSON,
 * and on a parse error it keeps whatever fields were read before the failure.
 */
package com.raldanex.driver.pojos;

import com.talnotix.conceptlib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Observations {
    public int id;
    public int fk_driver_id;
    public int reported_fk_driver_id;
    public String observations = "";
    public String date_alarm = "";
    public String indicative = "";

    /**
     * Leaves the three ids at 0 and the strings at "".
     */
    public Observations() {
    }

    public Observations(JSONObject jsonObject) {
        // Every key is required and read in this order. With "observations" missing, id and both
        // driver ids are set while the three strings stay "".
        try {
            id = jsonObject.getInt("id");
            fk_driver_id = jsonObject.getInt("fk_driver_id");
            reported_fk_driver_id = jsonObject.getInt("reported_fk_driver_id");
            observations = jsonObject.getString("observations");
            date_alarm = jsonObject.getString("date_alarm");
            indicative = jsonObject.getString("indicative");
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }

    }

    @Override
    public String toString() {
        return "Observations{" +
                "id=" + id +
                ", fk_driver_id=" + fk_driver_id +
                ", reported_fk_driver_id=" + reported_fk_driver_id +
                ", observations='" + observations + '\'' +
                ", date_alarm='" + date_alarm + '\'' +
                ", indicative='" + indicative + '\'' +
                '}';
    }
}
