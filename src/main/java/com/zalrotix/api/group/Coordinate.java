/*
 * Immutable latitude and longitude pair of doubles; the constructor accepts any values without
 * range checks.
 */
package com.zalrotix.api.group;

/**
 * 緯度経度です.
 */
public final class Coordinate {
   private final double latitude;
   private final double longitude;

   public Coordinate(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
   }

   public double getLatitude() {
      return this.latitude;
   }

   public double getLongitude() {
      return this.longitude;
   }
}
