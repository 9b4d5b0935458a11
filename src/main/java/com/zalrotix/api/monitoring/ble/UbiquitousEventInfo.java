/*
 * Event info for a TUAG point: point, timestamp, RSSI samples and transmit power go to
 * BeaconEventInfo, while the send interval in seconds, send count, low-battery flag and format
 * version are held here and returned by plain getters.
 */
package com.zalrotix.api.monitoring.ble;

import com.zalrotix.api.UbiquitousPoint;

import java.util.Date;

/**
 * 監視イベントが発生した際に通知される、TUAGに関するイベント情報です。
 *
 */
public final class UbiquitousEventInfo extends BeaconEventInfo {
    private final int sendInterval;
    private final int sendCount;
    private final boolean lowBattery;
    private final int version;

    /**
     * The four TUAG-specific values are stored as given, with no range check, so zero or negative
     * values pass through to the getters.
     */
    UbiquitousEventInfo(UbiquitousPoint point, Date timestamp, int[] rssis, int txPower,int sendInterval, int sendCount, boolean lowBattery, int version) {
        super(point, timestamp, rssis, txPower);
        this.sendInterval = sendInterval;
        this.sendCount = sendCount;
        this.lowBattery = lowBattery;
        this.version = version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UbiquitousPoint getPoint() {
        return (UbiquitousPoint)super.getPoint();
    }

    /**
     * TUAGの送信回数を取得します。
     *
     * @return 送信回数
     */
    public int getSendCount() {
        return sendCount;
    }

    /**
     * TUAGの送信間隔(s)を取得します。
     *
     * @return 送信間隔(s)
     */
    public int getSendInterval() {
        return sendInterval;
    }

    /**
     * TUAGのフォーマットバージョンを取得します。
     *
     * @return フォーマットのバージョン
     */
    public int getVersion() {
        return version;
    }

    /**
     * TUAGの電池残量を判定します。
     *
     * @return 電池残量が少ない場合はtrue
     */
    public boolean isLowBattery() {
        return lowBattery;
    }
}
