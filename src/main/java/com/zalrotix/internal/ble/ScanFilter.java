package com.zalrotix.internal.ble;

/**
 * Recognizes one kind of beacon in an advertisement.
 */
public interface ScanFilter {

    /**
     * @return the beacon's key, or null when the advertisement is not of this kind
     */
    BeaconKey apply(ScanResult2 result);
}
