/*
 * Immutable BeaconPoint that adds an identifier, built through its Builder and sent across a
 * Parcel. writeToParcel writes the base fields and then the identifier. CREATOR reads them back in
 * the same order through Builder.readFromParcel, and build() checks the identifier again.
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public final class TrackRPoint extends BeaconPoint {
   public static final Parcelable.Creator<TrackRPoint> CREATOR = new Parcelable.Creator<TrackRPoint>() {
      @Override
      public TrackRPoint createFromParcel(Parcel parcel) {
         // A point read this way still goes through build(), so a parcel holding a null or empty
         // identifier throws instead of producing a point.
         return (new TrackRPoint.Builder()).readFromParcel(parcel).build();
      }

      @Override
      public TrackRPoint[] newArray(int size) {
         return new TrackRPoint[size];
      }
   };
   private final String trackRId;

   private TrackRPoint(TrackRPoint.Builder builder) {
      super(builder);
      // The identifier is upper-cased with a fixed English locale, so a setting such as "ab12c" is
      // stored and returned as "AB12C" on any device.
      this.trackRId = builder.trackRId.toUpperCase(Locale.ENGLISH);
   }

   public String getTrackRId() {
      return this.trackRId;
   }

   @Override
   public String toString() {
      return "TrackRPoint[id=" + this.getId() + ",name=" + this.getName() + ",latitude=" + this.getLatitude() + ",longitude=" + this.getLongitude() + ",trackRId=" + this.getTrackRId() + "]";
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeString(this.trackRId);
   }

   public static final class Builder extends BeaconPoint.Builder {
      private String trackRId = null;

      @Override
      GeoPoint.Builder fromParcel(Parcel parcel) {
         // The base builder's parcel hook is sent to the subclass reader, so the trailing
         // identifier is read as well.
         return this.readFromParcel(parcel);
      }

      TrackRPoint.Builder readFromParcel(Parcel parcel) {
         super.fromParcel(parcel);
         this.trackRId = parcel.readString();
         return this;
      }

      @Override
      public TrackRPoint build() {
         // The field starts as null, so build() fails when setTrackRId was never called, and it
         // also fails for an empty value read from a parcel.
         if(TextUtils.isEmpty(this.trackRId)) {
            throw new IllegalArgumentException("trackRId must not be null or empty.");
         } else {
            return new TrackRPoint(this);
         }
      }

      public TrackRPoint.Builder setTrackRId(String trackRId) {
         if(TextUtils.isEmpty(trackRId)) {
            throw new IllegalArgumentException("trackRId must not be null or empty.");
         } else {
            this.trackRId = trackRId;
            return this;
         }
      }
   }
}
