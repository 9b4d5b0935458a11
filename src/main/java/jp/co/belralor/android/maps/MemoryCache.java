/*
 * Keeps tile bitmaps in a concurrent map bounded by a weighted capacity, keyed by the long from
 * TileCacheManager.tileHash.
 */
package jp.co.belralor.android.maps;

import android.graphics.Bitmap;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

public class MemoryCache implements TileCache {
	private ConcurrentLinkedHashMap<Long, CacheObject> mCache;
	
	/**
	 * メモリキャッシュ
	 * @param capacity 容量
	 */
	public MemoryCache(int capacity) {
		mCache = new ConcurrentLinkedHashMap.Builder<Long, CacheObject>().maximumWeightedCapacity(capacity).build();
	}
	
	@Override
	public Bitmap cachedBitmap(Tile tile, String mapName) {
		Long hash = TileCacheManager.tileHash(tile, mapName);
		CacheObject cache = mCache.get(hash);
		if (cache == null) {
			return null;
		}
		
		return cache.getCache();
	}

	@Override
	public void addBitmap(Bitmap img, Tile tile, String mapName) {

		CacheObject cache = new CacheObject(img, tile, mapName);
		Long hash = TileCacheManager.tileHash(tile, mapName);
		
		// A key already present keeps its first bitmap, and a second add for the same tile and map
		// name is dropped instead of replacing it.
		if (!mCache.containsKey(hash)) {
			mCache.put(hash, cache);
		}
		
	}

	@Override
	public int getCapacity() {
		return (int) mCache.capacity();
	}

	@Override
	public void setCapacity(int capacity) {
		mCache.setCapacity(capacity);
	}

	@Override
	public void removeAll() {
		mCache.clear();
	}

}
