// Test-time stand-in for the annotation plugin's SymbolOptions builder.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Only three options here; the plugin's builder has many more.
 */
public class SymbolOptions extends Options<Symbol> {
    LatLng latLng;
    String iconImage;
    Float symbolSortKey;

    public SymbolOptions withLatLng(LatLng latLng) { this.latLng = latLng; return this; }
    public SymbolOptions withIconImage(String iconImage) { this.iconImage = iconImage; return this; }
    public SymbolOptions withSymbolSortKey(Float symbolSortKey) { this.symbolSortKey = symbolSortKey; return this; }

    @Override
    Symbol build(long id) { return new Symbol(id, this); }
}
