package com.zalrotix.api.support.v1.geofencing;

import java.util.concurrent.TimeUnit;

/**
 * Define the settings used for GPS geofencing.
 *<br>
 * GPSのジオフェンスに使用する設定を定義します。
 */
public final class GpsGeofencingSettings {

    /**
     * Time interval for requesting GPS location (Low Accuracy) : 900000 ms.
     *
     * <p>
     * 位置情報を再取得する間隔（精度）。この場合 900000ms。
     */
    public static final long LOCATION_REQUEST_INTERVAL_LOW_ACCURACY_IN_MILLIS = 15 * 60 * 1000;

    /**
     * Time interval for requesting GPS location (Middle Accuracy) : 300000 ms.
     * <p>
     * 位置情報を再取得する間隔（精度）。この場合 300000ms。
     */
    public static final long LOCATION_REQUEST_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS =
        5 * 60 * 1000;

    /**
     * Time interval for requesting GPS location (High Accuracy) : 60000 ms.
     * <p>
     * 位置情報を再取得する間隔（精度）。この場合 60000ms。
     */
    public static final long LOCATION_REQUEST_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 60 * 1000;

    /**
     * Fixed at build time and read by GpsGeofencing through getIntervalMillis.
     */
    private final long intervalMillis;

    private GpsGeofencingSettings(Builder builder){
        intervalMillis = builder.intervalMillis;
    }

    long getIntervalMillis(){
        return intervalMillis;
    }

    /**
     * Builder class for {@link GpsGeofencingSettings}
     *
     * {@link GpsGeofencingSettings} のビルダークラス
     */
    public static final class Builder {
        /**
         * There is no default interval. Zero makes build throw until an interval is set.
         */
        private long intervalMillis = 0;

        /**
         * Set interval for requesting location. Can specify the time length by indicating time units.
         * <br>
         * 位置情報を取得する間隔を設定します。時間の単位を明示的に指定することでミリ秒以外の指定が可能です。
         *
         * @param interval length of interval before the next scan.<br>
         *                 次のスキャンが行われるまでの待機時間。
         * @param unit     time unit.<br>
         *                 時間の単位。
         *
         * @return {@link GpsGeofencingSettings.Builder}
         */
        public Builder setLocationRequestInterval(long interval, TimeUnit unit) {
            // A null unit throws NullPointerException here. toMillis truncates, so 500
            // MICROSECONDS gives 0 and is rejected, while 1500 MICROSECONDS gives 1.
            long result = unit.toMillis(interval);
            if (result <= 0) {
                throw new IllegalArgumentException("intervalInMillis must be positive number.");
            }
            intervalMillis = result;
            return this;
        }

        /**
         * Set interval for requesting location in milliseconds. <br>
         * You can set constant values defined in this class(like {@link #LOCATION_REQUEST_INTERVAL_HIGH_ACCURACY_IN_MILLIS}).<br>
         * <p>
         * 位置情報を取得する間隔をミリ秒で設定します。このクラスに定義された既定の値（{@link #LOCATION_REQUEST_INTERVAL_HIGH_ACCURACY_IN_MILLIS} など ）も利用可能です。
         *
         * @param intervalInMillis length of interval before the next scan in milliseconds.<br>
         *                         次のスキャンが行われるまでの待機時間（ミリ秒）。
         * @return {@link GpsGeofencingSettings.Builder}
         *
         * @throws IllegalArgumentException occurred when the intervalInMillis value is 0 or less.<br>
         *                                  intervalInMillis に 0 もしくは負の数を設定しようした場合に発生。
         */
        public Builder setLocationRequestInterval(long intervalInMillis) {
            if (intervalInMillis <= 0) {
                throw new IllegalArgumentException("intervalInMillis must be positive number.");
            }
            intervalMillis = intervalInMillis;
            return this;
        }

        /**
         * Generate settings object.
         *
         * 設定オブジェクトを生成します。
         * @return Settings obj
         *
         * @throws IllegalArgumentException occurred when the locationRequestInterval value is 0 or less.<br>
         *                                  intervalInMillis に 0 もしくは負の数を設定しようした場合に発生。
         */
        public GpsGeofencingSettings build() {
            // Catches a builder on which no interval setter was called.
            if (intervalMillis <= 0) {
                throw new IllegalArgumentException(
                    "locationRequestInterval must be positive number.");
            }
            return new GpsGeofencingSettings(this);
        }
    }
}
