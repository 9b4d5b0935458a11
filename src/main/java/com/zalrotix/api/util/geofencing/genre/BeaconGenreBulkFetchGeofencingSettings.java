/*
 * Holds immutable scan settings for beacon genre geofencing, built only through Builder. Builder
 * checks the scan interval as it is set, and checks the target bits both when they are set and
 * again in build(). BeaconGenreBulkFetchGeofencing reads both values through the package-private
 * getters and maps the public TARGET_ bits to detector flags.
 */
package com.zalrotix.api.util.geofencing.genre;

import java.util.concurrent.TimeUnit;

/**
 * BeaconGenreBulkFetchを利用して検知するための設定値クラスです.
 */
public final class BeaconGenreBulkFetchGeofencingSettings {

    /**
     * i-BEACONを検知対象にします.
     */
    public static final int TARGET_IBEACON = 1;

    /**
     * UbiquitousBLEを検知対象にします.
     */
    public static final int TARGET_UBIQUITOUS = 2;

    /**
     * Trackrを検知対象にします.
     */
    public static final int TARGET_TRACKR = 4;

    /**
     * 高精度でスキャンをする場合の時間間隔(ミリ秒)<br>
     * 1.5sec間隔
     */
    public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 1500;

    /**
     * 中精度でスキャンをする場合の時間間隔(ミリ秒)<br>
     * 1分間隔
     */
    public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60000;

    /**
     * 低精度でスキャンをする場合の時間間隔(ミリ秒)<br>
     * 5分間隔
     */
    public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 300000;

    private final long scanIntervalMillis;
    private final int targetTypes;

    private BeaconGenreBulkFetchGeofencingSettings(Builder builder) {
        this.scanIntervalMillis = builder.scanIntervalMillis;
        this.targetTypes = builder.targetTypes;
    }

    /**
     * スキャンの時間間隔(ミリ秒単位)を取得します.
     */
    long getScanIntervalMillis() {
        return scanIntervalMillis;
    }

    /**
     * ビーコン検知対象のタイプを取得します.
     */
    int getTargetTypes() {
        return targetTypes;
    }

    /**
     * BeaconGenreBulkFetchGeofencingSettingsのインスタンスを作成するためのビルダー.
     */
    public static final class Builder {

        /**
         * Defaults to 1500 ms, which equals SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS and is the
         * smallest value setScanInterval accepts.
         */
        private long scanIntervalMillis = 1500;
        /**
         * Zero has no target bit, so build() throws unless setTargetTypes has been called.
         */
        private int targetTypes = 0;

        public Builder() {
        }

        /**
         * ビーコンのスキャン間隔を指定します.<br>
         * 1500 msec 以上の値を指定してください。
         *
         * @param millis ミリ秒間隔
         * @throws IllegalArgumentException 1500 ミリ秒未満を設定しようとした場合
         */
        public Builder setScanInterval(long millis) {
            // For example, 1000 throws, while 1500 and 60000 are stored.
            if (millis < 1500) {
                throw new IllegalArgumentException("intervalInMillis must be 1500 or more");
            }
            this.scanIntervalMillis = millis;
            return this;
        }

        /**
         * ビーコンのスキャン時間間隔を指定します.
         *
         * @param interval 時間の間隔
         * @param unit     時間の単位
         * @throws IllegalArgumentException unitにnullを設定した場合、もしくはscanIntervalの値が1500ミリ秒未満の場合
         */
        public Builder setScanInterval(long interval, TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }
            // TimeUnit.toMillis saturates on overflow, so a huge positive value becomes
            // Long.MAX_VALUE and passes. By contrast, (1, SECONDS) gives 1000 and throws.
            return setScanInterval(unit.toMillis(interval));
        }

        /**
         * 検知対象を設定します.<br>
         * TARGET_XXXの組み合わせで指定してください。
         * <p>
         * 以下のタイプが指定できます。
         * </p>
         * <ul>
         * <li>{@link #TARGET_IBEACON}: i-BEACONを検知対象にします</li>
         * <li>{@link #TARGET_UBIQUITOUS}: UbiquitousBLEを検知対象にします</li>
         * <li>{@link #TARGET_TRACKR}: Trackrを検知対象にします</li>
         * </ul>
         *
         * @throws IllegalArgumentException 1つも検知対象を指定しなかった場合
         */
        public Builder setTargetTypes(int targetTypes) {
            // 0b111 covers the three TARGET_ bits. 3 is accepted and 8 throws, while 9 is stored
            // as 9 and its extra bit is dropped later when the flags are mapped.
            if ((targetTypes & 0b111) == 0) {
                throw new IllegalArgumentException("targetTypes is invalid value.");
            }

            this.targetTypes = targetTypes;
            return this;
        }

        /**
         * インスタンスを作成します.<br>
         *
         * @return インスタンス
         * @throws IllegalArgumentException 設定値に間違いがあった場合
         */
        public BeaconGenreBulkFetchGeofencingSettings build() {
            // The check is repeated here because targetTypes starts at 0 and setTargetTypes may
            // never have been called.
            if ((targetTypes & 0b111) == 0) {
                throw new IllegalArgumentException("targetTypes is invalid value.");
            }

            return new BeaconGenreBulkFetchGeofencingSettings(this);
        }
    }

}
