/*
 * Adds onRange to the generic listener, which receives the list of beacon events from each scan.
 */
package com.zalrotix.api.util.geofencing;

import com.zalrotix.api.monitoring.ble.BeaconEventInfo;

import java.util.List;

/**
 * ビーコンのジオフェンシングの通知先です. 範囲内のビーコンもスキャンごとに通知されます.
 */
public interface BeaconGeofencingListener extends GeofencingListener<BeaconEventInfo> {

    void onRange(List<BeaconEventInfo> eventInfoList);
}
