// Test-time stand-in for the annotation plugin's Symbol: position, icon and sort key.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * No getters here, unlike the plugin's Symbol, which offers getLatLng.
 */
public class Symbol extends Annotation<Point> {
    private LatLng latLng;
    private final String iconImage;
    private Float symbolSortKey;

    Symbol(long id, SymbolOptions options) {
        super(id);
        latLng = options.latLng;
        iconImage = options.iconImage;
        symbolSortKey = options.symbolSortKey;
    }

    public void setLatLng(LatLng latLng) { this.latLng = latLng; }
    public void setSymbolSortKey(Float symbolSortKey) { this.symbolSortKey = symbolSortKey; }
}
