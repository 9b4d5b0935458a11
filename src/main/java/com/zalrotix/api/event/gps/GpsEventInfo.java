/*
 * Adds a timestamp and the GPS point to the shared event information type.
 */
package com.zalrotix.api.event.gps;

import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.event.EventInfo;

import java.util.Date;

/**
 * GPSのポイントで発生したイベントの情報です.
 */
public interface GpsEventInfo extends EventInfo {

    Date getTimestamp();

    GpsPoint getPoint();
}
