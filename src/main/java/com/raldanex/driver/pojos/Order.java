/*
 * Models one ride request. A constructor first seeds the timing fields from the city that
 * ServerData reports as current. The JSON constructor then fills fields from a new-order object,
 * while parseRecoverJSON refills an existing instance from a recovered-order object and works out
 * a remaining estimate from its creation time. Both parsers log a JSONException instead of
 * throwing, so fields they do not reach keep their current values. The nested opt and dest blocks
 * fail independently of the main fields.
 */
package com.raldanex.driver.pojos;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.server.ServerData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ignoreTime and waitTime keep their defaults of 10 * 1000 and 45 only when ServerData has no
 * current city at construction.
 */
public class Order {
    // status 1 = waiting for client
    public int status = 0;
    // id_order = id from server
    public int id_order = 0;
    // id of client
    private int id_client = 0;
    // name of client
    public String name = "";
    // order location in map
    public double lat = 0;
    public double lng = 0;
    // address pickup
    public String address = "";
    public String nr = "";
    public String building = "";
    // payment method id
    private String payment_method_id = "";
    // observations about order
    public String observations = "";
    // tips
    private String tips = "";
    // order type
    private int order_type = -1;
    // destination type
    public int dest_type = -1;
    // destination address
    private String dest_address = "";
    // destination lat
    private double dest_lat = 0;
    // destination lng
    private double dest_lng = 0;
    // unit
    public String unit = "";
    // options (ac, smoke, animal)
    public boolean opt_ac = false;
    public boolean opt_smoking = false;
    public boolean opt_animal = false;

    // distance to be payed
    public int payInitialDistance = 0;

    // order date
    public Date date = new Date();
    // time to ignore
    public int ignoreTime = 10 * 1000;
    // time to wait for client
    public int waitTime = 45;
    // distance to made
    public double distance = 0;
    // estimation time
    public int estimate = -1;
    public int estimate4 = -1;
    public String os;
    public long timestamp;

    /**
     * Runs initWaitTime, so city timings apply even when parseRecoverJSON fills the fields later.
     */
    public Order() {
        initWaitTime();
    }

    public Order(JSONObject jsonObject) {
        // Timing comes from the city that is current at construction; later city changes do not
        // reach this Order.
        initWaitTime();
        parseJSON(jsonObject);
    }

    // set wait and ignore time
    private void initWaitTime() {
        // With no current city, the field defaults stay. Otherwise, for example, wait_time 20,
        // ignore_time 10 and extra_time 5 give waitTime 43 and ignoreTime (10 + 5) * 1000 = 15000.
        if (ServerData.getInstance().getCurrentCity() != null) {
            waitTime = ServerData.getInstance().getCurrentCity().wait_time * 2 + 3;
            ignoreTime = ServerData.getInstance().getCurrentCity().ignore_time * 1000 + ServerData.getInstance().getCurrentCity().extra_time * 1000;
        }
    }

    // parse json data
    private void parseJSON(JSONObject jsonObject) {
        try {

            // Required keys use get*, and a missing one jumps to the outer catch, skipping every
            // later line. Optional text keys use optString with "" defaults.
            id_order = jsonObject.getInt("id_order");
            id_client = jsonObject.getInt("id_client");
            name = jsonObject.optString("name", "");
            lat = jsonObject.getDouble("lat");
            lng = jsonObject.getDouble("lng");
            address = jsonObject.optString("address", "");
            nr = jsonObject.optString("nr", "");
            building = jsonObject.optString("building", "");
            payment_method_id = jsonObject.optString("payment_method_id", "");
            observations = jsonObject.optString("observations", "");
            tips = jsonObject.optString("tips", "");
            // If order_type is missing it stays -1, and unit, payInitialDistance, os, the options
            // and the destination all keep their defaults.
            order_type = jsonObject.getInt("order_type");
            // optString without a fallback still returns "" for a missing key.
            unit = jsonObject.optString("unit");
            // optInt gives 0 when the key is missing or not numeric.
            payInitialDistance = jsonObject.optInt("payInitialDistance");
            // A non-empty "units" overrides "unit". For example, unit "a" with units "b" leaves
            // unit as "b", while an empty units keeps "a".
            String units = jsonObject.optString("units", "");
            if (units.length() > 0) {
                unit = units;
            }

            os = jsonObject.optString("os", "");

            // Failures are caught here so that missing options do not stop the destination parse.
            // Each flag is true only for the integer 1, and the reads run in order, so a missing
            // "smoking" leaves ac set and smoking and animal false.
            try {
                opt_ac = jsonObject.getJSONObject("opt").getInt("ac") == 1;
                opt_smoking = jsonObject.getJSONObject("opt").getInt("smoking") == 1;
                opt_animal = jsonObject.getJSONObject("opt").getInt("animal") == 1;
            } catch (JSONException e) {
                Log.printStackTrace(e);
            }

            try {
                // dest_type stays -1 when "dest" is absent, but becomes 0 when "dest" exists
                // without a "type" key.
                dest_type = jsonObject.getJSONObject("dest").optInt("type", 0);
                dest_address = jsonObject.getJSONObject("dest").optString("address", "");
                dest_lat = jsonObject.getJSONObject("dest").optDouble("lat", 0);
                dest_lng = jsonObject.getJSONObject("dest").optDouble("lng", 0);
            } catch (JSONException e) {
                Log.printStackTrace(e);
            }

        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }

    // parse json data of a recovered order
    public void parseRecoverJSON(JSONObject jsonObject) {
        // Refills this instance from a recovered-order object. Unlike parseJSON, the id comes from
        // "id", and address, nr, payment_method_id, observations and tips are required.
        try {

            id_order = jsonObject.getInt("id");
            id_client = jsonObject.getInt("id_client");
            name = jsonObject.optString("name", "");
            lat = jsonObject.getDouble("lat");
            lng = jsonObject.getDouble("lng");
            address = jsonObject.getString("address");
            nr = jsonObject.getString("nr");
            building = jsonObject.optString("building", "");
            unit = jsonObject.optString("unit", "");
            // Uses the same override rule as parseJSON: a non-empty units replaces unit.
            String units = jsonObject.optString("units", "");
            if (units.length() > 0) {
                unit = units;
            }

            payment_method_id = jsonObject.getString("payment_method_id");
            payInitialDistance = jsonObject.optInt("payInitialDistance");

            observations = jsonObject.getString("observations");
            tips = jsonObject.getString("tips");
            order_type = jsonObject.getInt("order_type");
            // The date must match the pattern below. A mismatch throws ParseException, which skips
            // the estimate, destination and options.
            String orderDate = jsonObject.getString("date");
            os = jsonObject.optString("os", "");

            // The trailing Z is a quoted literal, so the time zone comes only from setTimeZone,
            // which reads the text as GMT.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = dateFormat.parse(orderDate);

            // Elapsed whole seconds since the order date; the long is divided by 1000 before the
            // int cast.
            int secondsPassed = (int) ((System.currentTimeMillis() - d.getTime()) / 1000);
            Log.d("secconds_passed: " + secondsPassed);
            // Remaining seconds are eta minutes times 60, minus the elapsed seconds, plus 10. For
            // example, eta 5 with 120 s elapsed gives 190, and eta 2 with 200 s elapsed gives -70.
            // A missing eta leaves estimate at -1 and skips dest and opt.
            estimate = jsonObject.getInt("eta") * 60 - secondsPassed + 10;
            Log.d("Estimate: " + estimate);

            // This block reads the destination before the options, the reverse of parseJSON, but
            // the two blocks fail independently.
            try {
                dest_type = jsonObject.getJSONObject("dest").optInt("type", 0);
                dest_address = jsonObject.getJSONObject("dest").optString("address", "");
                dest_lat = jsonObject.getJSONObject("dest").optDouble("lat", 0);
                dest_lng = jsonObject.getJSONObject("dest").optDouble("lng", 0);
            } catch (JSONException e) {
                Log.printStackTrace(e);
            }

            try {
                opt_ac = jsonObject.getJSONObject("opt").getInt("ac") == 1;
                opt_smoking = jsonObject.getJSONObject("opt").getInt("smoking") == 1;
                opt_animal = jsonObject.getJSONObject("opt").getInt("animal") == 1;
            } catch (JSONException e) {
                Log.printStackTrace(e);
            }

        } catch (JSONException | ParseException e) {
            // Either failure is only logged, so estimate and any fields not yet reached keep their
            // prior values. The date field keeps its construction time in every case, because the
            // parsed date feeds only the estimate.
            Log.printStackTrace(e);
        }
    }


    @Override
    public String toString() {
        // Lists the timing and estimate fields, but not payInitialDistance, date or timestamp.
        return "Order{" +
                "status=" + status +
                ", id_order=" + id_order +
                ", id_client=" + id_client +
                ", name='" + name + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", address='" + address + '\'' +
                ", nr='" + nr + '\'' +
                ", building='" + building + '\'' +
                ", payment_method_id='" + payment_method_id + '\'' +
                ", observations='" + observations + '\'' +
                ", tips='" + tips + '\'' +
                ", order_type=" + order_type +
                ", dest_type=" + dest_type +
                ", dest_address='" + dest_address + '\'' +
                ", dest_lat=" + dest_lat +
                ", dest_lng=" + dest_lng +
                ", unit='" + unit + '\'' +
                ", opt_ac=" + opt_ac +
                ", opt_smoking=" + opt_smoking +
                ", opt_animal=" + opt_animal +
                ", os='" + os + '\'' +
                ", ignoreTime=" + ignoreTime +
                ", waitTime=" + waitTime +
                ", distance=" + distance +
                ", estimate=" + estimate +
                ", estimate4=" + estimate4 +
                '}';
    }

    /**
     * True only when status equals 1; status starts at 0, and neither parser sets it.
     */
    public boolean isWaitingForClient() {
        return status == 1;
    }
}
