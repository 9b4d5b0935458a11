package com.zalrotix.api.support.v1.geofencing;

import java.util.concurrent.TimeUnit;

/**
 * This class holds setting data for starting Wi-Fi geofencing.
 *
 * @see WifiGeofencing
 */
public final class WifiGeofencingSettings {

  /**
   * The lower bound is checked in both setters and again in build().
   */
  private static final long MIN_SCAN_INTERVAL_IN_MILLIS = 2000L;

  /** 一定間隔ごとにWi-Fiのスキャンを行う間隔（高精度） */
  public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 10000L;
  /** 一定間隔ごとにWi-Fiのスキャンを行う間隔（中精度） */
  public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60000L;
  /** 一定間隔ごとにWi-Fiのスキャンを行う間隔（低精度） */
  public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 300000L;

  private final long scanIntervalInMillis;

  private WifiGeofencingSettings(Builder builder) {
    scanIntervalInMillis = builder.scanIntervalInMillis;
  }

  /**
   * get scan interval in millis seconds.
   *
   * @return scan interval
   * @see WifiGeofencingSettings.Builder#setScanInterval(long)
   */
  long getScanIntervalInMillis() {
    return scanIntervalInMillis;
  }

  /**
   * Builder for WifiGeofencingSettings.
   *
   * @see WifiGeofencing
   * @see WifiGeofencingSettings
   */
  public static final class Builder {

    /**
     * The default of 0 is below the minimum, so build() throws unless a setter succeeded.
     */
    private long scanIntervalInMillis;

    /**
     * set scan interval in milliseconds. scan interval must be set to at least
     * {@value WifiGeofencingSettings#MIN_SCAN_INTERVAL_IN_MILLIS}ms.
     * When this is set, You can request scanning interval using following parameters.
     * <ul>
     * <li>{@link WifiGeofencingSettings#SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS} high accuracy</li>
     * <li>{@link WifiGeofencingSettings#SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS} middle accuracy</li>
     * <li>{@link WifiGeofencingSettings#SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS} low accuracy</li>
     * </ul>
     *
     * @param scanIntervalInMillis scan interval
     * @return this instance
     */
    public Builder setScanInterval(long scanIntervalInMillis) {
      if (scanIntervalInMillis < MIN_SCAN_INTERVAL_IN_MILLIS) {
        throw new IllegalArgumentException("interval must be greater than or equal to " + MIN_SCAN_INTERVAL_IN_MILLIS + "ms.");
      }
      this.scanIntervalInMillis = scanIntervalInMillis;
      return this;
    }

    /**
     * set scan interval with time unit. scan interval must be set to at least
     * {@value WifiGeofencingSettings#MIN_SCAN_INTERVAL_IN_MILLIS}ms.
     * When this is set, You can request scanning interval using following parameters.
     * <ul>
     * <li>{@link WifiGeofencingSettings#SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS} high accuracy</li>
     * <li>{@link WifiGeofencingSettings#SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS} middle accuracy</li>
     * <li>{@link WifiGeofencingSettings#SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS} low accuracy</li>
     * </ul>
     *
     * @param scanInterval scan interval
     * @param unit         the time unit
     * @return builder
     */
    public Builder setScanInterval(long scanInterval, TimeUnit unit) {
      if (unit == null) {
        throw new IllegalArgumentException("unit must not be null.");
      }
      // Example: 3 SECONDS gives 3000 ms and passes, while 1 SECONDS gives 1000 ms and is
      // rejected. TimeUnit.toMillis saturates on overflow, so huge values become Long.MAX_VALUE
      // and huge negatives are rejected.
      setScanInterval(unit.toMillis(scanInterval));
      return this;
    }

    /**
     * build new instance of WifiGeofencingSettings
     *
     * @return WifiGeofencingSettings
     */
    public WifiGeofencingSettings build() {
      // Only an unset builder fails here, because setters reject smaller values.
      if (scanIntervalInMillis < MIN_SCAN_INTERVAL_IN_MILLIS) {
        throw new IllegalArgumentException("scan interval must be set.");
      }
      return new WifiGeofencingSettings(this);
    }
  }
}
