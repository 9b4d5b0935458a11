/*
 * Downloads tile images on four worker threads and caches them as files in the app's private files
 * directory. putData queues a texture record with its URL. Each thread takes the newest entry from
 * the end of the shared deque and skips the fetch if the cached file already exists. Otherwise it
 * reads the response into a reused buffer, decodes it as RGB_565, saves it as PNG or JPEG, and
 * reports the file name through the callback. cancelAllRequests swaps in a new queue and new
 * threads, while halt ends the threads and keeps none.
 */
package com.welterel.shufoo.android.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.util.HttpUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class ImageDownloader {
	private LinkedBlockingDeque<GLSurfaceViewProperty.ImageBean> mDownloadQueue;
	private DownloadThread[] mThreads;
	private ImageDownloaderCallback mCallback;
	private static final int MAX_THREAD = 4;
	private boolean mBreaker;
	private Context mContext;

	public ImageDownloader(Context context, ImageDownloaderCallback callback) {
		mCallback = callback;
		mContext = context;
		mDownloadQueue = new LinkedBlockingDeque<GLSurfaceViewProperty.ImageBean>();
		mThreads = new DownloadThread[MAX_THREAD];
		for (int i = 0; i < MAX_THREAD; i++) {
			mThreads[i] = new DownloadThread(this);
			mThreads[i].start();
		}
	}

	/**
	 * Adds to the tail, and the workers poll from the tail, so the most recent request is served
	 * first.
	 */
	public synchronized void putData(GLSurfaceViewProperty.TexturePNGBean bean, String url) {
		GLSurfaceViewProperty.ImageBean imageBean = new GLSurfaceViewProperty.ImageBean(bean);
		imageBean.setUrl(url);
		mDownloadQueue.offer(imageBean);
	}

	public void cancelAllRequests() {
		mDownloadQueue.clear();
		mDownloadQueue = new LinkedBlockingDeque<GLSurfaceViewProperty.ImageBean>();
		for (int i = 0; i < MAX_THREAD; i++) {
			mThreads[i].endThread();
			mThreads[i] = new DownloadThread(this);
			mThreads[i].start();
		}
		System.gc();
	}

	/**
	 * After this mThreads is null, so a later cancelAllRequests or halt would throw a
	 * NullPointerException.
	 */
	public void halt() {
		mDownloadQueue.clear();
		for (int i = 0; i < MAX_THREAD; i++) {
			mThreads[i].endThread();
			mThreads[i] = null;
		}
		mThreads = null;
		System.gc();
	}

	private static class DownloadThread extends Thread implements ResponseHandler<Bitmap> {
		private DefaultHttpClient mClient;
		private BitmapFactory.Options mOptions = new BitmapFactory.Options();
		private byte[] mBuffer = new byte[1024];
		private ByteArrayBuffer mBab = new ByteArrayBuffer(1024);
		private boolean mCancel;
		/**
		 * Held weakly, so the loop exits once the downloader has been collected.
		 */
		private WeakReference<ImageDownloader> mParent;
		private HttpGet mGet;
		private boolean mEnd;

		public DownloadThread(ImageDownloader parent) {
			mParent = new WeakReference<ImageDownloader>(parent);
			mClient = HttpUtil.getDefaultClient(null, null, HttpUtil.getShufooUserAgent());
		}

		public void abort() {
			mCancel = true;
			if (null != mGet && !mGet.isAborted()) {
				mGet.abort();
			}
		}

		public void endThread() {
			mCancel = true;
			mEnd = true;
			abort();
		}

		@Override
		public void run() {
			mOptions.inPurgeable = true;
			mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			while (true) {
				ImageDownloader downloader = mParent.get();
				if (null == downloader || downloader.mBreaker) {
					break;
				} else if (mEnd) {
					break;
				}

				GLSurfaceViewProperty.ImageBean imageTexture = downloader.mDownloadQueue.pollLast();
				if (null != imageTexture) {
					int textureCount = imageTexture.textureId;
					// The cache file name is the URL with slashes turned into underscores, so
					// "a/b.jpg" becomes "a_b.jpg". The same name is passed to the callback.
					String path = imageTexture.getUrl().replaceAll("/", "_");

					boolean errFlg = false;
					try {
						String f = downloader.mContext.getFilesDir().getAbsolutePath() + "/" + path;
						File fil = new File(f);
						// When the file is already cached, nothing is fetched, but the callback
						// below still fires.
						if (!fil.exists()) {
							mGet = imageTexture.getGet();

							Bitmap b = mClient.execute(mGet, this);
							if (null != b && !mCancel) {
								FileOutputStream os = downloader.mContext.openFileOutput(path, Context.MODE_PRIVATE);
								// 負のIDはPNG、それ以外はJPEGで保存する。
								if (0 > textureCount) {
									b.compress(Bitmap.CompressFormat.PNG, 0, os);
								} else {
									b.compress(Bitmap.CompressFormat.JPEG, 90, os);
								}
								os.close();
								b.recycle();
							}
						}
					} catch (OutOfMemoryError e) {
						System.gc();
						errFlg = true;
						Common.trySleep(1500);
						downloader.mDownloadQueue.offer(imageTexture);
					} catch (MalformedURLException e) {
					} catch (IOException e) {
						if (!mCancel) {
							errFlg = true;
							downloader.mDownloadQueue.offerFirst(imageTexture);
						}
					} catch (Exception e) {
						Log.w("Shufoo", "could not download image", e);
					}

					// Fires on success, on a cache hit, on a 404, on a cancel, and on other
					// exceptions, but not when the bean was requeued.
					if (!errFlg) {
						downloader.mCallback.downloadEnded(downloader, path, textureCount, mCancel);
					}
					// The cancel flag applies only to the current bean.
					mCancel = false;
					Common.trySleep(50);
				} else {
					Common.trySleep(50);
				}
			}
			mClient.getConnectionManager().shutdown();
		}

		@Override
		public Bitmap handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {

				// バッファを使いまわす。
				mBab.clear();

				DataInputStream dis = null;
				InputStream is = null;
				try {
					is = HttpUtil.readResponseAsInputStream(response);
					dis = new DataInputStream(is);

					while (true) {
						int l = dis.read(mBuffer);
						if (-1 == l || mCancel) {
							// キャンセル時は途中で中断する。
							break;
						} else {
							mBab.append(mBuffer, 0, l);
						}
					}
				} finally {
					if (null != is) {
						is.close();
					}
					if (null != dis) {
						dis.close();
					}
				}
				if (!mCancel) {
					return BitmapFactory.decodeByteArray(mBab.toByteArray(), 0, mBab.length(), mOptions);
				} else {
					return null;
				}
			} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
				Log.w("Shufoo", "sc_not_found, could not find data");
			} else {
				throw new IOException("リトライ");
			}
			return null;
		}
	}

	public static interface ImageDownloaderCallback {
		/**
		 * Called on the worker thread that handled the bean.
		 */
		void downloadEnded(ImageDownloader downloader, String path, int textureId, boolean cancel);
	}
}
