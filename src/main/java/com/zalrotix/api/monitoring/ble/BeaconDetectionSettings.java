/*
 * Immutable scan settings made through Builder. They hold a scan interval in milliseconds and a
 * bit mask of target types, combined with OR from the TARGET_ constants. Only code in this package
 * can read them back through the package-private getters.
 */
package com.zalrotix.api.monitoring.ble;

public final class BeaconDetectionSettings {
   /**
    * The value 7 is 1|2|4, the union of all three TARGET_ flags.
    */
   private static final int allTargetTypes = 7;
   private static final long defaultScanInterval = 1500L;
   public static final int TARGET_IBEACON = 1;
   public static final int TARGET_TRACKR = 4;
   public static final int TARGET_UBIQUITOUS = 2;
   private long scanInterval;
   private int targetTypes;

   private BeaconDetectionSettings(BeaconDetectionSettings.Builder builder) {
      this.scanInterval = builder.scanInterval;
      this.targetTypes = builder.targetTypes;
   }

   long getScanInterval() {
      return this.scanInterval;
   }

   int getTargetTypes() {
      return this.targetTypes;
   }

   public static final class Builder {
      private long scanInterval = defaultScanInterval;
      private int targetTypes;

      public BeaconDetectionSettings build() {
         // targetTypes starts at 0, so build() throws unless setTargetTypes succeeded. A mask
         // needs at least one bit inside 7: 8 is rejected, while 9 passes because 9&7 is 1.
         if(this.targetTypes == 0 || (this.targetTypes & allTargetTypes) == 0) {
            throw new IllegalArgumentException("All types are disabled. Enable at least one.");
         } else {
            return new BeaconDetectionSettings(this);
         }
      }

      public BeaconDetectionSettings.Builder setScanInterval(long interval) {
         // 1500 is both the default and the floor, so 1499 throws and 1500 is accepted.
         if(interval < defaultScanInterval) {
            throw new IllegalArgumentException("interval must be greater than or equal to 1500 ms");
         } else {
            this.scanInterval = interval;
            return this;
         }
      }

      public BeaconDetectionSettings.Builder setTargetTypes(int targetTypes) {
         if(targetTypes == 0 || (targetTypes & allTargetTypes) == 0) {
            throw new IllegalArgumentException("All types are disabled. Enable at least one.");
         } else {
            this.targetTypes = targetTypes;
            return this;
         }
      }
   }
}
