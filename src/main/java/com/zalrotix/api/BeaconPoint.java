package com.zalrotix.api;

import android.os.Parcel;

/**
 * ビーコンのポイント情報の基底クラスです.
 */
public abstract class BeaconPoint extends GeoPoint {

    BeaconPoint(final Builder<?, ?> builder) {
        super(builder);
    }

    public static abstract class Builder<P extends BeaconPoint, B extends Builder> extends GeoPoint.Builder<P, B> {

        Builder() {
        }

        /**
         * Reads the common fields; subclasses call this first and then read their own fields.
         */
        GeoPoint.Builder fromParcel(final Parcel in) {
            return super.readFromParcel(in);
        }
    }
}
