/*
 * Holds one GPS mesh event, the point and the time it happened, and carries it across a Parcel;
 * GpsMeshGeofencingImpl creates these for ENTER and EXIT.
 */
package com.zalrotix.core.geofencing.gpsmesh;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.event.gps.GpsEventInfo;

import java.util.Date;

/**
 * An event at a GPS mesh point.
 */
public final class GpsMeshEventInfo implements GpsEventInfo, Parcelable {

    public static final Creator<GpsMeshEventInfo> CREATOR = new Creator<GpsMeshEventInfo>() {
        @Override
        public GpsMeshEventInfo createFromParcel(final Parcel in) {
            // Reads the point and then the epoch milliseconds, the same order writeToParcel writes
            // them, so the two methods must change together.
            final GpsPoint point = GpsPoint.CREATOR.createFromParcel(in);
            return new GpsMeshEventInfo(point, new Date(in.readLong()));
        }

        @Override
        public GpsMeshEventInfo[] newArray(final int size) {
            return new GpsMeshEventInfo[size];
        }
    };

    private final GpsPoint point;
    private final Date timestamp;

    GpsMeshEventInfo(final GpsPoint point, final Date timestamp) {
        this.point = point;
        this.timestamp = timestamp;
    }

    @Override
    public GpsPoint getPoint() {
        return point;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Prints the point's own toString followed by the timestamp as epoch milliseconds.
        return "GpsMeshEventInfo[" + point + "," + timestamp.getTime() + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        point.writeToParcel(dest, flags);
        dest.writeLong(timestamp.getTime());
    }
}
