/*
 * Holds the scan interval, SSID filters and cache limits for nearby Wi-Fi geofencing, and
 * instances are made only through the Builder. The Builder checks each value as it is set, and
 * build() checks the two required ones. A built instance therefore has an interval of at least
 * 2000 ms and at least one non-empty SSID. The constructor copies the filter list and the getter
 * returns another copy, so neither later Builder calls nor a caller's edits change a built
 * instance. The getters are package-private and are read within this package.
 */
package com.zalrotix.api.util.geofencing.nearby;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ジオフェンスに関する設定クラス
 */
public final class NearbyWifiGeofencingSettings {

    /**
     * キャッシュ数に制限がないことを表す<br>
     */
    public static final int CACHE_COUNT_UNLIMITED = 0;

    /**
     * 近接滞在判定のscan間隔として10秒を設定する<br>
     * 精度を優先する
     */
    public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 10000;
    /**
     * 近接滞在判定のscan間隔として60秒を設定する<br>
     * 精度とバッテリーのバランスを取る
     */
    public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60000;
    /**
     * 近接滞在判定のscan間隔として300秒を設定する<br>
     * バッテリーを優先する
     */
    public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 300000;
    /**
     * Both setScanInterval and build check against this floor. build uses it to detect that the
     * required interval was never set, since the field starts at 0.
     */
    private static final long MIN_SCAN_INTERVAL_IN_MILLIS = 2000;
    private static final int DEFAULT_MAX_CACHE_COUNT = 5;
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. The product is computed in int arithmetic, where
     * it still fits, before it is widened to long.
     */
    private static final long DEFAULT_CACHE_EXPIRATION_IN_MILLIS = 3 * 24 * 60 * 60 * 1000; // 3 day

    private final long scanIntervalInMillis;

    private final long cacheExpirationInMillis;

    private final List<String> ssidFilters;

    /**
     * 0, that is CACHE_COUNT_UNLIMITED, means no limit. The Builder rejects negatives.
     */
    private final int maxCacheCount;

    private NearbyWifiGeofencingSettings(Builder builder) {
        scanIntervalInMillis = builder.scanInterval;
        cacheExpirationInMillis = builder.cacheExpiration;
        // A copy, so the same Builder can keep collecting filters for another instance without
        // changing this one.
        ssidFilters = new ArrayList<>(builder.ssidFilters);
        maxCacheCount = builder.maxCacheCount;
    }

    /**
     * 設定されたscan間隔を返す<br>
     *
     * @return scan間隔
     */
    long getScanInterval() {
        return scanIntervalInMillis;
    }

    /**
     * 設定されたcacheに保存する有効期限を返す<br>
     *
     * @return cacheの有効期限
     */
    long getCacheExpiration() {
        return cacheExpirationInMillis;
    }

    /**
     * 近接滞在Wi-FiのSSIDリストを返す
     *
     * @return SSIDリスト
     */
    List<String> getSsidFilters() {
        // Returns a fresh copy on every call, so changes made to it are not seen by this instance.
        return new ArrayList<>(ssidFilters);
    }

    /**
     * cacheの最大数を返す
     *
     * @return cache最大数。{@link #CACHE_COUNT_UNLIMITED}の場合、cache数に制限無しを表す
     */
    int getMaxCacheCount() {
        return maxCacheCount;
    }

    /**
     * 指定された設定内容となる{@link NearbyWifiGeofencingSettings}を生成する
     */
    public static final class Builder {

        /**
         * Starts at 0, below the 2000 ms floor, so build() fails until setScanInterval has been
         * called.
         */
        private long scanInterval;

        private long cacheExpiration = DEFAULT_CACHE_EXPIRATION_IN_MILLIS;

        /**
         * Additions keep their order, and duplicates are not removed.
         */
        private List<String> ssidFilters = new ArrayList<>();

        private int maxCacheCount = DEFAULT_MAX_CACHE_COUNT;

        /**
         * 近接滞在Wi-Fi判定のためのフィルタを設定する
         *
         * @param ssid フィルタ内容（ssid）
         * @return 自身のインスタンス
         * @throws IllegalArgumentException ssidがnullまたは空文字のとき
         */
        public Builder addSsidFilter(final String ssid) {
            if (TextUtils.isEmpty(ssid)) {
                throw new IllegalArgumentException("ssid must not be null or empty.");
            }

            ssidFilters.add(ssid);
            return this;
        }

        /**
         * 近接滞在Wi-Fi判定のためのフィルタを設定する
         *
         * @param ssids フィルタ内容（ssid）のリスト
         * @return 自身のインスタンス
         * @throws IllegalArgumentException ssidsがnull、またはnullか空文字のssidを含むとき
         */
        public Builder addSsidFilters(final List<String> ssids) {
            if (ssids == null) {
                throw new IllegalArgumentException("ssids must not be null.");
            }

            for (String ssid : ssids) {
                // Each entry goes through addSsidFilter. A null or empty element throws partway
                // through, and the entries before it remain added to this Builder.
                addSsidFilter(ssid);
            }

            return this;
        }

        /**
         * Builderに設定した内容に従ってインスタンスを生成する
         *
         * @return {@link NearbyWifiGeofencingSettings} インスタンス
         * @throws IllegalArgumentException 必須設定が未設定の場合
         */
        public NearbyWifiGeofencingSettings build() {
            // An exception here means a required setting is missing: either no scan interval or no
            // SSID filter.
            if (scanInterval < MIN_SCAN_INTERVAL_IN_MILLIS) {
                throw new IllegalArgumentException("scan interval must be set.");
            }
            if (ssidFilters.isEmpty()) {
                throw new IllegalArgumentException("ssid filter is needed at least one.");
            }
            return new NearbyWifiGeofencingSettings(this);
        }

        /**
         * キャッシュの消去時間を設定する
         *
         *<p>
         * 受信したWi-Fiのキャッシュを最大いつまで保持するかを設定する<br>
         * デフォルトは3日
         *</p>
         *
         * @param duration 消去時間（ミリ秒）
         * @return 自身のインスタンス
         * @throws IllegalArgumentException 0以下の値を設定された場合
         * @see #setCacheExpirationDuration(long, TimeUnit)
         */
        public Builder setCacheExpirationDuration(final long duration) {
            // Zero is rejected along with negatives, so a cache cannot be set to expire
            // immediately.
            if (duration <= 0) {
                throw new IllegalArgumentException("duration must be greater than or equal to 0.");
            }

            cacheExpiration = duration;

            return this;
        }

        /**
         * キャッシュの消去時間を設定する
         *
         * @param duration 消去時間
         * @param unit     単位
         * @return 自身のインスタンス
         * @throws IllegalArgumentException 0以下の値を設定された場合、またはnullが渡された場合
         */
        public Builder setCacheExpirationDuration(final long duration, final TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }
            // The value is converted first and then validated in milliseconds, so sub-millisecond
            // values fail: 999 MICROSECONDS becomes 0 ms and throws. TimeUnit.toMillis saturates
            // at Long.MAX_VALUE rather than overflowing.
            setCacheExpirationDuration(unit.toMillis(duration));

            return this;
        }

        /**
         * 近接滞在Wi-Fiキャッシュの最大数を設定する<br>
         * <p>
         * {@link #CACHE_COUNT_UNLIMITED}の場合、無制限を表す<br>
         * デフォルトは5
         * </p>
         *
         * @param count 最大数
         * @return 自身のインスタンス
         * @throws IllegalArgumentException 負の値を設定された場合
         */
        public Builder setMaxCacheCount(final int count) {
            // Zero is allowed here and means unlimited, unlike the expiration setter, which
            // rejects it.
            if (count < 0) {
                throw new IllegalArgumentException("max cache count must be greater than or equal to 0.");
            }

            maxCacheCount = count;

            return this;
        }

        /**
         * Wi-Fiをどのくらいごとにスキャンするかの間隔を設定する
         *
         *<p>
         * 2秒以上の値を設定すること。必須の設定<br>
         * 精度優先の設定として{@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS}<br>
         * 精度とバッテリーのバランスを取る設定として{@link #SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS}<br>
         * バッテリー優先の設定として{@link #SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS}を提供している。<br>
         *</p>
         *
         * @param interval スキャン間隔
         * @return 自身のインスタンス
         * @throws IllegalArgumentException スキャン間隔が2000ミリ秒未満の場合
         * @see #setScanInterval(long, TimeUnit)
         */
        public Builder setScanInterval(final long interval) {
            // For example, 2000 passes and 1999 throws. The high, middle and low accuracy
            // constants are all above this floor.
            if (interval < MIN_SCAN_INTERVAL_IN_MILLIS) {
                throw new IllegalArgumentException("interval must be greater than or equal to " + MIN_SCAN_INTERVAL_IN_MILLIS + "ms.");
            }
            scanInterval = interval;
            return this;
        }

        /**
         * Wi-Fiをどのくらいごとにスキャンするかの間隔を設定する
         *
         * @param interval スキャン間隔
         * @param unit     単位
         * @return 自身のインスタンス
         * @throws IllegalArgumentException スキャン間隔が2000ミリ秒未満の場合、またはnullが渡された場合
         */
        public Builder setScanInterval(final long interval, final TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }
            // 10 SECONDS becomes 10000 ms and passes; 1 SECONDS becomes 1000 ms and throws.
            setScanInterval(unit.toMillis(interval));

            return this;
        }
    }
}
