// Stand-in for SmartLocation's LocationAccuracy: the accuracy asked of location updates.
package io.nlopez.smartlocation.location.config;

public enum LocationAccuracy {
    /**
     * Only HIGH here; the library also has MEDIUM, LOW and LOWEST.
     */
    HIGH
}
