/*
 * Holds per-city settings as public fields with defaults. Order reads wait_time, ignore_time and
 * extra_time from the current city to derive its own timings.
 */
package com.raldanex.driver.pojos;

import java.util.Arrays;

public class City {
    public String name = "Unknown";
    public int payment_methods = 1;
    public int taxi_type = 2;
    /**
     * The array reference is final, but its four elements can still be changed.
     */
    public final int[] time = new int[]{3, 5, 8, 10};
    public int tips = 1;
    public int sms = 1;
    public String tel;
    /**
     * Order sets waitTime to wait_time * 2 + 3, so a value of 20 gives 43.
     */
    public int wait_time;
    public int ignore_time;
    public int extra_time;
    public int pickup_radius = 300;
    public boolean balanta = false;
    public String[] mapSource;
    public String routeTask = "";

    @Override
    public String toString() {
        return "City{" +
                "name='" + name + '\'' +
                ", payment_methods=" + payment_methods +
                ", taxi_type=" + taxi_type +
                ", time=" + Arrays.toString(time) +
                ", tips=" + tips +
                ", sms=" + sms +
                ", tel='" + tel + '\'' +
                ", wait_time=" + wait_time +
                ", ignore_time=" + ignore_time +
                ", extra_time=" + extra_time +
                ", pickup_radius=" + pickup_radius +
                '}';
    }
}
