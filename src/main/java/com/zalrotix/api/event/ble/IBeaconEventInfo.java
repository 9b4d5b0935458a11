package com.zalrotix.api.event.ble;

import com.zalrotix.api.IBeaconPoint;

/**
 * iBeaconジオフェンスのイベントに関する情報を持つクラス
 */
public interface IBeaconEventInfo extends BeaconEventInfo {
	/** イベント発生エリア */
	IBeaconPoint getPoint();
}
