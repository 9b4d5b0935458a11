/*
 * Implements TileCache while storing no bitmaps: addBitmap and removeAll do nothing, cachedBitmap
 * returns null for every tile, and only the capacity value is kept and reported.
 */
package jp.co.belralor.android.maps;

import android.content.Context;
import android.graphics.Bitmap;

public class DBCache implements TileCache {
	public static final String TABLE_NAME = "tilecache";

	private int mCapacity;

	public DBCache(int _capacity, Context _context) {
		mCapacity = _capacity;
	}

	@Override
	public void addBitmap(Bitmap _bitmap, Tile _tile, String _key) {
	}

	@Override
	public Bitmap cachedBitmap(Tile _tile, String _key) {

		return null;
	}

	@Override
	public int getCapacity() {
		return mCapacity;
	}

	@Override
	public void setCapacity(int _capacity) {
		mCapacity = _capacity;
	}

	@Override
	public void removeAll() {
	}
}
