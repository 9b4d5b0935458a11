/*
 * Holds the options that GpsMeshGeofenceCache reads: how many areas to keep and how long each one
 * stays valid.
 */
package com.zalrotix.api.util.geofencing.mesh;

/**
 * How GPS mesh areas are cached.
 */
public final class GpsMeshRequest {

    private GpsMeshRequest() {
    }

    public static final class Options {
        /**
         * By default at most five areas are kept.
         */
        private int maxCacheCount = 5;
        /**
         * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
         */
        private long cacheExpirationDuration = 3 * 24 * 60 * 60 * 1000L;

        public Options setMaxCacheCount(final int maxCacheCount) {
            this.maxCacheCount = maxCacheCount;
            return this;
        }

        public Options setCacheExpirationDuration(final long duration) {
            this.cacheExpirationDuration = duration;
            return this;
        }

        public int getMaxCacheCount() {
            return maxCacheCount;
        }

        public long getCacheExpirationDuration() {
            return cacheExpirationDuration;
        }
    }
}
