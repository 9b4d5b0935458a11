/*
 * Immutable BeaconPoint that carries a ucode string and follows the same Builder and Parcel
 * pattern as its sibling. The base fields are written first and the ucode last. createFromParcel
 * reads them back in that order and validates them through build().
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public final class UbiquitousPoint extends BeaconPoint {
   public static final Parcelable.Creator<UbiquitousPoint> CREATOR = new Parcelable.Creator<UbiquitousPoint>() {
      @Override
      public UbiquitousPoint createFromParcel(Parcel parcel) {
         // If the read order drifted from writeToParcel, the ucode would be taken from the wrong
         // slot of the parcel.
         return (new UbiquitousPoint.Builder()).readFromParcel(parcel).build();
      }

      @Override
      public UbiquitousPoint[] newArray(int size) {
         return new UbiquitousPoint[size];
      }
   };
   private final String ucode;

   private UbiquitousPoint(UbiquitousPoint.Builder builder) {
      super(builder);
      // The ucode is stored upper-cased with the English locale, so "u0a1" is stored as "U0A1"
      // whatever the device locale is.
      this.ucode = builder.ucode.toUpperCase(Locale.ENGLISH);
   }

   public String getUcode() {
      return this.ucode;
   }

   @Override
   public String toString() {
      return "UbiquitousPoint[id=" + this.getId() + ",name=" + this.getName() + ",latitude=" + this.getLatitude() + ",longitude=" + this.getLongitude() + ",ucode=" + this.getUcode() + "]";
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeString(this.ucode);
   }

   public static final class Builder extends BeaconPoint.Builder {
      private String ucode = null;

      @Override
      GeoPoint.Builder fromParcel(Parcel parcel) {
         // A call made through the GeoPoint.Builder type still ends in readFromParcel, so the
         // extra string is consumed.
         return this.readFromParcel(parcel);
      }

      UbiquitousPoint.Builder readFromParcel(Parcel parcel) {
         super.fromParcel(parcel);
         this.ucode = parcel.readString();
         return this;
      }

      @Override
      public UbiquitousPoint build() {
         // The ucode starts as null and a parcel can hold an empty string, so this check covers
         // both a missing setUcode call and bad parcel data.
         if(TextUtils.isEmpty(this.ucode)) {
            throw new IllegalArgumentException("Ucode must not be null or empty.");
         } else {
            return new UbiquitousPoint(this);
         }
      }

      public UbiquitousPoint.Builder setUcode(String ucode) {
         if(TextUtils.isEmpty(ucode)) {
            throw new IllegalArgumentException("ucode must not be null or empty.");
         } else {
            this.ucode = ucode;
            return this;
         }
      }
   }
}
