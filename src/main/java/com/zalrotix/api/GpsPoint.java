/*
 * A point given by its GeoPoint fields plus a radius in metres. The Builder accepts only a
 * positive radius, and build fails if none was set. Parceling writes the GeoPoint fields and then
 * the radius, and CREATOR reads them back in the same order.
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * GPSのポイント情報(中心の緯度経度と半径)です.
 */
public final class GpsPoint extends GeoPoint {

    public static final Parcelable.Creator<GpsPoint> CREATOR = new Parcelable.Creator<GpsPoint>() {
        @Override
        public GpsPoint createFromParcel(final Parcel parcel) {
            // The read order has to mirror writeToParcel: base fields first, then the radius; a
            // parceled radius of zero or less makes setRadius throw.
            Builder builder = new Builder();
            builder.readFromParcel(parcel);
            builder.setRadius(parcel.readFloat());
            return builder.build();
        }

        @Override
        public GpsPoint[] newArray(final int size) {
            return new GpsPoint[size];
        }
    };

    /**
     * Greater than 0 for any instance, because build checks it.
     */
    private final float radius;

    private GpsPoint(final Builder builder) {
        super(builder);
        this.radius = builder.radius;
    }

    /**
     * @return 半径(メートル)
     */
    public float getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "GpsPoint[id=" + getId() + ",name=" + getName() + ",latitude=" + getLatitude()
                + ",longitude=" + getLongitude() + ",radius=" + radius + "]";
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeFloat(radius);
    }

    public static final class Builder extends GeoPoint.Builder<GpsPoint, Builder> {
        private float radius;

        public Builder setRadius(final float radius) {
            if (radius <= 0) {
                throw new IllegalArgumentException("radius must be greater than 0.");
            }
            this.radius = radius;
            return this;
        }

        @Override
        public GpsPoint build() {
            // The radius stays at 0 when setRadius was never called, so build throws.
            if (radius <= 0) {
                throw new IllegalArgumentException("radius must be set.");
            }
            return new GpsPoint(this);
        }
    }
}
