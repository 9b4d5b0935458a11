/*
 * Base for beacons holding RSSI readings; the array is stored and returned uncopied.
 */
package com.zalrotix.api.monitoring.ble;

public abstract class Beacon {
   private final int[] rssis;

   Beacon(int[] rssis) {
      this.rssis = rssis;
   }

   public int[] getRssis() {
      return this.rssis;
   }
}
