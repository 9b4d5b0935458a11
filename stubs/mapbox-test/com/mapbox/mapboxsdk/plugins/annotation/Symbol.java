// Test-time stand-in for the annotation plugin's Symbol: position, icon and sort key.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol extends Annotation<Point> {
    private LatLng latLng;
    private String iconImage;
    private Float symbolSortKey;

    Symbol(long id, SymbolOptions options) {
        super(id);
        latLng = options.getLatLng();
        iconImage = options.getIconImage();
        symbolSortKey = options.getSymbolSortKey();
    }

    public LatLng getLatLng() { return latLng; }
    public void setLatLng(LatLng latLng) { this.latLng = latLng; }
    public String getIconImage() { return iconImage; }
    public void setIconImage(String iconImage) { this.iconImage = iconImage; }
    public Float getSymbolSortKey() { return symbolSortKey; }
    public void setSymbolSortKey(Float symbolSortKey) { this.symbolSortKey = symbolSortKey; }
}
