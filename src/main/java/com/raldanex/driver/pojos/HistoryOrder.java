/*
 * Fills a past order's fields from JSON once, at construction. Strings default to "" and the two
 * ids to -1, so any field the parse does not reach keeps its default.
 */
package com.raldanex.driver.pojos;

import com.talnotix.conceptlib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryOrder {
    public String name = "";
    public String surname = "";
    public String address = "";
    public String nr = "";
    public String dateCreated = "";
    public String observations = "";
    public String subv = "";
    public String state = "";
    public int payment_method_id = -1;
    public int clientId = -1;
    /**
     * parseJSON never assigns this, so it stays "" after construction.
     */
    public String photo = "";


    public HistoryOrder(JSONObject jsonObject) {
        parseJSON(jsonObject);
    }

    private void parseJSON(JSONObject jsonObject) {
        // Keys are read in order with required getters, so the first missing one skips every later
        // line. For example, with no "state" key, state stays "", payment_method_id stays -1 and
        // clientId stays -1.
        try {
            name = jsonObject.getString("name");
            surname = jsonObject.getString("surname");
            address = jsonObject.getString("address");
            nr = jsonObject.getString("nr");
            dateCreated = jsonObject.getString("dateCreated");
            observations = jsonObject.getString("observations");
            // optString returns "" for a missing key without throwing, so subv alone cannot stop
            // the parse.
            subv = jsonObject.optString("subv");
            state = jsonObject.getString("state");
            payment_method_id = jsonObject.getInt("payment_method_id");
            // The client id is read from the "fkClient" key.
            clientId = jsonObject.getInt("fkClient");

        } catch (JSONException e) {
            Log.printStackTrace(e);
        }

    }

    @Override
    public String toString() {
        return "HistoryOrder{" +
                "name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                ", address='" + address + '\'' +
                ", nr='" + nr + '\'' +
                ", dateCreated='" + dateCreated + '\'' +
                ", observations='" + observations + '\'' +
                ", subv='" + subv + '\'' +
                ", state='" + state + '\'' +
                ", payment_method_id=" + payment_method_id +
                ", clientId=" + clientId +
                ", photo='" + photo + '\'' +
                '}';
    }

}
