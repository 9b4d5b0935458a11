/*
 * Holds a tile bitmap with its tile, key and a timestamp set at creation; touch resets that
 * timestamp to the current time, so getTimestamp reports the last creation or touch.
 */
package jp.co.belralor.android.maps;

import android.graphics.Bitmap;

import java.sql.Timestamp;

public class CacheObject {

	private Bitmap mCache;
	private Tile mTile;
	private Timestamp mTimestamp;
	private String mKey;

	public CacheObject(Bitmap _bitmap, Tile _tile, String _key) {
		mCache = _bitmap;
		mTile = _tile;
		mKey = _key;
		mTimestamp = new Timestamp(System.currentTimeMillis());
	}

	public void touch() {
		mTimestamp = new Timestamp(System.currentTimeMillis());
	}

	public Bitmap getCache() {
		return mCache;
	}

	public Tile getTile() {
		return mTile;
	}

	public String getKey() {
		return mKey;
	}

	public Timestamp getTimestamp() {
		return mTimestamp;
	}
}
