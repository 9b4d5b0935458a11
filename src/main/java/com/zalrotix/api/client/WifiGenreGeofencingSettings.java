/*
 * Immutable Wi-Fi genre geofencing configuration holding the scan interval, the Wi-Fi info
 * retrieval method, a checkout threshold count and a nearest-device-only check-in flag. The nested
 * Builder starts from a 30_000 ms interval, the scan-results method, a threshold of 0 and the flag
 * off. Its setters validate eagerly, and build() checks the interval and method again before the
 * private constructor copies every value into final fields.
 */
package com.zalrotix.api.client;

import java.util.concurrent.TimeUnit;

public final class WifiGenreGeofencingSettings {
	public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 30_000;
	public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60_000;
	public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 300_000;
	private static final long minScanInterval = 30_000; // Wi-Fiスキャン間隔は最低でも30_000とする

	//WifiInfo取得方法定数
	/** SCAN_RESULTS から Wi-Fi情報取得 */
	public static final int SCAN_METHOD_SCAN_RESULTS = 1;
	/** CONNECTION_INFO から Wi-Fi情報取得 */
	public static final int SCAN_METHOD_CONNECTION_INFO = 2;

	private final int scanMethod;
	private final long scanInterval;
	private final boolean enabledCheckinNearestDeviceOnly;
	private final int checkoutThresholdCount;

	private WifiGenreGeofencingSettings(Builder builder) {
		this.scanInterval = builder.scanInterval;
		this.scanMethod = builder.scanMethod;
		this.checkoutThresholdCount = builder.checkoutThresholdCount;
		this.enabledCheckinNearestDeviceOnly = builder.enabledCheckinNearestDeviceOnly;
	}

	public int getCheckoutThresholdCount() {
		return checkoutThresholdCount;
	}

	public long getScanInterval() {
		return scanInterval;
	}

	public int getScanMethod() {
		return scanMethod;
	}

	public boolean isEnabledCheckinNearestDeviceOnly() {
		return enabledCheckinNearestDeviceOnly;
	}

	public static final class Builder {
		/**
		 * The default interval is the minimum itself, equal to the high-accuracy constant rather
		 * than the middle one.
		 */
		private long scanInterval = minScanInterval;
		private int scanMethod = SCAN_METHOD_SCAN_RESULTS;
		private int checkoutThresholdCount = 0;
		private boolean enabledCheckinNearestDeviceOnly = false;

		public WifiGenreGeofencingSettings build() {
			if (scanInterval < minScanInterval) {
				throw new IllegalArgumentException("scan interval must be set.");
			}

			// Bit-mask test: 1, 2 or 3 pass, while 0 or 4 (4 & 3 == 0) fail.
			if ((scanMethod & (SCAN_METHOD_SCAN_RESULTS | SCAN_METHOD_CONNECTION_INFO)) == 0) {
				throw new IllegalArgumentException("scanMethod is invalid value.");
			}

			return new WifiGenreGeofencingSettings(this);
		}
		/**
		 * ジオフェンス内の判定を行う連続した周期の回数を設定します。<br>
		 * この数値を超えた周期繰り返す場合にジオフェンス内で端末が存在していると判定されます。
		 * @see #setScanInterval(long)
		 * @see #setScanInterval(long, TimeUnit)
		 * @param checkoutThresholdCount ジオフェンス内で存在している可能性があると判断するための周期回数。(0以上の値を指定)
		 * @return this
		 * @throws IllegalArgumentException checkoutThresholdCountが0未満の時
		 *
		 */
		public Builder setCheckoutThresholdCount(int checkoutThresholdCount){
			// Only negative counts throw, so 0, which is also the default, is accepted.
			if(checkoutThresholdCount < 0) {
				throw new IllegalArgumentException("checkoutThresholdCount must be 1 or more." + checkoutThresholdCount);
			}
			this.checkoutThresholdCount = checkoutThresholdCount;
			return this;
		}

		/**
		 * Wi-Fiジオフェンスでチェックインを行う際に<br>
		 * 端末から最も近いWi-Fiのジオフェンスだけチェックインする様にします。<br>
		 * (デフォルトの挙動では、ホットスポットが設置されていれば周囲距離に関わらずチェックインします。)
		 * @param enabledCheckinNearestDeviceOnly 端末からジオフェンス最も近いジオフェンスだけチェックインを行う場合にはtrueを指定。
		 * @return this
		 */
		public Builder setEnabledCheckinNearestDeviceOnly(boolean enabledCheckinNearestDeviceOnly){
			this.enabledCheckinNearestDeviceOnly = enabledCheckinNearestDeviceOnly;
			return this;
		}

		/**
		 * Wi-Fiの定期スキャン間隔を指定します。
		 * @param intervalInMillis スキャン間隔を指定します（最小値は{@value #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS}）。
		 */
		public Builder setScanInterval(long intervalInMillis) {
			// With a floor of 30_000 ms, 29_999 throws; build() repeats this check.
			if (intervalInMillis < minScanInterval) {
				throw new IllegalArgumentException("intervalInMillis must be 30000 or more");
			}
			scanInterval = intervalInMillis;
			return this;
		}

		/**
		 * Wi-Fiの定期スキャン間隔を指定します。
		 * @param duration 期間
		 * @param unit 期間の単位
		 */
		public Builder setScanInterval(long duration, TimeUnit unit) {
			if (unit == null) {
				throw new IllegalArgumentException("unit must not be null.");
			}
			// TimeUnit conversion saturates at Long.MAX_VALUE on overflow; a negative duration
			// converts to a negative millisecond value and the delegate rejects it, while 1
			// MINUTES becomes 60_000 and passes.
			return setScanInterval(unit.toMillis(duration));
		}

		public Builder setScanMethod(int scanMethod) {
			// Rejects only values sharing no bit with SCAN_METHOD_SCAN_RESULTS |
			// SCAN_METHOD_CONNECTION_INFO; the combined value 3 is stored as given.
			if ((scanMethod & (SCAN_METHOD_SCAN_RESULTS | SCAN_METHOD_CONNECTION_INFO)) == 0) {
				throw new IllegalArgumentException("scanMethod is invalid value.");
			}
			this.scanMethod = scanMethod;
			return this;
		}
	}
}
