/*
 * Holds one iBeacon event (the point, when it happened, the RSSIs gathered and the advertised tx
 * power) and carries it across a Parcel; the getters hand back the stored values unchanged.
 */
package com.zalrotix.core.geofencing.ble;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrotix.api.IBeaconPoint;
import com.zalrotix.api.event.ble.IBeaconEventInfo;

import java.util.Date;

/**
 * An event at an iBeacon point of a genre.
 */
public final class BleGenreEventInfo implements IBeaconEventInfo, Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them: the point, then the timestamp as
     * epoch milliseconds, then the RSSI array, then tx power. Changing one side without the other
     * misreads every later field.
     */
    public static final Creator<BleGenreEventInfo> CREATOR = new Creator<BleGenreEventInfo>() {
        @Override
        public BleGenreEventInfo createFromParcel(final Parcel in) {
            final IBeaconPoint point = IBeaconPoint.CREATOR.createFromParcel(in);
            return new BleGenreEventInfo(point, new Date(in.readLong()), in.createIntArray(), in.readInt());
        }

        @Override
        public BleGenreEventInfo[] newArray(final int size) {
            return new BleGenreEventInfo[size];
        }
    };

    private final IBeaconPoint point;
    private final Date timestamp;
    private final int[] rssis;
    private final int txPower;

    BleGenreEventInfo(final IBeaconPoint point, final Date timestamp, final int[] rssis, final int txPower) {
        this.point = point;
        this.timestamp = timestamp;
        this.rssis = rssis;
        this.txPower = txPower;
    }

    @Override
    public IBeaconPoint getPoint() {
        return point;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public int[] getRssis() {
        // Returns the stored array itself, so changes a caller makes to it show in this event.
        return rssis;
    }

    @Override
    public int getTxPower() {
        return txPower;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        point.writeToParcel(dest, flags);
        dest.writeLong(timestamp.getTime());
        dest.writeIntArray(rssis);
        dest.writeInt(txPower);
    }
}
