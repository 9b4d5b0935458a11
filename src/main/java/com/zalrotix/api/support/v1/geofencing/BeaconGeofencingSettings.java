package com.zalrotix.api.support.v1.geofencing;

import java.util.concurrent.TimeUnit;

/**
 * Define the settings used for bluetooth geofencing.
 *<br>
 * Bluetoothのジオフェンスに使用する設定を定義します。
 */
public final class BeaconGeofencingSettings {

    /**
     * Scan interval low accuracy. 300000 milli-seconds.
     * <br>
     * スキャン間隔低精度。300000ミリ秒。
     */
    public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 5 * 60 * 1000;

    /**
     * Scan interval middle accuracy. 60000 milli-seconds.
     * <br>
     * スキャン間隔中精度。60000ミリ秒。
     */
    public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60 * 1000;

    /**
     * Scan interval high accuracy. 1500 milli-seconds.
     * <br>
     * スキャン間隔高精度。1500ミリ秒。
     */
    public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 1500;

    /**
     * Scanning target. iBeacon.
     * <br>
     * スキャン対象。iBeacon。
     */
    public static final int TARGET_IBEACON = BeaconGeofencing.TARGET_IBEACON;

    /**
     * Scanning target. Ubiquitous.
     * <br>
     * スキャン対象。Ubiquitous。
     */
    public static final int TARGET_UBIQUITOUS = BeaconGeofencing.TARGET_UBIQUITOUS;

    /**
     * Fixed at build time. BeaconGeofencing reads them through the package-private getters.
     */
    private final long scanInterval;
    private final int targetTypes;

    private BeaconGeofencingSettings(Builder builder){
        scanInterval = builder.scanInterval;
        targetTypes = builder.targetTypes;

    }

    long getScanInterval(){
        return scanInterval;
    }

    int getTargetTypes(){
        return targetTypes;
    }

    /**
     * Builder class for {@link BeaconGeofencingSettings}
     *
     * {@link BeaconGeofencingSettings} のビルダークラス
     */
    public static final class Builder {
        /**
         * The default equals the minimum that setScanInterval accepts, 1500 ms.
         */
        private long scanInterval = SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS;
        /**
         * Zero has no target bit, so build throws unless setTargetTypes was called.
         */
        private int targetTypes = 0;

        /**
         * Set scan interval. Can specify the time lengthby specifying the time units.
         * <br>
         * スキャン間隔を明示的に設定します。時間の単位を指定することでミリ秒以外で指定することが可能です。
         *
         * @param interval length of interval before the next scan. <br>
         *                         次のスキャンが行われるまでの待機時間。
         * @param unit time unit.<br>
         *              時間の単位。
         *
         * @return {@link BeaconGeofencingSettings.Builder}
         */
        public Builder setScanInterval(long interval, TimeUnit unit){
            if(unit == null){
                throw new IllegalArgumentException("unit must not be null.");
            }
            // TimeUnit.toMillis truncates and saturates. For example, 2 SECONDS gives 2000 and is
            // accepted, while 1 SECONDS gives 1000 and is rejected.
            return setScanInterval(unit.toMillis(interval));
        }

        /**
         * Set scan interval. Default is {@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS}.<br>
         * スキャン間隔を明示的に設定します。デフォルト値は {@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS} です。<br>
         *
         *
         * @param intervalInMillis length of interval before the next scan in milliseconds. must not be less than {@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS}.<br>
         *                         次のスキャンが行われるまでの待機時間（ミリ秒）。{@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS} 以上の値のみを設定可能です。
         *
         * @return {@link BeaconGeofencingSettings.Builder}
         *
         * @throws IllegalArgumentException error occurred when the given <code>intervalInMillis</code> is less than {@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS}.<br>
         *                                  intervalInMillis に、{@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS} 未満の値が引き渡されました。
         */
        public Builder setScanInterval(long intervalInMillis){
            // Values under 1500 ms are refused, including zero and negatives, so LOW (300000) and
            // MIDDLE (60000) both pass.
            if (intervalInMillis < SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS) {
                throw new IllegalArgumentException("intervalInMillis must be " + SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS+" or more");
            }
            scanInterval = intervalInMillis;
            return this;
        }

        /**
         * Set Scan target. {@link BeaconGeofencing#TARGET_UBIQUITOUS} or {@link BeaconGeofencing#TARGET_IBEACON}.
         * <br>
         * スキャン対象を指定します。{@link BeaconGeofencing#TARGET_UBIQUITOUS} もしくは {@link BeaconGeofencing#TARGET_IBEACON} が設定可能です。
         *<br>
         *
         * @param targetTypes Scan target.<br>
         *                    スキャン対象。
         * @return {@link BeaconGeofencingSettings.Builder}
         *
         * @throws IllegalArgumentException error  occurred when the given <code>targetTypes</code> is neither {@link #TARGET_IBEACON} nor {@link #TARGET_UBIQUITOUS}.<br>
         *                                  targetTypes に、{@link #TARGET_IBEACON} および {@link #TARGET_UBIQUITOUS}以外の値が引き渡されまいした。
         */
        public Builder setTargetTypes(int targetTypes){
            // At least one known bit is needed. The value is stored as given, so 5 passes here and
            // the detector later sees only iBeacon.
            if((targetTypes & (TARGET_IBEACON | TARGET_UBIQUITOUS)) == 0){
                throw new IllegalArgumentException("targetTypes is invalid value.");
            }
            this.targetTypes = targetTypes;
            return this;
        }

        /**
         * Generate a Settings object.
         *<br>
         * Settings オブジェクトを生成します。
         *<br>
         *
         * @return Settings obj
         *
         * @throws IllegalArgumentException error occurred when the targetTypes is neither {@link #TARGET_IBEACON} nor {@link #TARGET_UBIQUITOUS}.<br>
         *                                  targetTypes が 不正な値であるとき。
         */
        public BeaconGeofencingSettings build(){
            // Checked again because the builder starts with targetTypes 0.
            if((targetTypes & (BeaconGeofencingSettings.TARGET_IBEACON |
                    BeaconGeofencingSettings.TARGET_UBIQUITOUS)) == 0){
                throw new IllegalArgumentException("targetTypes is invalid value.");
            }
            return new BeaconGeofencingSettings(this);
        }
    }
}
