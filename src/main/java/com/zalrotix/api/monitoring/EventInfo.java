/*
 * Declares a detected event's point and the time it happened.
 */
package com.zalrotix.api.monitoring;

import com.zalrotix.api.GeoPoint;

import java.util.Date;

/**
 * 検知器が通知するイベントの情報です.
 */
public interface EventInfo {

    GeoPoint getPoint();

    Date getTimestamp();
}
