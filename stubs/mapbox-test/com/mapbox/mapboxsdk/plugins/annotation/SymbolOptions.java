// Test-time stand-in for the annotation plugin's SymbolOptions builder.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions extends Options<Symbol> {
    private LatLng latLng;
    private String iconImage;
    private Float symbolSortKey;

    public SymbolOptions withLatLng(LatLng latLng) { this.latLng = latLng; return this; }
    public LatLng getLatLng() { return latLng; }
    public SymbolOptions withIconImage(String iconImage) { this.iconImage = iconImage; return this; }
    public String getIconImage() { return iconImage; }
    public SymbolOptions withSymbolSortKey(Float symbolSortKey) { this.symbolSortKey = symbolSortKey; return this; }
    public Float getSymbolSortKey() { return symbolSortKey; }

    @Override
    Symbol build(long id) { return new Symbol(id, this); }
}
