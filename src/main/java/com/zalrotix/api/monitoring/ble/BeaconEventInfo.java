/*
 * Holds one beacon event's point, time, RSSI readings and transmit power for the type-specific
 * event subclasses.
 */
package com.zalrotix.api.monitoring.ble;

import androidx.annotation.Nullable;

import com.zalrotix.api.BeaconPoint;
import com.zalrotix.api.monitoring.EventInfo;

import java.util.Date;

public abstract class BeaconEventInfo implements EventInfo {
    private final BeaconPoint point;
    private final Date timestamp;
    private final int txPower;
    private final int[] rssis;

    BeaconEventInfo(BeaconPoint point, Date timestamp, int[] rssis, int txPower) {
        this.point = point;
        // The time is copied both here and in getTimestamp, so callers cannot change it; the RSSI
        // array is stored and returned without a copy and is null for events built without a
        // beacon.
        this.timestamp = new Date(timestamp.getTime());
        this.rssis = rssis;
        this.txPower = txPower;
    }

    @Override
    public BeaconPoint getPoint() {
        return point;
    }

    @Nullable
    public int[] getRssis() {
        return rssis;
    }

    @Override
    public Date getTimestamp() {
        return new Date(this.timestamp.getTime());
    }

    public int getTxPower() {
        return txPower;
    }
}
