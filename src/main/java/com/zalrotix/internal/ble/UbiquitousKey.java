/*
 * Key for a tag decoded by ScanFilterBit2; only the ucode enters id(), so the advertised state
 * never affects equality.
 */
package com.zalrotix.internal.ble;

/**
 * A ucode tag: its ucode and the state it advertises.
 */
public final class UbiquitousKey extends BeaconKey {

    private final String ucode;
    /**
     * Holds the signed byte as sent, so 0xF6 arrives as -10.
     */
    private final int sendPower;
    /**
     * Already in milliseconds: ScanFilterBit2 multiplies the raw byte by 100, so a byte of 5 gives
     * 500.
     */
    private final int sendInterval;
    /**
     * sendCount and version are unsigned bytes, from 0 to 255.
     */
    private final int sendCount;
    private final int version;
    /**
     * Bit 0 of the flags byte.
     */
    private final boolean lowBattery;

    public UbiquitousKey(final String ucode, final int sendPower, final int sendInterval, final int sendCount,
            final int version, final boolean lowBattery) {
        this.ucode = ucode;
        this.sendPower = sendPower;
        this.sendInterval = sendInterval;
        this.sendCount = sendCount;
        this.version = version;
        this.lowBattery = lowBattery;
    }

    @Override
    String id() {
        return "ub_" + ucode;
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
