package jp.co.belralor.android.maps;

import android.graphics.Bitmap;

/**
 * A tile source that MapView draws: names its tiles, gives their URL (or the bitmap itself when
 * the URL is null), and converts between latitude/longitude and its projection.
 */
public interface Map {

	String getName();

	String urlForTile(Tile tile);

	Bitmap bitmapForTile(Tile tile);

	String getCopyright();

	float getMinZoom();

	float getMaxZoom();

	int getTileLength();

	ProjectedRect getProjectedRect();

	GeoPoint projectedPointToGeo(ProjectedPoint projectedPoint);

	ProjectedPoint geoToProjectedPoint(GeoPoint geoPoint);
}
