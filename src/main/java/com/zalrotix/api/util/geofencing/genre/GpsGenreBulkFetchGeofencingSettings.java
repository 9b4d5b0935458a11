/*
 * Holds one immutable location request interval in milliseconds, built only through Builder.
 * Builder rejects zero or negative values when they are set and again in build().
 * GpsGenreBulkFetchGeofencing copies the interval through the package-private getter when
 * geofencing starts.
 */
package com.zalrotix.api.util.geofencing.genre;

import java.util.concurrent.TimeUnit;

/**
 * GpsGenreBulkFetchを利用して検知するための設定値クラスです。
 */
public final class GpsGenreBulkFetchGeofencingSettings {

    /**
     * 高精度で位置情報を取得する場合の時間間隔(ミリ秒)<br>
     * 位置情報を1分間隔で取得します。
     */
    public static final long LOCATION_REQUEST_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 60 * 1000L;

    /**
     * 中精度で位置情報を取得する場合の時間間隔(ミリ秒)<br>
     * 位置情報を5分間隔で取得します。
     */
    public static final long LOCATION_REQUEST_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 5 * 60 * 1000L;

    /**
     * 低精度で位置情報を取得する場合の時間間隔(ミリ秒)<br>
     * 位置情報を15分間隔で取得します。
     */
    public static final long LOCATION_REQUEST_INTERVAL_LOW_ACCURACY_IN_MILLIS = 15 * 60 * 1000L;

    private final long locationRequestIntervalMillis;

    private GpsGenreBulkFetchGeofencingSettings(Builder builder) {
        this.locationRequestIntervalMillis = builder.locationRequestIntervalMillis;
    }

    /**
     * 位置情報の更新間隔を取得します.
     */
    long getLocationRequestIntervalMillis() {
        return locationRequestIntervalMillis;
    }

    /**
     * GpsGenreBulkFetchGeofencingSettingsのインスタンスを作成するためのビルダー.<br>
     * 全てのinitializerを呼び出す必要があります。
     */
    public static final class Builder {
        /**
         * Zero is not a valid interval, so build() throws until one of the setters has run.
         */
        private long locationRequestIntervalMillis = 0;

        public Builder() {
        }

        /**
         * 位置情報の取得間隔を設定します。
         *
         * @param intervalMillis ミリ秒の時間間隔
         * @throws IllegalArgumentException 0以下の値を指定した場合
         */
        public Builder setLocationRequestInterval(long intervalMillis) {
            if (intervalMillis <= 0) {
                throw new IllegalArgumentException("intervalInMillis must be positive number.");
            }

            this.locationRequestIntervalMillis = intervalMillis;
            return this;
        }

        /**
         * 位置情報の取得間隔を設定します。
         *
         * @param interval 値の間隔
         * @param timeUnit 時間単位(e.g. TimeUnit.SECONDS)
         * @throws IllegalArgumentException 0以下の値を指定した場合
         */
        public Builder setLocationRequestInterval(long interval, TimeUnit timeUnit) {
            // The value is converted first, so units finer than milliseconds round down. For
            // example, 500 MICROSECONDS gives 0 and throws, while 5 MINUTES gives 300000, the
            // middle-accuracy value.
            long intervalMillis = timeUnit.toMillis(interval);
            if (intervalMillis <= 0) {
                throw new IllegalArgumentException("intervalInMillis must be positive number.");
            }

            this.locationRequestIntervalMillis = intervalMillis;
            return this;
        }

        /**
         * インスタンスを作成します.
         *
         * @return インスタンス
         * @throws IllegalArgumentException 設定値に間違いがあった場合
         */
        public GpsGenreBulkFetchGeofencingSettings build() {
            // This catches a builder whose setters were never called, since the field starts at 0.
            if (locationRequestIntervalMillis <= 0) {
                throw new IllegalArgumentException("locationRequestInterval must be positive number.");
            }

            return new GpsGenreBulkFetchGeofencingSettings(this);
        }

    }


}
