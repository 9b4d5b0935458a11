/*
 * Store for tile bitmaps, keyed by tile and map name, with an adjustable capacity.
 */
package jp.co.belralor.android.maps;

import android.graphics.Bitmap;

public interface TileCache {

	Bitmap cachedBitmap(Tile tile, String mapName);

	void addBitmap(Bitmap cache, Tile tile, String mapName);

	int getCapacity();

	void setCapacity(int capacity);

	void removeAll();
	
}
