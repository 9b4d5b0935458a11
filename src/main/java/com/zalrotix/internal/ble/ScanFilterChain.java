package com.zalrotix.internal.ble;

import java.util.ArrayList;
import java.util.List;

/**
 * Tries its filters in the order they were added; the first that recognizes an advertisement
 * gives its key.
 */
public final class ScanFilterChain {

    private final List<ScanFilter> filters = new ArrayList<>();

    public void add(final ScanFilter filter) {
        filters.add(filter);
    }

    public BeaconKey apply(final ScanResult2 result) {
        for (final ScanFilter filter : filters) {
            final BeaconKey key = filter.apply(result);
            if (key != null) {
                return key;
            }
        }
        return null;
    }
}
