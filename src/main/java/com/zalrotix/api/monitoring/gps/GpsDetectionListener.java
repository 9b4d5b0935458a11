/*
 * Declares three callbacks: enter and exit receive an EventInfo, and onError receives the
 * detector's own Error value.
 */
package com.zalrotix.api.monitoring.gps;

import com.zalrotix.api.monitoring.EventInfo;

/**
 * {@link GpsDetector}の検知結果の通知先です. イベントは{@link GpsEventInfo}です.
 */
public interface GpsDetectionListener {

    void onEnter(EventInfo eventInfo);

    void onExit(EventInfo eventInfo);

    void onError(GpsDetector.Error error);
}
