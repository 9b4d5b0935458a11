/*
 * Key for a tracker found by ScanFilterBit4, whose id is the device address.
 */
package com.zalrotix.internal.ble;

/**
 * A TrackR tracker: its id and tx power.
 */
public final class TrackRKey extends BeaconKey {

    private final String id;
    private final int txPower;

    public TrackRKey(final String id, final int txPower) {
        this.id = id;
        this.txPower = txPower;
    }

    @Override
    String id() {
        // Only the id decides equality; txPower is carried along.
        return "tb_" + id;
    }

    public String getId() {
        return id;
    }

    public int getTxPower() {
        return txPower;
    }
}
