/*
 * Layers a memory cache over a file cache for tile bitmaps. A lookup tries memory first and copies
 * a file hit into memory. An add writes to both caches. tileHash supplies the key that MemoryCache
 * uses.
 */
package jp.co.belralor.android.maps;

import android.content.Context;
import android.graphics.Bitmap;

public class TileCacheManager {
	private MemoryCache mMemoryCache;
	private FileCache mFileCache;
	
	public TileCacheManager(Context context) {
		// The memory cache starts at capacity 4; the setters below change either capacity later.
		mMemoryCache = new MemoryCache(4);
		mFileCache = new FileCache(0, context);
	}

	public Bitmap cachedBitmap(Tile tile, String mapName) {
		Bitmap memoryCache = mMemoryCache.cachedBitmap(tile, mapName);
		if (memoryCache == null) {
			Bitmap fileCache = mFileCache.cachedBitmap(tile, mapName);
			if (fileCache != null) {
				mMemoryCache.addBitmap(fileCache, tile, mapName);
			}
			return fileCache;
		}
		
		return memoryCache;
	}
	
	public void addBitmap(Bitmap cache, Tile tile, String mapName) {
		// Null inputs are dropped before either cache sees them.
		if (cache == null || tile == null || mapName == null) {
			return;
		}
		
		mMemoryCache.addBitmap(cache, tile, mapName);
		mFileCache.addBitmap(cache, tile, mapName);
	}
	
	public int getMemoryCacheCapacity() {
		return mMemoryCache.getCapacity();
	}
	
	public void setMemoryCacheCapacity(int capacity) {
		mMemoryCache.setCapacity(capacity);
	}
	
	public int getDiskCacheCapacity() {
		return mFileCache.getCapacity();
	}
	
	public void setDiskCacheCapacity(int capacity) {
		mFileCache.setCapacity(capacity);
	}
	
	public void removeMemoryCache() {
		mMemoryCache.removeAll();
	}
	
	public void removeAll() {
		mMemoryCache.removeAll();
		mFileCache.removeAll();
	}
	
	public static long tileHash(Tile tile, String mapName) {
		long hash = 0;
		// z fills bits 56-63, x bits 28-55 and y bits 0-27; for z=3, x=5, y=2 the sum is
		// (3<<56)+(5<<28)+2. The name loop then multiplies by 31, and the long wraps on overflow.
		hash += ((long)tile.z & 0xFF) << 56;
		hash += ((long)tile.x & 0xFFFFFFF) << 28;
		hash += ((long)tile.y & 0xFFFFFFF) << 0;
		// Each character of the name is then folded in as String.hashCode does, so names with the
		// same character sum, or sums a few apart, do not share the keys of neighbouring tiles.
		for (int i = 0; i < mapName.length(); ++i) {
			hash = hash * 31 + mapName.charAt(i);
		}
		return hash;
	}
	
}
