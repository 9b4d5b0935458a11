package com.zalrotix.api.internal.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Marshals a Parcelable to bytes for an intent extra, and back.
 */
public final class ParcelSerializer {

    private ParcelSerializer() {
    }

    public static byte[] toBytes(final Parcelable value) {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(value, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * @return the Parcelable, or null if the bytes hold none
     */
    public static Object fromBytes(final byte[] bytes, final ClassLoader loader) {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return parcel.readParcelable(loader);
        } catch (final RuntimeException e) {
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
