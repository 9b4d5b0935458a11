/*
 * A point identified by a non-empty key, on top of the GeoPoint fields. The Builder rejects a null
 * or empty key both in setKey and in build. Parceling writes the GeoPoint fields and then the key,
 * and CREATOR reads them back in the same order.
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Wi-Fiアクセスポイントのポイント情報です. キーでスキャン結果と照合します.
 */
public final class WifiPoint extends GeoPoint {

    public static final Parcelable.Creator<WifiPoint> CREATOR = new Parcelable.Creator<WifiPoint>() {
        @Override
        public WifiPoint createFromParcel(final Parcel parcel) {
            final Builder builder = new Builder();
            builder.readFromParcel(parcel);
            // A null or empty key in the parcel makes setKey throw, so such a parcel cannot be
            // read.
            return builder.setKey(parcel.readString()).build();
        }

        @Override
        public WifiPoint[] newArray(final int size) {
            return new WifiPoint[size];
        }
    };

    /**
     * Never null or empty, because build checks it.
     */
    private final String key;

    private WifiPoint(final Builder builder) {
        super(builder);
        this.key = builder.key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "WifiPoint[id=" + getId() + ",name=" + getName() + ",key=" + key + "]";
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(key);
    }

    public static final class Builder extends GeoPoint.Builder<WifiPoint, Builder> {
        private String key;

        public Builder setKey(final String key) {
            if (TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException("key must not be null or empty.");
            }
            this.key = key;
            return this;
        }

        @Override
        public WifiPoint build() {
            // Catches a Builder whose setKey was never called.
            if (TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException("key must be set.");
            }
            return new WifiPoint(this);
        }
    }
}
