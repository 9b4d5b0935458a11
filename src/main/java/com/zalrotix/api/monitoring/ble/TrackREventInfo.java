/*
 * Event info for a TrackR point; construction is delegated to BeaconEventInfo, and getPoint casts
 * the stored point back to TrackRPoint.
 */
package com.zalrotix.api.monitoring.ble;

import com.zalrotix.api.TrackRPoint;

import java.util.Date;

/**
 * 監視イベントが発生した際に通知される、TrackRに関するイベント情報です。
 */
public final class TrackREventInfo extends BeaconEventInfo {
    TrackREventInfo(TrackRPoint point, Date timestamp, int[] rssis, int txPower) {
        super(point, timestamp, rssis, txPower);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrackRPoint getPoint() {
        return (TrackRPoint)super.getPoint();
    }
}
