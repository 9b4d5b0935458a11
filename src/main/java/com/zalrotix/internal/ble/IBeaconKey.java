/*
 * Key for an iBeacon decoded by ScanFilterBit1; only uuid, major and minor decide equality.
 */
package com.zalrotix.internal.ble;

/**
 * An iBeacon: proximity UUID, major, minor and its calibrated tx power.
 */
public final class IBeaconKey extends BeaconKey {

    private final String uuid;
    private final int major;
    private final int minor;
    /**
     * Not part of id(), so sightings of one beacon with different tx power give equal keys.
     */
    private final int txPower;

    public IBeaconKey(final String uuid, final int major, final int minor, final int txPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    @Override
    String id() {
        // For example, major 1 and minor 2 give "ib_<uuid>_1_2".
        return "ib_" + uuid + "_" + major + "_" + minor;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }
}
