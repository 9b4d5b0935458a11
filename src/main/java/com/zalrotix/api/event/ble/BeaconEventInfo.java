package com.zalrotix.api.event.ble;

import com.zalrotix.api.BeaconPoint;
import com.zalrotix.api.event.EventInfo;

import java.util.Date;

/**
 * BLEビーコンジオフェンスのイベントに関する情報を持つクラス
 */
public interface BeaconEventInfo extends EventInfo {
	/** イベント発生日時 */
	Date getTimestamp();

	/** イベント発生エリア */
	BeaconPoint getPoint();

	/** 検知した信号強度 [dBm] */
	int[] getRssis();

	/** 送信電力 */
	int getTxPower();
}
