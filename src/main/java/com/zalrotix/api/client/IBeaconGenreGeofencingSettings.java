/*
 * Holds the beacon scan interval for genre geofencing; the builder starts at the middle-accuracy
 * interval and accepts only values no shorter than the high-accuracy one.
 */
package com.zalrotix.api.client;

/**
 * iBeaconジャンル・ジオフェンシングの設定です.
 */
public final class IBeaconGenreGeofencingSettings {

    private final long scanInterval;

    private IBeaconGenreGeofencingSettings(final Builder builder) {
        scanInterval = builder.scanInterval;
    }

    public long getScanInterval() {
        return scanInterval;
    }

    public static final class Builder {
        private long scanInterval = ScanManagerSettings.BEACON_SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS;

        public Builder setScanInterval(final long intervalInMillis) {
            // The lower bound is the high-accuracy constant itself, so a value equal to it passes
            // and only shorter ones throw.
            if (intervalInMillis < ScanManagerSettings.BEACON_SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS) {
                throw new IllegalArgumentException("intervalInMillis must be 10000 or more");
            }
            scanInterval = intervalInMillis;
            return this;
        }

        public IBeaconGenreGeofencingSettings build() {
            return new IBeaconGenreGeofencingSettings(this);
        }
    }
}
