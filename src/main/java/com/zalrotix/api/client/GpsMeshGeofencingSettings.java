/*
 * Holds the four values of a mesh geofencing run, fixed once built; the Builder collects them,
 * checks each one as it is set, and build refuses to make settings without a job id.
 */
package com.zalrotix.api.client;

/**
 * GPSメッシュ・ジオフェンシングの設定です.
 */
public final class GpsMeshGeofencingSettings {

    private final int jobId;
    private final long locationRequestInterval;
    private final long cacheExpirationDuration;
    private final int maxCacheCount;

    private GpsMeshGeofencingSettings(final Builder builder) {
        jobId = builder.jobId;
        locationRequestInterval = builder.locationRequestInterval;
        cacheExpirationDuration = builder.cacheExpirationDuration;
        maxCacheCount = builder.maxCacheCount;
    }

    public int getJobId() {
        return jobId;
    }

    public long getLocationRequestInterval() {
        return locationRequestInterval;
    }

    public long getCacheExpirationDuration() {
        return cacheExpirationDuration;
    }

    public int getMaxCacheCount() {
        return maxCacheCount;
    }

    public static final class Builder {
        /**
         * Boxed so that an unset job id stays null and build can tell it apart from any int,
         * including 0.
         */
        private Integer jobId;
        /**
         * Defaults to the scan manager's middle-accuracy location interval, in milliseconds.
         */
        private long locationRequestInterval = ScanManagerSettings.LOCATION_REQUEST_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS;
        /**
         * Defaults to three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
         */
        private long cacheExpirationDuration = 3 * 24 * 60 * 60 * 1000L;
        private int maxCacheCount = 5;

        public Builder setJobId(final int jobId) {
            this.jobId = jobId;
            return this;
        }

        public Builder setLocationRequestInterval(final long interval) {
            // Zero and negative values are rejected, so any interval set through this method is
            // positive.
            if (interval <= 0) {
                throw new IllegalArgumentException("interval must be greater than 0.");
            }
            locationRequestInterval = interval;
            return this;
        }

        public Builder setCacheExpirationDuration(final long duration) {
            if (duration <= 0) {
                throw new IllegalArgumentException("duration must be greater than 0.");
            }
            cacheExpirationDuration = duration;
            return this;
        }

        public Builder setMaxCacheCount(final int count) {
            if (count <= 0) {
                throw new IllegalArgumentException("count must be greater than 0.");
            }
            maxCacheCount = count;
            return this;
        }

        public GpsMeshGeofencingSettings build() {
            // Only the job id has no default; the other three fields keep their defaults when
            // never set.
            if (jobId == null) {
                throw new IllegalArgumentException("JobId must be set.");
            }
            return new GpsMeshGeofencingSettings(this);
        }
    }
}
