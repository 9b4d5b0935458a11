/*
 * Callback for single enter and exit events, batched range results as a list, and detector errors.
 */
package com.zalrotix.api.monitoring.ble;

import com.zalrotix.api.monitoring.EventInfo;

import java.util.List;

/**
 * {@link BeaconDetector}の検知結果の通知先です. イベントは{@link BeaconEventInfo}です.
 */
public interface BeaconDetectionListener {

    void onEnter(EventInfo eventInfo);

    void onExit(EventInfo eventInfo);

    void onRange(List<BeaconEventInfo> eventInfoList);

    void onError(BeaconDetector.Error error);
}
