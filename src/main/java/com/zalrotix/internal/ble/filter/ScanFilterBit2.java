package com.zalrotix.internal.ble.filter;

import com.zalrotix.internal.ble.BeaconKey;
import com.zalrotix.internal.ble.ScanFilter;
import com.zalrotix.internal.ble.ScanResult2;
import com.zalrotix.internal.ble.UbiquitousKey;

import java.util.Locale;

/**
 * ucode tag (target bit 2): manufacturer data of company {@value #UCODE_COMPANY}: 16-byte ucode,
 * signed send power (dBm), send interval (100 ms units), send count, version, flags (bit 0 = low
 * battery).
 */
public final class ScanFilterBit2 implements ScanFilter {

    static final int UCODE_COMPANY = 0x0168;

    @Override
    public BeaconKey apply(final ScanResult2 result) {
        final byte[] d = result.getRecord().getManufacturerSpecificData(UCODE_COMPANY);
        if (d == null || d.length < 21) {
            return null;
        }
        final StringBuilder ucode = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            ucode.append(String.format(Locale.ENGLISH, "%02X", d[i] & 0xFF));
        }
        return new UbiquitousKey(ucode.toString(), d[16], (d[17] & 0xFF) * 100, d[18] & 0xFF, d[19] & 0xFF, (d[20] & 1) != 0);
    }
}
