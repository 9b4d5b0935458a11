/*
 * A point identified by iBeacon uuid, major and minor on top of the common point fields. The
 * Builder requires a non-empty uuid, and the constructor upper-cases it. Parceling writes the base
 * fields, then uuid, major and minor, and the Builder reads them back in that order before build
 * checks the uuid.
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * iBeaconのポイント情報です.
 */
public final class IBeaconPoint extends BeaconPoint {

    public static final Parcelable.Creator<IBeaconPoint> CREATOR = new Parcelable.Creator<IBeaconPoint>() {
        @Override
        public IBeaconPoint createFromParcel(final Parcel parcel) {
            // readFromParcel fills every field, and build then rejects a missing or empty uuid.
            return new Builder().readFromParcel(parcel).build();
        }

        @Override
        public IBeaconPoint[] newArray(final int size) {
            return new IBeaconPoint[size];
        }
    };

    private final String uuid;
    private final int major;
    private final int minor;

    private IBeaconPoint(final Builder builder) {
        super(builder);
        // Locale.ENGLISH keeps case rules independent of the device locale, so "abcd" always
        // becomes "ABCD"; build has already ensured uuid is not null.
        this.uuid = builder.uuid.toUpperCase(Locale.ENGLISH);
        this.major = builder.major;
        this.minor = builder.minor;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return "IBeaconPoint[id=" + getId() + ",name=" + getName() + ",uuid=" + uuid + ",major=" + major + ",minor=" + minor + "]";
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(uuid);
        parcel.writeInt(major);
        parcel.writeInt(minor);
    }

    public static final class Builder extends BeaconPoint.Builder {
        private String uuid;
        private int major;
        private int minor;

        @Override
        GeoPoint.Builder fromParcel(final Parcel parcel) {
            return readFromParcel(parcel);
        }

        Builder readFromParcel(final Parcel parcel) {
            // super.fromParcel reads the fields shared by all points; calling this.fromParcel here
            // would loop back into this method.
            super.fromParcel(parcel);
            uuid = parcel.readString();
            major = parcel.readInt();
            minor = parcel.readInt();
            return this;
        }

        public Builder setUuid(final String uuid) {
            if (TextUtils.isEmpty(uuid)) {
                throw new IllegalArgumentException("uuid must not be null or empty.");
            }
            this.uuid = uuid;
            return this;
        }

        /**
         * Major and minor are stored as given, with no range check.
         */
        public Builder setMajor(final int major) {
            this.major = major;
            return this;
        }

        public Builder setMinor(final int minor) {
            this.minor = minor;
            return this;
        }

        @Override
        public IBeaconPoint build() {
            // Also guards the constructor, which calls toUpperCase on uuid.
            if (TextUtils.isEmpty(uuid)) {
                throw new IllegalArgumentException("uuid must not be null or empty.");
            }
            return new IBeaconPoint(this);
        }
    }
}
