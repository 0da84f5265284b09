/*
 * Pairs a driver id with its indicative string; the constructor sets both, and they stay public
 * and mutable afterwards.
 */
package com.raldanex.driver.pojos;

public class Driver {
    public int id;
    public String indicative;

    public Driver(int id, String indicative) {
        this.id = id;
        this.indicative = indicative;
    }

    @Override
    public String toString() {
        return "Driver{" +
                "id=" + id +
                ", indicative='" + indicative + '\'' +
                '}';
    }
}
