package jp.co.belralor.android.maps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The datum conversion the app applies before sending coordinates (WGS84 -> Tokyo datum). */
public class MapUtilTest {

    /** WGS84 points and their Tokyo-datum coordinates (published three-parameter shift, metre level). */
    private static final double[][] POINTS = {
            // Tokyo Station
            {35.681236, 139.767125, 35.678009, 139.770334},
            // Sapporo Station
            {43.068661, 141.350755, 43.066197, 141.354436},
    };

    @Test
    public void wgsToTkyShiftsKnownPointsAndTkyToWgsReturnsThem() {
        for (double[] p : POINTS) {
            GeoPoint tky = MapUtil.wgsToTky(new GeoPoint(p[0], p[1]));
            assertEquals(p[2], tky.lat, 1e-4);
            assertEquals(p[3], tky.lng, 1e-4);
            GeoPoint back = MapUtil.tkyToWgs(tky);
            assertEquals(p[0], back.lat, 1e-5);
            assertEquals(p[1], back.lng, 1e-5);
        }
    }
}
