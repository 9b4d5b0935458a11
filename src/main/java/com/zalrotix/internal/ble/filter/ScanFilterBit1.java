/*
 * Decodes iBeacon manufacturer data into an IBeaconKey. It returns null when the data under APPLE
 * is missing, shorter than 23 bytes, or lacks the 0x02 0x15 prefix.
 */
package com.zalrotix.internal.ble.filter;

import com.zalrotix.internal.ble.BeaconKey;
import com.zalrotix.internal.ble.IBeaconKey;
import com.zalrotix.internal.ble.ScanFilter;
import com.zalrotix.internal.ble.ScanResult2;

import java.util.Locale;

/**
 * iBeacon (target bit 1): Apple manufacturer data 0x02 0x15, 16-byte UUID, 2-byte major, 2-byte
 * minor, 1-byte signed tx power.
 */
public final class ScanFilterBit1 implements ScanFilter {

    private static final int APPLE = 0x004C;

    @Override
    public BeaconKey apply(final ScanResult2 result) {
        final byte[] d = result.getRecord().getManufacturerSpecificData(APPLE);
        // 23 bytes = 2 prefix + 16 UUID + 2 major + 2 minor + 1 tx power, so the reads up to index
        // 22 stay in range.
        if (d == null || d.length < 23 || d[0] != 0x02 || d[1] != 0x15) {
            return null;
        }
        final StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            // Dashes before bytes 6, 8, 10 and 12 give the 8-4-4-4-12 hex grouping.
            if (i == 6 || i == 8 || i == 10 || i == 12) {
                uuid.append('-');
            }
            uuid.append(String.format(Locale.ENGLISH, "%02X", d[i] & 0xFF));
        }
        // Major and minor are unsigned big-endian 16-bit values, so 0x01 0x02 gives 258; tx power
        // stays signed, so 0xC5 gives -59.
        return new IBeaconKey(uuid.toString(), ((d[18] & 0xFF) << 8) | (d[19] & 0xFF),
                ((d[20] & 0xFF) << 8) | (d[21] & 0xFF), d[22]);
    }
}
