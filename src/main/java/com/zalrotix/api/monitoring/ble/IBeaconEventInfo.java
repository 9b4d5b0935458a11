/*
 * Event info for an iBeacon point; everything goes to BeaconEventInfo, and getPoint casts the
 * stored point back to IBeaconPoint, the type the constructor accepts.
 */
package com.zalrotix.api.monitoring.ble;

import com.zalrotix.api.IBeaconPoint;

import java.util.Date;

/**
 * 監視イベントが発生した際に通知される、IBeaconに関するイベント情報です。
 */
public class IBeaconEventInfo extends BeaconEventInfo {
    IBeaconEventInfo(IBeaconPoint point, Date timestamp, int[] rssis, int txPower) {
        super(point, timestamp, rssis, txPower);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBeaconPoint getPoint() {
        return (IBeaconPoint)super.getPoint();
    }
}
