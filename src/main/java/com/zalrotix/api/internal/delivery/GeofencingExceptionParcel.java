/*
 * Wraps a GeofencingException so it can cross a Parcel: writeToParcel stores the error code and
 * then the message, and CREATOR builds a new exception from them, so only those two values survive
 * the trip.
 */
package com.zalrotix.api.internal.delivery;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrotix.api.GeofencingException;

/**
 * Carries a GeofencingException (its code and message) in the exception extra of a delivered intent.
 */
public final class GeofencingExceptionParcel implements Parcelable {

    public static final Creator<GeofencingExceptionParcel> CREATOR = new Creator<GeofencingExceptionParcel>() {
        @Override
        public GeofencingExceptionParcel createFromParcel(final Parcel in) {
            // Read into a local first because the parcel holds the code before the message, while
            // the constructor takes the message first.
            final int error = in.readInt();
            return new GeofencingExceptionParcel(new GeofencingException(in.readString(), error));
        }

        @Override
        public GeofencingExceptionParcel[] newArray(final int size) {
            return new GeofencingExceptionParcel[size];
        }
    };

    private final GeofencingException exception;

    public GeofencingExceptionParcel(final GeofencingException exception) {
        this.exception = exception;
    }

    public GeofencingException getException() {
        return exception;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This write order must stay the same as the read order in CREATOR, or the code and
        // message are misparsed.
        dest.writeInt(exception.getError());
        dest.writeString(exception.getMessage());
    }
}
