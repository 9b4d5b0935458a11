/*
 * Downloads thumbnail bitmaps on four background threads and hands each result to a callback. The
 * doDownload methods build a request holding the URL, an id, the callback and a copy of the shared
 * decode options, and put it on one unbounded queue. Each worker takes a request and skips it if
 * cancelled. Otherwise it optionally reads the disk cache, decodes from a plain URL stream,
 * retries through an HTTP client when that yields nothing, optionally saves the result, and calls
 * back. Cancellation works through a global flag and a list of ids, both shared with the workers.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.util.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;

/** 
 * ちらしサムネイル取得のみを担う処理 
 * Complete処理はを呼び出し元に返すだけ
 */ 
public class ThumbLoader { 
	
	/**
	 * サムネイルダウンロード開始時点で 画像をキャッシュするか否か
	 */
	private static boolean mCacheFlg = false;
	
	/**
	 * Replaced on every getInstance call; workers read it only while mCacheFlg is true.
	 */
	private static ThumbDiscCache thumbDiscCache;

    /**
     * One queued download. Its options are a copy made at queue time, so later changes to sOptions
     * do not affect it.
     */
    public static class DataHolder { 
        public String id; 
        public String url; 
        public ThumbLoaderInterface thumbLoaderInterface; 
        public BitmapFactory.Options options;
    } 

    /**
     * Initialised before the thread-starting static block below, as are the request helper and the
     * queue, so the workers never see them as null.
     */
    private static ThumbLoader sThumbLoader = new ThumbLoader(); 
    /**
     * Shared by every request. The doDownload methods rewrite its config and
     * sample size, and each request keeps a copy of the values set when it is queued.
     */
    private static BitmapFactory.Options sOptions = new BitmapFactory.Options();

    static { 
        // Equal source and target densities keep inScaled from resizing anything: 160 to 160 gives
        // a factor of 1.
        sOptions.inPurgeable = true;
        sOptions.inScaled = true;
        sOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        sOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
    } 

    /**
     * Only these six fields are carried over; every other option keeps its default.
     */
    private static BitmapFactory.Options copyOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = sOptions.inPurgeable;
        options.inScaled = sOptions.inScaled;
        options.inDensity = sOptions.inDensity;
        options.inTargetDensity = sOptions.inTargetDensity;
        options.inPreferredConfig = sOptions.inPreferredConfig;
        options.inSampleSize = sOptions.inSampleSize;
        return options;
    }

    /**
     * Bound to sThumbLoader, so the mCancelFlag it reads and sets is the singleton's.
     */
    private static RequestForChirashiThumb sRequestForChirashiThumb = sThumbLoader.new RequestForChirashiThumb(); 
    private final ThumbLoader mSelf = this;

    /**
     * Shared by all workers. It is cleared at the start of each item and set by an
     * OutOfMemoryError in either download path.
     */
    private OutOfMemoryError mException; 

    /**
     * Ids added by cancelDownload. Nothing removes them, so a cancelled id is also skipped for
     * every later request.
     */
    private ArrayList<String> mChirashiIds = new ArrayList<String>(); 

    // コネクション数はここで指定 
    private final static int THREAD_MAX_NUM = 4; 
    private static BlockingQueue<DataHolder> sDownloadQueue = new LinkedBlockingQueue<DataHolder>();
    
    /**
     * Set by cancelRequest and cleared by each doDownload call.
     */
    private boolean mCancelFlag; 

    private static class ChirashiThumbDownloadWorker implements Runnable { 
        public void run() { 
        	  
            while (true) { 
                DataHolder dataHolder; 
                try { 
                	// Blocks until a request arrives; an interrupt ends this worker's loop.
                	dataHolder = sDownloadQueue.take(); 
                } catch (InterruptedException e) { 
                    break; 
                } catch (Exception e) { 
                    continue; 
                } 
                // While the flag is set, each request taken from the queue is dropped without a
                // callback.
                if (sThumbLoader.mCancelFlag) continue;  
                boolean cancelledId;
                synchronized (sThumbLoader.mChirashiIds) {
                    cancelledId = (sThumbLoader.mChirashiIds.size() != 0) && 
                            sThumbLoader.mChirashiIds.contains(dataHolder.id);
                }
                if (cancelledId) continue; 
                sThumbLoader.mException = null;

                // ここからダウンロード処理 
                String url = dataHolder.url;
                Bitmap bitmap = null; 
                
                Bitmap cacheBmp = null; 
                // キャッシュ使用時のみディスクキャッシュを参照
                if(mCacheFlg) {
                    cacheBmp = thumbDiscCache.getCache(url); 
                }
                
                if (cacheBmp == null) { 
                    try { 
                    	InputStream in = new URL(url+"").openStream();
                    	try {
                    		// Decodes with this request's options. An inSampleSize of 2 halves
                    		// each dimension, e.g. 800x600 becomes 400x300.
                    		bitmap = BitmapFactory.decodeStream(in, null, dataHolder.options);
                    	} finally {
                    		in.close();
                    	}
                    } catch (OutOfMemoryError e) { 
                        e.printStackTrace(); 
                        System.gc(); 
                        // Only an OutOfMemoryError assigns mException, and it is passed to this
                        // item's callback.
                        sThumbLoader.mException = e; 
                    } catch (Exception e) { 
                        e.printStackTrace(); 
                    } 
                } else { 
                    bitmap = cacheBmp; 
                } 

                // DLの結果nullなら再Request 
                if (bitmap == null) { 
                	// Second attempt through the HTTP client, which also returns null on a 404, on
                	// other errors or after cancellation.
                	bitmap = sRequestForChirashiThumb.getThumb(url, dataHolder.options); 
                }
                
                if(mCacheFlg) {
                    // A null bitmap is not saved, and an existing file for this URL is left alone.
                    thumbDiscCache.saveCache(url, bitmap); 
                }
                
                try {
                	// The callback gets the bitmap even when it is null. A NullPointerException
                	// thrown inside the callback is logged and the worker carries on.
                	if(dataHolder.thumbLoaderInterface != null) {
                		dataHolder.thumbLoaderInterface.thumbLoadDidEnd( 
                                sThumbLoader.mSelf, 
                                sThumbLoader.mException, 
                                dataHolder.id, 
                                dataHolder.url, 
                                bitmap); 
	                } 
                } catch(NullPointerException e) {
                	Log.i("shufoo", "サムネイル取得、activity破棄中のためスルー");
                }
            } 
        } 
    } 

    static { 
        // Started once at class load; the threads loop until interrupted.
        for (int i = 0; i < THREAD_MAX_NUM; i++) { 
            new Thread(new ChirashiThumbDownloadWorker()).start(); 
        } 
    } 

    public static ThumbLoader getInstance(Context ctx){ 
        // Each call replaces the shared disk cache with one built from this context.
        thumbDiscCache = new ThumbDiscCache(ctx); 
        return sThumbLoader; 
    } 

    public interface ThumbLoaderInterface { 
        public void thumbLoadDidEnd(ThumbLoader thumbLoader, OutOfMemoryError error, String id, String url,  Bitmap data); 
    }
    
    /**
     * サムネイルダウンロード開始時点で 画像をキャッシュするか否か設定
     * @param cacheFlg
     */
    public void setImageCacheFlg(boolean cacheFlg){
    	// Static, so the setting applies to every worker and every queued request.
    	mCacheFlg = cacheFlg;
    }

    private ThumbLoader() { 
    } 

    private class RequestForChirashiThumb { 
        private HttpGet mGet; 
        /**
         * Aborts only the most recent request, since mGet holds the last HttpGet any worker
         * started. It also makes later 200 responses and queued items be discarded, until the next
         * download is queued.
         */
        private void cancelRequest() { 
            if (mGet != null) { 
                mGet.abort(); 
            } 
            mCancelFlag = true; 
        } 
        /** 
         * 実処理を行う 
         */ 
        private Bitmap getThumb(String url, BitmapFactory.Options options) { 
            Bitmap bitmap = null; 

            try { 
                HttpClient client = 
                        HttpUtil.getDefaultClient(Constants.API_TIMEOUT, Constants.API_TIMEOUT, HttpUtil.getShufooUserAgent()); 
                HttpGet get = HttpUtil.getGzipedHttpGet(url); 
                // Remembered so cancelRequest can abort it; concurrent workers overwrite it in
                // turn.
                mGet = get; 
                try { 
                    bitmap = client.execute(get, new ResponseHandler<Bitmap>() { 
                        public Bitmap handleResponse(final HttpResponse response) throws ClientProtocolException, IOException { 
                            switch (response.getStatusLine().getStatusCode()) { 
                                case HttpStatus.SC_OK: 
                                    // A cancelled 200 response falls through to the break and
                                    // yields null without reading the body.
                                    if (mCancelFlag) { 

                                    } else { 
                                        return BitmapFactory.decodeStream(HttpUtil.readResponseAsInputStream(response), null, options); 
                                    } 
                                    break; 
                                case HttpStatus.SC_NOT_FOUND: 
                                    return null; 
                                default: 
                                    // Any other status throws, and the catch below turns that into
                                    // a null result.
                                    throw new IOException("connection error:" + response.getStatusLine().getStatusCode()); 
                            } 
                            return null; 
                        } 
                    }); 
                } catch (Exception e) {
                    e.printStackTrace(); 
                } 
            } catch (OutOfMemoryError e) { 
                e.printStackTrace(); 
                sThumbLoader.mException = e; 
            } 
            return bitmap; 
        } 
    } 

    /* 
     * ちらしサムネイルの取得をキャンセルする処理 
     * @param ちらしid 
     */ 
    public void cancelDownload(String id) { 
        // Locked on the same list the workers check, so adds and lookups do not interleave.
        synchronized (sThumbLoader.mChirashiIds) {
            sThumbLoader.mChirashiIds.add(id); 
        }
    } 

    /* 
     * ちらしサムネイルの取得をキャンセルする処理 
     */ 
    public void cancelRequest() { 
    	sRequestForChirashiThumb.cancelRequest(); 
    } 

    /* 
     * ちらしサムネイルのダウンロードを要求する 
     * @param image url 
     * @param callback 
     * @param ちらしid 
     */ 
    public void doDownloadBitmap(String url, ThumbLoaderInterface tl, String chirashiId) { 
    	// Turns caching off for all workers before queuing.
    	setImageCacheFlg(false);
        DataHolder dataHolder = new DataHolder(); 
        dataHolder.id = chirashiId; 
        dataHolder.url = url; 
        dataHolder.thumbLoaderInterface = tl; 
        // sOptions is set first and then copied, so this request decodes as RGB_565 at half width
        // and half height.
        sOptions.inPreferredConfig = Bitmap.Config.RGB_565; 
        sOptions.inSampleSize = 2; 
        dataHolder.options = copyOptions();
        // Queuing any request lifts an earlier cancelRequest.
        mCancelFlag = false;
        sDownloadQueue.offer(dataHolder); 
    } 

    public void doDownloadBitmap4List(String url, ThumbLoaderInterface tl, String chirashiId) { 
        // Leaves the caching mode as the previous call set it, and decodes at full size in
        // ARGB_4444.
        DataHolder dataHolder = new DataHolder(); 
        dataHolder.id = chirashiId; 
        dataHolder.url = url; 
        dataHolder.thumbLoaderInterface = tl; 
        sOptions.inPreferredConfig = Bitmap.Config.ARGB_4444; 
        sOptions.inSampleSize = 1; 
        dataHolder.options = copyOptions();
        mCancelFlag = false;
        sDownloadQueue.offer(dataHolder); 
    } 
    
    public void doDownloadBitmap4Viewer(String url, ThumbLoaderInterface tl, String chirashiId) { 
    	// Turns caching on, so this request and any other pending requests read and write the disk
    	// cache, at full size in RGB_565.
    	setImageCacheFlg(true);
        DataHolder dataHolder = new DataHolder(); 
        dataHolder.id = chirashiId; 
        dataHolder.url = url; 
        dataHolder.thumbLoaderInterface = tl; 
        sOptions.inPreferredConfig = Bitmap.Config.RGB_565; 
        sOptions.inSampleSize = 1; 
        dataHolder.options = copyOptions();
        mCancelFlag = false;
        sDownloadQueue.offer(dataHolder); 
    } 
}
