/*
 * Immutable holder of the beacon, Wi-Fi and location polling intervals plus the Wi-Fi info
 * retrieval method, built only through the nested Builder. The Builder starts from the
 * middle-accuracy constants and the scan-results method. Each setter validates its value at once,
 * and build() checks the whole set again before the private constructor copies it into final
 * fields. Intervals are in milliseconds; each TimeUnit overload converts its value and delegates
 * to the millisecond setter, so both paths share one rule.
 */
package com.zalrotix.api.client;

import java.util.concurrent.TimeUnit;

public final class ScanManagerSettings {
	public static final long BEACON_SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 10_000;
	public static final long BEACON_SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60_000;
	public static final long BEACON_SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 300_000;
	/**
	 * This floor is enforced both by setWifiScanInterval and by build(); it equals the
	 * high-accuracy Wi-Fi constant.
	 */
	private static final long minScanInterval = 30_000; // Wi-Fiスキャン間隔は最低でも30_000とする

	public static final long WIFI_SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 30_000;
	public static final long WIFI_SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60_000;
	public static final long WIFI_SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 300_000;
	public static final long LOCATION_REQUEST_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 60_000;
	public static final long LOCATION_REQUEST_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 300_000;
	public static final long LOCATION_REQUEST_INTERVAL_LOW_ACCURACY_IN_MILLIS = 900_000;

	//WifiInfo取得方法定数
	/** SCAN_RESULTS から Wi-Fi情報取得 */
	public static final int WIFI_SCAN_METHOD_SCAN_RESULTS = 1;
	/** CONNECTION_INFO から Wi-Fi情報取得 */
	public static final int WIFI_SCAN_METHOD_CONNECTION_INFO = 2;

	private static final int defaultWifiScanMethod = WIFI_SCAN_METHOD_SCAN_RESULTS;

	private final int wifiScanMethod;
	private final long locationRequestInterval;
	private final long beaconScanInterval;
	private final long wifiScanInterval;

	private ScanManagerSettings(Builder builder) {
		this.locationRequestInterval = builder.locationRequestInterval;
		this.beaconScanInterval = builder.beaconScanInterval;
		this.wifiScanInterval = builder.wifiScanInterval;
		this.wifiScanMethod = builder.wifiScanMethod;
	}

	public long getBeaconScanInterval() {
		return beaconScanInterval;
	}

	public long getLocationRequestInterval() {
		return locationRequestInterval;
	}

	public long getWifiScanInterval() {
		return wifiScanInterval;
	}

	public int getWifiScanMethod() {
		return wifiScanMethod;
	}

	public static final class Builder {
		private long locationRequestInterval = LOCATION_REQUEST_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS;
		private long beaconScanInterval = BEACON_SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS;
		private long wifiScanInterval = WIFI_SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS;
	    private int wifiScanMethod = defaultWifiScanMethod;

		public ScanManagerSettings build() {
			// Rejects a Wi-Fi interval below the 30_000 floor; the setter already enforces the
			// same bound on every value it stores.
			if (wifiScanInterval < minScanInterval) {
				throw new IllegalArgumentException("Wi-Fi scan interval must be set.");
			}

			// The method is tested as a bit mask: any value sharing a bit with 1|2 passes, so 1,
			// 2, 3 and also 5 are accepted, while 0 or 4 (4 & 3 == 0) is rejected.
			if ((wifiScanMethod & (WIFI_SCAN_METHOD_SCAN_RESULTS | WIFI_SCAN_METHOD_CONNECTION_INFO)) == 0) {
				throw new IllegalArgumentException("Wi-Fi scanMethod is invalid value.");
			}

			if (locationRequestInterval <= 0) {
				throw new IllegalArgumentException("locationRequestInterval must be positive number.");
			}

			if (beaconScanInterval <= 0) {
				throw new IllegalArgumentException("beaconScanInterval must be positive number.");
			}

			return new ScanManagerSettings(this);
		}

		public Builder setBeaconScanInterval(long intervalInMillis) {
			// The beacon floor reuses the high-accuracy constant, so 10_000 ms is the shortest
			// beacon interval and 9_999 throws.
			if (intervalInMillis < BEACON_SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS) {
				throw new IllegalArgumentException("intervalInMillis must be 10000 or more");
			}
			beaconScanInterval = intervalInMillis;
			return this;
		}

		public Builder setBeaconScanInterval(long duration, TimeUnit unit) {
			if (unit == null) {
				throw new IllegalArgumentException("unit must not be null.");
			}
			// TimeUnit.toMillis saturates at Long.MAX_VALUE instead of overflowing, and a negative
			// duration becomes a negative value that the millisecond setter rejects; e.g. 2
			// MINUTES becomes 120_000.
			return setBeaconScanInterval(unit.toMillis(duration));
		}

		public Builder setLocationRequestInterval(long interval) {
			// Location requests only need to be positive, unlike the beacon and Wi-Fi intervals
			// with their fixed minimums; 1 ms is accepted.
			if (interval <= 0) {
				throw new IllegalArgumentException("interval must be greater than 0.");
			}
			locationRequestInterval = interval;
			return this;
		}

		public Builder setLocationRequestInterval(long duration, TimeUnit unit) {
			if (unit == null) {
				throw new IllegalArgumentException("unit must not be null.");
			}
			return setLocationRequestInterval(unit.toMillis(duration));
		}

		public Builder setWifiScanInterval(long intervalInMillis) {
			if (intervalInMillis < ScanManagerSettings.minScanInterval) {
				throw new IllegalArgumentException("intervalInMillis must be 30000 or more");
			}
			wifiScanInterval = intervalInMillis;
			return this;
		}

		public Builder setWifiScanInterval(long duration, TimeUnit unit) {
			if (unit == null) {
				throw new IllegalArgumentException("unit must not be null.");
			}
			return setWifiScanInterval(unit.toMillis(duration));
		}

		public Builder setWifiScanMethod(int scanMethod) {
			// Same mask rule as build(): a value fails only when it has neither the 1 bit nor the
			// 2 bit set.
			if ((scanMethod & (WIFI_SCAN_METHOD_SCAN_RESULTS | WIFI_SCAN_METHOD_CONNECTION_INFO)) == 0) {
				throw new IllegalArgumentException("scanMethod is invalid value.");
			}
			wifiScanMethod = scanMethod;
			return this;
		}
	}
}
