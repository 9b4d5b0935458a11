/*
 * Declares three callbacks: enter and exit receive an EventInfo, and onError receives the
 * WifiDetector's own Error value.
 */
package com.zalrotix.api.monitoring.wifi;

import com.zalrotix.api.monitoring.EventInfo;

/**
 * {@link WifiDetector}の検知結果の通知先です. イベントは{@link WifiEventInfo}です.
 */
public interface WifiDetectionListener {

    void onEnter(EventInfo eventInfo);

    void onExit(EventInfo eventInfo);

    void onError(WifiDetector.Error error);
}
