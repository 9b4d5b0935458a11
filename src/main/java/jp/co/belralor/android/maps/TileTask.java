/*
 * Downloads tiles on a thread pool and stores each bitmap through the TileCacheManager. A set of
 * tile keys marks downloads that are queued or running, so a repeat request for the same tile and
 * map name is ignored while its key is present. A key is removed on success, on OutOfMemoryError
 * or another exception, on rejection, or 10 seconds after an unknown host.
 */
package jp.co.belralor.android.maps;

import android.graphics.Bitmap;

import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TileTask {
	private ThreadPoolExecutor executor;
	private BlockingQueue<Runnable> workQueue;
	private ThreadFactory threadFactory;
	private RejectedExecutionHandler rejectedExecutionHandler;
	
	private static final int KEEP_ALIVE = 0;
	private static final int DEFAULT_MAXIMUM_POOL_SIZE = 30;
	
	private ConcurrentSkipListSet<String> mTmpTileKeySet = new ConcurrentSkipListSet<String>();
	
	private TileCacheManager mTileCacheManager;
	
	private Timer mTimer = new Timer();

	public TileTask(TileCacheManager tileCacheManager) {
		mTileCacheManager = tileCacheManager;
		
		
		// The queue holds one waiting task: while the single core thread is busy, the next request
		// waits. Further requests start threads up to 30, and past that the rejection handler
		// runs. Because keep-alive is 0, extra threads stop as soon as they are idle.
		workQueue = new LinkedBlockingQueue<Runnable>(1);
		threadFactory = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				return new Thread(runnable);
			}
		};
		rejectedExecutionHandler = new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				// r is the FutureTask built in execute, whose toString returns the tile key, so
				// this frees the key for a later request.
				mTmpTileKeySet.remove(r.toString());
			}
		};
		executor = new ThreadPoolExecutor(1, DEFAULT_MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.MILLISECONDS, workQueue, threadFactory, rejectedExecutionHandler);
	}

	public void execute(final String url, final Tile tile, final String mapName) {
		
		// Tile (3,5,12) of map M gives the key 3_5_12_M.
		final String tileKey = new StringBuilder().append(tile.x).append("_").append(tile.y).append("_").append(tile.z).append("_").append(mapName).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (mTmpTileKeySet.contains(tileKey)) {
			return;
		}
		mTmpTileKeySet.add(tileKey);
		
		final int x = tile.x;
		final int y = tile.y;
		final int z = tile.z;
		
		Callable<String> task = new Callable<String>() {

			@Override
			public String call() throws Exception {
				try {
					Bitmap bitmap = HttpClient.getBitmap(url);
					Tile tile = new Tile(x, y, z);
					mTileCacheManager.addBitmap(bitmap, tile, mapName);
					// The key is cleared whether or not a bitmap came back; addBitmap skips a null
					// one, so the tile can be requested again.
					mTmpTileKeySet.remove(tileKey);
				} catch(UnknownHostException e) {
					e.printStackTrace();
					// 一定時間後に再取得できるようにする
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							mTmpTileKeySet.remove(tileKey);
						}
					}, 1000 * 10);
				} catch(OutOfMemoryError e) {
					// Both caches are emptied before the key is released.
					mTileCacheManager.removeAll();
					mTmpTileKeySet.remove(tileKey);
				} catch(Exception e) {
					mTmpTileKeySet.remove(tileKey);
					throw e;
				}
				return null;
			}
			
		};
		
		FutureTask<String> futureTask = new FutureTask<String>(task) {
			@Override
			protected void done() {
				// Runs when the task completes or is cancelled; purge drops cancelled tasks still
				// in the queue.
				executor.purge();
			}
			
			/* (非 Javadoc)
			 * @see java.util.concurrent.FutureTask#toString()
			 */
			@Override
			public String toString() {
				return tileKey;
			}
		};
		
		try {
			executor.execute(futureTask);
		} catch(OutOfMemoryError e) {
			mTileCacheManager.removeAll();
			mTmpTileKeySet.remove(tileKey);
		}
	}
	
	int getMaximumPoolSize() {
		return executor.getMaximumPoolSize();
	}
	
	void setMaximumPoolSize(int number) {
		executor.setMaximumPoolSize(number);
	}
	
}
