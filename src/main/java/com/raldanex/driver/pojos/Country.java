/*
 * Groups country-level fields with a list of City objects, and offers only a debug string.
 */
package com.raldanex.driver.pojos;

import java.util.ArrayList;

public class Country {
    public String name;
    public String shortname;
    public String phone_code;
    public String currency;
    public String call_center;
    public String units;
    /**
     * Null until assigned, in which case toString prints "null" for it.
     */
    public ArrayList<City> cities;

    @Override
    public String toString() {
        // The cities entry comes from ArrayList's toString, which calls each City's toString.
        return "Country{" +
                "name='" + name + '\'' +
                ", shortname='" + shortname + '\'' +
                ", phone_code='" + phone_code + '\'' +
                ", currency='" + currency + '\'' +
                ", call_center='" + call_center + '\'' +
                ", units='" + units + '\'' +
                ", cities=" + cities +
                '}';
    }
}
