package com.zalrotix.api.monitoring.wifi;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for {@link WifiDetector}.
 */
public final class WifiDetectionSettings {
    /**
     * This is also the smallest value setScanInterval accepts.
     */
    private static final long DEFAULT_SCAN_INTERVAL = 2000L; // 2 seconds.

    private final long scanInterval;
    private final List<String> filter;

    private WifiDetectionSettings(Builder builder) {
        scanInterval = builder.scanInterval;
        // setFilter stores a private copy and replaces it on each call. Settings already built
        // therefore never change when the builder is reused.
        filter = builder.filter;
    }

    /**
     * Get Wi-Fi scan interval.
     * @return Current scan interval.
     */
    long getScanInterval() {
        return scanInterval;
    }

    /**
     * Get filter that detector searches from scanned SSIDs.
     * @return SSID filter.
     */
    List<String> getFilter() {
        // A copy is returned so callers cannot alter the settings.
        return new ArrayList<>(filter);
    }

    /**
     * Builder for {@link WifiDetectionSettings}.
     *
     * <p>The following table describes default values of a builder.</p>
     * <table border>
     * <thead>
     * <tr><th>name</th><th>default</th></tr>
     * </thead>
     * <tbody>
     * <tr><td>scan interval</td><td>2000 ms</td></tr>
     * <tr><td>filter</td><td>none</td></tr>
     * </tbody>
     * </table>
     *
     * <p>This settings requires SSID filter.</p>
     */
    public static final class Builder {
        private long scanInterval;
        private List<String> filter;

        public Builder() {
            scanInterval = DEFAULT_SCAN_INTERVAL;
        }

        /**
         * Create new instance of {@link WifiDetectionSettings}.
         * @return New instance of {@link WifiDetectionSettings}.
         */
        public WifiDetectionSettings build() {
            // The filter has no default, so build fails until setFilter has been called.
            if (filter == null) {
                throw new IllegalArgumentException("SSID Filter should be set.");
            }

            return new WifiDetectionSettings(this);
        }

        /**
         * Set filter that detector searches from scanned SSIDs.
         * @param ssidFilter Targeted SSIDs. Must not be null or empty.
         * @return This builder.
         * @exception IllegalArgumentException Thrown if ssidFilter is null or empty.
         *
         * <p>List is held by value, so adding / removing an element later does not affect the settings.</p>
         */
        public Builder setFilter(List<String> ssidFilter) {
            // An empty list is rejected because scan processing keeps only results whose SSID
            // appears in the filter. With an empty filter, nothing would ever match.
            if (ssidFilter == null || ssidFilter.size() == 0) {
                throw new IllegalArgumentException("ssidFilter must not be null or empty.");
            }

            // Copy list by value.
            this.filter = new ArrayList<>(ssidFilter);

            return this;
        }

        /**
         * Set Wi-Fi scan interval.
         * @param interval Interval in milliseconds. Must be greater than or equal to 2 seconds.
         * @return This builder.
         * @exception IllegalArgumentException Thrown if interval is less than 2 seconds.
         */
        public Builder setScanInterval(long interval) {
            // 2000 ms itself is accepted. Anything shorter throws.
            if (interval < DEFAULT_SCAN_INTERVAL) {
                throw new IllegalArgumentException("interval must be greater than or equal to 2000 ms.");
            }

            this.scanInterval = interval;
            return this;
        }
    }
}
