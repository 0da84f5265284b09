/*
 * Plain holder for an id, radius, name and Location; position starts at -1 and location stays null
 * until a caller sets them.
 */
package com.raldanex.driver.pojos;

import android.location.Location;

public class FastList {
    public int id;
    public int radius;
    public String name;
    public Location location;
    public int position = -1;
    public FastList(){}

    @Override
    public String toString() {
        return "FastList{" +
                "id=" + id +
                ", radius=" + radius +
                ", name='" + name + '\'' +
                ", location=" + location +
                ", position=" + position +
                '}';
    }
}
