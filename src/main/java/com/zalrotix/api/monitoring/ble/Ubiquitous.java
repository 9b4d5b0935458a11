/*
 * Immutable ucode tag reading that adds the tag's code and transmit fields to Beacon's signal
 * strengths; instances are made only inside this package.
 */
package com.zalrotix.api.monitoring.ble;

import java.util.Locale;

/**
 * 検知したucodeタグです.
 */
public final class Ubiquitous extends Beacon {

    private final String ucode;
    private final int sendPower;
    private final int sendInterval;
    private final int sendCount;
    private final int version;
    private final boolean lowBattery;

    Ubiquitous(int[] rssis, String ucode, int sendPower, int sendInterval, int sendCount, int version, boolean lowBattery) {
        super(rssis);
        // Upper-cased with a fixed English locale so the stored code does not vary with the device
        // language; a null ucode throws NullPointerException here.
        this.ucode = ucode.toUpperCase(Locale.ENGLISH);
        this.sendPower = sendPower;
        this.sendInterval = sendInterval;
        this.sendCount = sendCount;
        this.version = version;
        this.lowBattery = lowBattery;
    }

    public String getUcode() {
        return ucode;
    }

    public int getSendPower() {
        return sendPower;
    }

    public int getSendInterval() {
        return sendInterval;
    }

    public int getSendCount() {
        return sendCount;
    }

    public int getVersion() {
        return version;
    }

    public boolean isLowBattery() {
        return lowBattery;
    }
}
