/*
 * Fills five string fields from a JSON object at construction. The fields start as empty strings,
 * so a parse that fails leaves blanks instead of nulls.
 */
package com.raldanex.driver.pojos;

import com.talnotix.conceptlib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverOrder {
    public String dateCreated = "";
    public String name = "";
    public String address = "";
    public String observations = "";
    public String state = "";



    public DriverOrder(JSONObject jsonObject) {
        parseJSON(jsonObject);
    }

    private void parseJSON(JSONObject json) {
        // Each key is required and read in this order, and a missing one throws and stops the
        // rest. For example, with no "address" key only dateCreated and name are filled.
        try {
            dateCreated = json.getString("dateCreated");
            name = json.getString("name");
            address = json.getString("address");
            observations = json.getString("observations");
            state = json.getString("state");
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }

    }

    @Override
    public String toString() {
        return "DriverOrder{" +
                "dateCreated='" + dateCreated + '\'' +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", observations='" + observations + '\'' +
                ", state='" + state + '\'' +
                '}';
    }
}
