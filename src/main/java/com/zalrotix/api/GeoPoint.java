/*
 * Immutable base for named map points, built through a generic Builder that subclasses extend with
 * their own point and builder types. The Builder starts with id 0, NaN coordinates and tracked
 * off, and checks id and name as they are set. The constructor checks them again, so no point
 * exists with a non-positive id or an empty name. Equality and hashing use only the id and the
 * exact runtime class. writeToParcel and Builder.readFromParcel share one field order, so a
 * subclass can restore a point by reading a parcel into a builder.
 */
package com.zalrotix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public abstract class GeoPoint implements Parcelable, Serializable {

    private final long id;

    private final String name;

    private final double latitude;

    private final double longitude;

    private final String[] tags;

    private final boolean tracked;

    private final String locationCode;

    /**
     * Re-checks the builder because id and name start unset (0 and null), so calling build()
     * without setId or setName fails here.
     */
    GeoPoint(final Builder<?, ?> builder) {
        if (builder.id <= 0) {
            throw new IllegalArgumentException("Id must set value.");
        }
        if (TextUtils.isEmpty(builder.name)) {
            throw new IllegalArgumentException("name must not be null or empty.");
        }

        this.id = builder.id;
        this.name = builder.name;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.tags = builder.tags;
        this.tracked = builder.tracked;
        this.locationCode = builder.locationCode;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof makes two subclasses with the same id
        // unequal; within one class only the id counts, and name or coordinates are ignored.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        GeoPoint that = (GeoPoint) obj;
        return id == that.id;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String[] getTags() {
        return tags;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, which keeps it consistent
        // with equals; for example, id 1 gives 1.
        return (int) (id ^ (id >>> 32));
    }

    public boolean isTracked() {
        return tracked;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeStringArray(this.tags);
        // The tracked flag travels as one byte, and readFromParcel treats any non-zero byte as
        // true.
        dest.writeByte(tracked ? (byte) 1 : (byte) 0);
        dest.writeString(this.locationCode);
    }

    public static abstract class Builder<P extends GeoPoint, B extends Builder> {

        private long id = 0;

        private String name = null;

        /**
         * NaN marks a coordinate that was never set; nothing rejects it at build time.
         */
        private double latitude = Double.NaN;

        private double longitude = Double.NaN;

        private String[] tags = null;

        private boolean tracked = false;

        private String locationCode;

        Builder() {
        }

        public abstract P build();

        public B setId(final long id) {
            if (id <= 0) {
                throw new IllegalArgumentException("id must be greater than 0.");
            }
            this.id = id;
            // The unchecked cast returns the concrete builder type, so chained setters keep
            // subclass methods available.
            return (B) this;
        }

        public B setLatitude(final double latitude) {
            this.latitude = latitude;
            return (B) this;
        }

        public B setLocationCode(final String locationCode) {
            this.locationCode = locationCode;
            return (B) this;
        }

        public B setLongitude(final double longitude) {
            this.longitude = longitude;
            return (B) this;
        }

        public B setName(final String name) {
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("name must not be null or empty.");
            }
            this.name = name;
            return (B) this;
        }

        public B setTags(final String[] tags) {
            this.tags = tags;
            return (B) this;
        }

        public B setTracked(final boolean tracked) {
            this.tracked = tracked;
            return (B) this;
        }

        /**
         * Reads fields in the exact order writeToParcel wrote them; because it goes through the
         * setters, a parcel carrying id 0 or an empty name throws IllegalArgumentException.
         */
        B readFromParcel(final Parcel in) {
            setId(in.readLong());
            setName(in.readString());
            setLatitude(in.readDouble());
            setLongitude(in.readDouble());
            setTags(in.createStringArray());
            setTracked(in.readByte() != 0);
            setLocationCode(in.readString());
            return (B) this;
        }

    }

}
