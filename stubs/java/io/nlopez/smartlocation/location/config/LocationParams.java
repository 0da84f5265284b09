// Stand-in for SmartLocation's LocationParams: the minimum distance (m) and interval (ms) between updates. Fixes
// always come from the GPS provider, the high-accuracy one, so the accuracy asked for changes nothing.
package io.nlopez.smartlocation.location.config;

public class LocationParams {
    private final float distance;
    private final long interval;

    private LocationParams(float distance, long interval) {
        this.distance = distance;
        this.interval = interval;
    }

    public float getDistance() {
        return distance;
    }

    public long getInterval() {
        return interval;
    }

    public static class Builder {
        private float distance;
        private long interval;

        public Builder setAccuracy(LocationAccuracy accuracy) {
            return this;
        }

        public Builder setDistance(float distance) {
            this.distance = distance;
            return this;
        }

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public LocationParams build() {
            return new LocationParams(distance, interval);
        }
    }
}
