/*
 * Immutable value passed to GPS listeners, pairing the watched point with the time the enter or
 * exit was detected; GpsDetector creates it with the current time.
 */
package com.zalrotix.api.monitoring.gps;

import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.monitoring.EventInfo;

import java.util.Date;

/**
 * 監視イベントが発生した際に通知される、GPSトラッキングに関するイベント情報です。
 *
 */
public final class GpsEventInfo implements EventInfo {
    private final GpsPoint point;
    private final Date timestamp;

    /**
     * Point and timestamp are stored as given, with no null check, and returned unchanged by the
     * getters.
     */
    GpsEventInfo(GpsPoint point, Date timestamp) {
        this.point = point;
        this.timestamp = timestamp;
    }

    /**
     * {@inheritDoc}
     *
     * @return 監視対象とするGPSポイント
     */
    @Override
    public GpsPoint getPoint() {
        return this.point;
    }

    /**
     * {@inheritDoc}
     *
     * @return イベント発生時刻
     */
    @Override
    public Date getTimestamp() {
        return timestamp;
    }
}
