package com.zalrotix.api.util.geofencing.genre;

import java.util.concurrent.TimeUnit;

/**
 * Holds settings args for Geofencing session which utilizes {@link WifiDetector}.
 */
public final class WifiGenreBulkFetchGeofencingSettings {

    /**
     * High accuracy {@value #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS} milliseconds.
     */
    public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 10000;
    /**
     * Middle accuracy {@value #SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS} milliseconds.
     */
    public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60000;
    /**
     * Low accuracy {@value #SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS} milliseconds.
     */
    public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 300000;

    /**
     * Floor for every scan interval. All three presets (10 s, 60 s, 300 s) are above it.
     */
    private static final long MIN_SCAN_INTERVAL_IN_MILLIS = 2000;

    private final long scanIntervalInMillis;

    private WifiGenreBulkFetchGeofencingSettings(Builder builder) {
        scanIntervalInMillis = builder.scanIntervalInMillis;
    }

    long getScanIntervalInMillis() {
        return scanIntervalInMillis;
    }

    /**
     * Builder for {@link WifiGenreBulkFetchGeofencingSettings}.
     *
     * Settings need to be set are Wi-Fi scan interval.
     */
    public final static class Builder {
        /**
         * Starts at 0, below the 2000 ms floor, so build() fails unless an interval was set.
         */
        private long scanIntervalInMillis;

        /**
         * Sets Wi-Fi scan interval in milliseconds. The parameter needs to be set to be 2000 ms or above.
         *
         * @param interval scan interval in milliseconds.
         */
        public Builder setScanInterval(long interval) {
            if (interval < MIN_SCAN_INTERVAL_IN_MILLIS) {
                throw new IllegalArgumentException("interval must be greater than or equal to 2000ms.");
            }
            this.scanIntervalInMillis = interval;
            return this;
        }

        /**
         * Sets Wi-Fi scan interval. The parameter needs to be set to be 2000 ms or above.
         *
         * @param interval scan interval.
         * @param unit unit of interval.
         */
        public Builder setScanInterval(long interval, TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }
            // Converted before the floor check. For example, 2 SECONDS becomes 2000 and passes,
            // while 1 SECONDS becomes 1000 and throws. toMillis saturates at Long.MAX_VALUE
            // instead of overflowing.
            setScanInterval(unit.toMillis(interval));
            return this;
        }

        /**
         * Create {@link WifiGenreBulkFetchGeofencingSettings} instance.
         * Failed to set Wi-Fi scan interval, IllegalArgumentException will be thrown at this point.
         */
        public WifiGenreBulkFetchGeofencingSettings build() {
            // Catches a builder whose interval was never set; the setters already reject values
            // below the floor.
            if (scanIntervalInMillis < MIN_SCAN_INTERVAL_IN_MILLIS) {
                throw new IllegalArgumentException("scan interval must be set.");
            }
            return new WifiGenreBulkFetchGeofencingSettings(this);
        }
    }
}
