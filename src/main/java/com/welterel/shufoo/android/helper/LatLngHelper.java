/*
 * Flat-earth helpers that work in kilometres. getAwayCoordinate shifts a point by km offsets using
 * fixed km-per-degree factors. calcDistance approximates the distance between two points from the
 * GRS80 radii of curvature at their mean latitude.
 */
package com.welterel.shufoo.android.helper;

import com.google.android.gms.maps.model.LatLng;

public class LatLngHelper {

    /**
     * pi / 180, turning degrees into radians for the cosine in getDistanceOneDegreeLongitude.
     */
    private static final double RADIAN_COEFFICIENT = 0.017453293;
    private static final double GRS80_A = 6378137.000000;//地球の長半径[m]
    private static final double GRS80_M = 6335439.32708317;//長半径 × (1 - 第一離心率の二乗)[m]
    private static final double GRS80_E2 = 0.00669438002301188;//第一離心率の二乗

    private static final double DISTANCE_ONE_DEGREE_LATITUDE = 111.3194908;// 緯度1度あたりの距離(km)

    private LatLngHelper() {

    }

    /**
     * For example, at latitude 60 the cosine is 0.5, so one degree of longitude is about 55.66 km.
     */
    private static double getDistanceOneDegreeLongitude(double atLatitude) {
        // 1°の経度あたりの長さは緯度1°あたりの長さ * cos(atLatitude)で求める
        return DISTANCE_ONE_DEGREE_LATITUDE * Math.cos(atLatitude * RADIAN_COEFFICIENT);
    }

    /**
     * 基準値と距離(km)を元に緯度経度計算を行う
     * @param baseLatitude 基準値緯度
     * @param baseLongitude 基準値経度
     * @param xDistance [南 ← → 北] 距離(km)
     * @param yDistance [西 ← → 東] 距離(km)
     * @return 基準値から指定距離だけ離れた緯度経度
     */
    public static LatLng getAwayCoordinate(double baseLatitude, double baseLongitude, double xDistance, double yDistance) {
        double distanceOneDegreeLongitudeAtBaseLatitude = getDistanceOneDegreeLongitude(baseLatitude);
        // xDistance moves along latitude and yDistance along longitude. For example, 111.32 km
        // north from latitude 35 gives latitude 36. The longitude factor uses only the base
        // latitude; near the poles the cosine nears zero and the longitude shift grows without
        // bound.
        return new LatLng(baseLatitude + xDistance / DISTANCE_ONE_DEGREE_LATITUDE,
                baseLongitude + yDistance / distanceOneDegreeLongitudeAtBaseLatitude);
    }

    /**
     * 2点間の距離計算
     * @param beginLatitude
     * @param beginLongitude
     * @param endLatitude
     * @param endLongitude
     * @return 距離(km)
     */
    public static double calcDistance( double beginLatitude, double beginLongitude,
                                double endLatitude, double endLongitude ){
        // Holds the mean of both latitudes in radians. m and n below are the meridian and
        // prime-vertical radii of curvature at that latitude, in metres.
        double beginLatRad = deg2rad ( (beginLatitude + endLatitude) / 2);
        double sq = Math.sqrt ( 1.0 - GRS80_E2 * Math.pow(Math.sin(beginLatRad), 2));
        double m = GRS80_M / ( sq * sq * sq );
        double n = GRS80_A / sq;
        double lonB = deg2rad ( beginLongitude - endLongitude );
        double latB = deg2rad ( beginLatitude - endLatitude );
        // Treats the north-south arc latB*m and the east-west arc lonB*n*cos(lat) as legs of a
        // right triangle. The result is in metres, then divided by 1000 for km. The order of the
        // two points does not matter because the differences are squared.
        double s = Math.sqrt ( Math.pow(latB*m, 2) + Math.pow(lonB*n*Math.cos(beginLatRad), 2) );
        return s / 1000.0;
    }

    /**
     * ラジアンに変換
     * @param deg
     * @return
     */
    private static double deg2rad( double deg ) {
       return  deg * Math.PI / 180;
    }
}
