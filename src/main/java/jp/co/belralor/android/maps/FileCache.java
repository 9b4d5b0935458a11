/*
 * Disk-backed tile cache that writes each bitmap as a PNG file inside a subdirectory of the app
 * cache directory, named by TileCacheManager.tileHash of tile and key. Capacity is a file count,
 * and zero turns off both reads and writes. Files are removed when an add meets the limit and when
 * capacity shrinks. Removal follows the order listFiles yields them in, which is not by age.
 */
package jp.co.belralor.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache implements TileCache {
	private File mCacheDir;
	private int mCapacity;

	public FileCache(int _capacity, Context _context) {
		mCapacity = _capacity;
		mCacheDir = new File(_context.getCacheDir(), "mapionmaps.tile.cache");
		if (!mCacheDir.exists()) {
			mCacheDir.mkdir();
		}
	}

	@Override
	public Bitmap cachedBitmap(Tile _tile, String _key) {

		// Zero capacity means the cache is off, so even files left on disk are not read.
		if (mCapacity == 0) {
			return null;
		}

		File cacheObj = new File(mCacheDir, String.valueOf(TileCacheManager
				.tileHash(_tile, _key)));

		if (cacheObj.exists()) {
			return BitmapFactory.decodeFile(cacheObj.toString());
		} else {
			return null;
		}
	}

	@Override
	public void addBitmap(Bitmap _bitmap, Tile _tile, String _key) {

		if (mCapacity == 0) {
			return;
		}

		synchronized (this) {
			File[] oldObjects = null;
			File[] currentObjects = mCacheDir.listFiles();
			// Evicts ceil(10%) of the capacity once the file count reaches it; capacity 15 gives
			// 15 * 0.1 = 1.5, so 2 files go before the new one is written.
			if (currentObjects != null && currentObjects.length >= mCapacity) {
				// drop the first tenth of the listed files
				oldObjects = mCacheDir.listFiles(new FileFilter() {
					private int offset = (int) Math.ceil(mCapacity * 0.1D);
					@Override
					public boolean accept(File _file) {
						// The filter keeps a countdown, so it accepts only the first offset files
						// it is shown.
						return offset--  > 0;
					}
				});
				for (File file : oldObjects) {
					file.delete();
				}
			}
			File cacheObj = new File(mCacheDir, String.valueOf(TileCacheManager
					.tileHash(_tile, _key)));
			FileOutputStream fos = null;
			try {
				// A tile with the same hash overwrites its existing file.
				fos = new FileOutputStream(cacheObj);
				_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public int getCapacity() {
		return mCapacity;
	}

	@Override
	public void setCapacity(int _capacity) {
		File[] oldObjects = null;
		if (mCapacity > _capacity) {
			oldObjects = mCacheDir.listFiles(new FileFilter() {
				// Shrinking from 100 to 80 deletes 20 files; growing deletes none.
				private int offset = mCapacity - _capacity;
				@Override
				public boolean accept(File _file) {
					return offset-- > 0;
				}
			});
			if (oldObjects != null) {
				for (File file : oldObjects) {
					file.delete();
				}
			}
		}
		mCapacity = _capacity;
	}

	@Override
	public void removeAll() {
		File[] cache = mCacheDir.listFiles();
		if (cache != null) {
			for (File file : cache) {
				file.delete();
			}
		} else {
			return;
		}
	}
}
