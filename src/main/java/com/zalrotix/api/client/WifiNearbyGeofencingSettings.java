/*
 * Immutable Wi-Fi nearby geofencing configuration holding the scan interval and method, an SSID
 * filter list, cache expiry and size limits, a job id, a checkout threshold and a
 * nearest-device-only check-in flag. The nested Builder collects these values and validates them
 * per setter. build() then requires at least one SSID filter and an explicit job id before the
 * private constructor copies everything into final fields.
 */
package com.zalrotix.api.client;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class WifiNearbyGeofencingSettings {
	public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 30_000;
	public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60_000;
	public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 300_000;
	private static final long minScanInterval = 30_000; // Wi-Fiスキャン間隔は最低でも30_000とする
    /**
     * Marks maxCacheCount as having no upper bound; it is the 0 that setMaxCacheCount still
     * accepts.
     */
    public static final int CACHE_COUNT_UNLIMITED = 0;
    private static final int defaultMaxCacheCount = 5;
    private static final long defaultCacheExpirationDuration = 259_200_000; // 3days
    public static final int SCAN_METHOD_SCAN_RESULTS = 1;
	public static final int SCAN_METHOD_CONNECTION_INFO = 2;

    private final long cacheExpirationDuration;
    private final List<String> ssidFilters;
    private final long scanInterval;
    private final int scanMethod;
    private final int maxCacheCount;
	private final int jobId;
	private final boolean enabledCheckinNearestDeviceOnly;
	private final int checkoutThresholdCount;

	private WifiNearbyGeofencingSettings(Builder builder) {
        this.scanInterval = builder.scanInterval;
        this.scanMethod = builder.scanMethod;
        this.cacheExpirationDuration = builder.cacheExpirationDuration;
        // Copies the builder's list, so later addSsidFilter calls on a reused builder do not reach
        // this instance.
        this.ssidFilters = new ArrayList<>(builder.ssidFilters);
        this.maxCacheCount = builder.maxCacheCount;
		this.jobId = builder.jobId;
		this.checkoutThresholdCount = builder.checkoutThresholdCount;
		this.enabledCheckinNearestDeviceOnly = builder.enabledCheckinNearestDeviceOnly;
    }

    public long getCacheExpirationDuration() {
        return cacheExpirationDuration;
    }
	public int getCheckoutThresholdCount() {
		return checkoutThresholdCount;
	}
	public int getJobId() {
		return jobId;
	}
    public int getMaxCacheCount() {
        return maxCacheCount;
    }

    public long getScanInterval() {
        return scanInterval;
    }

	public int getScanMethod() {
		return scanMethod;
	}

    public List<String> getSsidFilters() {
        // Returns a fresh copy on each call, so edits to the result leave this instance's filters
        // unchanged.
        return new ArrayList<>(ssidFilters);
    }

	public boolean isEnabledCheckinNearestDeviceOnly() {
		return enabledCheckinNearestDeviceOnly;
	}

	public static final class Builder {
		private long scanInterval = minScanInterval;
        private int scanMethod = SCAN_METHOD_SCAN_RESULTS;
		private long cacheExpirationDuration = defaultCacheExpirationDuration;
        private List<String> ssidFilters = new ArrayList<>();
        /**
         * Because it is static, this one 24-hour minimum is shared by every Builder; it serves as
         * a clamp, not as a validation bound.
         */
        private static int minCacheExpirationDuration = 86400_000; // 24h(milli sec)
        private int maxCacheCount = defaultMaxCacheCount;
		/**
		 * Boxed so that the unset case is visible: it stays null until setJobId is called, and
		 * build() rejects null. Any int, including 0 or negatives, counts as set.
		 */
		private Integer jobId;
		private int checkoutThresholdCount = 0;
		private boolean enabledCheckinNearestDeviceOnly = false;


        public Builder addSsidFilter(String ssid) {
			// TextUtils.isEmpty is true for null and "", so both throw; " " passes, and duplicate
			// SSIDs are kept in the list.
			if (TextUtils.isEmpty(ssid)) {
				throw new IllegalArgumentException("ssid must not be null or empty.");
			}
            ssidFilters.add(ssid);
            return this;
        }

        public Builder addSsidFilters(List<String> ssids) {
            if (ssids == null) {
                throw new IllegalArgumentException("ssids must not be null.");
            }
            // Entries are added one by one, so a null or empty entry throws after the earlier
            // entries are already in the builder.
            for (String ssid: ssids) {
                addSsidFilter(ssid);
            }
            return this;
        }
        
        /**
         * Checks run in the order interval, SSID filters, job id, scan method, so the first
         * failure decides the message; cache settings and the threshold are not rechecked.
         */
        public WifiNearbyGeofencingSettings build() {
            if (scanInterval < minScanInterval) {
                throw new IllegalArgumentException("scan interval must be set.");
            }

            if (ssidFilters.isEmpty()) {
                throw new IllegalArgumentException("ssid filter is needed at least one.");
            }

			if (jobId == null) {
				throw new IllegalArgumentException("JobId must be set.");
			}

			if ((scanMethod & (SCAN_METHOD_SCAN_RESULTS | SCAN_METHOD_CONNECTION_INFO)) == 0) {
				throw new IllegalArgumentException("scanMethod is invalid value.");
			}

            return new WifiNearbyGeofencingSettings(this);
        }

        public Builder setCacheExpirationDuration(long intervalInMillis) {
            // Short values are clamped instead of rejected: 3_600_000 or any negative value
            // becomes 86_400_000, while 172_800_000 is kept.
            cacheExpirationDuration = intervalInMillis < minCacheExpirationDuration ? minCacheExpirationDuration : intervalInMillis;
            return this;
        }

        public Builder setCacheExpirationDuration(long duration, TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }
            // toMillis saturates at Long.MAX_VALUE for very large durations; 2 DAYS gives
            // 172_800_000.
            return setCacheExpirationDuration(unit.toMillis(duration));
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
			// Only negative counts throw, so the default 0 is accepted.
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
		 * 非同期で走査する為のジョブIDを設定する。
		 * @param jobId JodId
		 * @return this
		 */
		public Builder setJobId(int jobId) {
			this.jobId = jobId;
			return this;
		}

        /**
         * キャッシュ上の有効なWi-Fi情報の最大値を設定します。
         * 0を指定するとキャッシュの上限数は設けられません。
         * @param maxCacheCount キャッシュ上に許容する最大数を指定します。0以上の値を指定してください。
         * @return this
         */
        public Builder setMaxCacheCount(int maxCacheCount) {
            // 0 passes here and equals CACHE_COUNT_UNLIMITED.
            if(maxCacheCount < 0) {
                throw new IllegalArgumentException("max cache count must be greater than or equal to 0.");
            }
            this.maxCacheCount = maxCacheCount;
            return this;
        }

        /**
         * Wi-Fiの定期スキャン間隔を指定します。
         * @param intervalInMillis スキャン間隔を指定します（最小値は{@value #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS}）。
         */
        public Builder setScanInterval(long intervalInMillis) {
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
            // The delegate also returns this builder, so ignoring its result changes nothing; a
            // negative converted value is rejected there.
            setScanInterval(unit.toMillis(duration));
            return this;
        }

		public Builder setScanMethod(int scanMethod) {
			// Bit-mask test: 1, 2 and 3 pass, while 0 or 4 fail.
			if ((scanMethod & (SCAN_METHOD_SCAN_RESULTS | SCAN_METHOD_CONNECTION_INFO)) == 0) {
				throw new IllegalArgumentException("scanMethod is invalid value.");
			}
			this.scanMethod = scanMethod;
			return this;
		}
	}
}
