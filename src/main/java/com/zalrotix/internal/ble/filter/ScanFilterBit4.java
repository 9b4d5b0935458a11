package com.zalrotix.internal.ble.filter;

import android.os.ParcelUuid;

import com.zalrotix.internal.ble.BeaconKey;
import com.zalrotix.internal.ble.ScanFilter;
import com.zalrotix.internal.ble.ScanResult2;
import com.zalrotix.internal.ble.TrackRKey;

import java.util.List;

/**
 * TrackR tracker (target bit 4): advertises the tracker service {@value #SERVICE}; its id is the
 * device address, its tx power the record's tx power level.
 */
public final class ScanFilterBit4 implements ScanFilter {

    static final String SERVICE = "00000f3e-0000-1000-8000-00805f9b34fb";

    @Override
    public BeaconKey apply(final ScanResult2 result) {
        final List<ParcelUuid> services = result.getRecord().getServiceUuids();
        if (services == null || result.getAddress() == null || !services.contains(ParcelUuid.fromString(SERVICE))) {
            return null;
        }
        return new TrackRKey(result.getAddress(), result.getRecord().getTxPowerLevel());
    }
}
