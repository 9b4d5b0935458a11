/*
 * Wraps a GeofencingResult for a Parcel by delegating both ways to the result's own format:
 * writeToParcel calls the result's writeToParcel and CREATOR calls GeofencingResult.CREATOR,
 * adding no bytes of its own.
 */
package com.zalrotix.api.internal.delivery;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrotix.api.GeofencingResult;

/**
 * Carries a GeofencingResult in the result extra of a delivered intent.
 */
public final class GeofencingResultParcel implements Parcelable {

    public static final Creator<GeofencingResultParcel> CREATOR = new Creator<GeofencingResultParcel>() {
        @Override
        public GeofencingResultParcel createFromParcel(final Parcel in) {
            return new GeofencingResultParcel(GeofencingResult.CREATOR.createFromParcel(in));
        }

        @Override
        public GeofencingResultParcel[] newArray(final int size) {
            return new GeofencingResultParcel[size];
        }
    };

    private final GeofencingResult result;

    public GeofencingResultParcel(final GeofencingResult result) {
        this.result = result;
    }

    public GeofencingResult getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The wrapped result must be non-null here, since it is dereferenced without a check while
        // the constructor accepts null.
        result.writeToParcel(dest, flags);
    }
}
