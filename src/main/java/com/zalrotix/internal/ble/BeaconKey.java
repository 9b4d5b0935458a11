package com.zalrotix.internal.ble;

/**
 * Identifies one beacon found in advertisements; equal keys are the same beacon.
 */
public abstract class BeaconKey {

    /** The identifying fields, e.g. "ib_<uuid>_<major>_<minor>". */
    abstract String id();

    @Override
    public final boolean equals(final Object other) {
        return other instanceof BeaconKey && id().equals(((BeaconKey) other).id());
    }

    @Override
    public final int hashCode() {
        return id().hashCode();
    }
}
