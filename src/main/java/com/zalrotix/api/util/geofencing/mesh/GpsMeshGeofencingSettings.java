package com.zalrotix.api.util.geofencing.mesh;

import java.util.concurrent.TimeUnit;

/**
 * Setting class for the Geofencing session which uses {@link GpsMeshFetcher}.
 * Here you can set what kinds of GPS request and cache to use.<br>
 */
public final class GpsMeshGeofencingSettings {

    /**
     * Cache count can be unlimited.
     */
    public static final int CACHE_COUNT_UNLIMITED = 0;

    /**
     * High accuracy {@value #LOCATION_REQUEST_INTERVAL_HIGH_ACCURACY_IN_MILLIS} milliseconds.
     */
    public static final long LOCATION_REQUEST_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 60000;

    /**
     * Middle accuracy {@value #LOCATION_REQUEST_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS} milliseconds.
     */
    public static final long LOCATION_REQUEST_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 300000;

    /**
     * Low accuracy {@value #LOCATION_REQUEST_INTERVAL_LOW_ACCURACY_IN_MILLIS} milliseconds.
     */
    public static final long LOCATION_REQUEST_INTERVAL_LOW_ACCURACY_IN_MILLIS = 900000;

    private long locationRequestInterval;
    private long cacheExpirationDuration;
    private int maxCacheCount;

    /**
     * Values are copied out of the builder, so changing the builder later does not affect this
     * instance.
     */
    private GpsMeshGeofencingSettings(Builder builder) {
        locationRequestInterval = builder.locationRequestInterval;
        cacheExpirationDuration = builder.cacheExpirationDuration;
        maxCacheCount = builder.maxCacheCount;
    }

    long getLocationRequestInterval() {
        return locationRequestInterval;
    }

    long getCacheExpirationDuration() {
        return cacheExpirationDuration;
    }

    int getMaxCacheCount() {
        return maxCacheCount;
    }

    /**
     * Builder for {@link GpsMeshGeofencingSettings}.
     *
     * Things need to be set are location request interval and GPS Mesh cache expiration duration, count.
     */
    public final static class Builder {
        /**
         * Starts at 0, and build() rejects 0, so the interval must always be set.
         */
        private long locationRequestInterval;
        /**
         * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. This is computed in int and fits under
         * Integer.MAX_VALUE (about 2.147 × 10^9).
         */
        private long cacheExpirationDuration = 3 * 24 * 60 * 60 * 1000; // 3day;
        /**
         * 0 means no limit on the cache count.
         */
        private int maxCacheCount = CACHE_COUNT_UNLIMITED;

        /**
         * Sets GPS Mesh cache expiration duration in milliseconds. The parameter needs to be set to positive value.
         * If not set, 3 days is used.
         *
         * @param duration expiration duration in milliseconds.
         */
        public Builder setCacheExpirationDuration(long duration) {
            // Zero is rejected along with negative values; the duration must be at least 1 ms.
            if (duration <= 0) {
                throw new IllegalArgumentException(
                        "cache expiration duration must not be lower than 0.");
            }
            this.cacheExpirationDuration = duration;
            return this;
        }

        /**
         * Sets GPS Mesh cache expiration duration. The parameter needs to be set to positive value.
         * If not set, 3 days is used.
         *
         * @param duration duration.
         * @param unit unit of duration.
         */
        public Builder setCacheExpirationDuration(long duration, TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }
            // Converted before validation, for example 7 DAYS becomes 604,800,000 ms. A unit
            // converting to 0, such as 500 MICROSECONDS, throws.
            setCacheExpirationDuration(unit.toMillis(duration));
            return this;
        }

        /**
         * Sets GPS Location request interval. The parameter needs to be set to positive value.
         *
         * @param interval interval in milliseconds.
         */
        public Builder setLocationRequestInterval(long interval) {
            if (interval <= 0) {
                throw new IllegalArgumentException("interval must be greater than 0.");
            }
            this.locationRequestInterval = interval;
            return this;
        }

        /**
         * Sets GPS Location request interval. The parameter needs to be positive value.
         *
         * @param interval interval.
         * @param unit unit of interval.
         */
        public Builder setLocationRequestInterval(long interval, TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }
            // As with duration, a value that truncates to 0 ms, for example 999 MICROSECONDS, is
            // rejected.
            setLocationRequestInterval(unit.toMillis(interval));
            return this;
        }

        /**
         * Sets the max cache count for GPS Mesh cache.
         *
         * @param count cache count. Can be 0 for limitless.
         */
        public Builder setMaxCacheCount(int count) {
            // 0 is valid and means unlimited; only negative values are refused.
            if (count < 0) {
                throw new IllegalArgumentException(
                        "max cache count must be greater than or equals to 0.");
            }
            this.maxCacheCount = count;
            return this;
        }

        /**
         * Create {@link GpsMeshGeofencingSettings} instance.
         * Failed to set location request interval, IllegalArgumentException will be thrown at this point.
         */
        public GpsMeshGeofencingSettings build() {
            // Catches a builder whose interval was never set.
            if (locationRequestInterval <= 0) {
                throw new IllegalArgumentException("Location request interval must be set.");
            }
            return new GpsMeshGeofencingSettings(this);
        }
    }
}
