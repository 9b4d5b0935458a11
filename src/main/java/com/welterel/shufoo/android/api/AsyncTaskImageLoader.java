/*
 * Downloads one image URL and decodes it into a Bitmap with the given BitmapFactory.Options, as a
 * Loader whose loadInBackground runs off the main thread. Each load creates its own HTTP client
 * with 10-second timeouts, sends a gzip-capable GET, and decodes the body only on status 200. Any
 * other status, a protocol or IO error, or undecodable data yields a null Bitmap. The client is
 * shut down after every load.
 */
package com.welterel.shufoo.android.api;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welterel.shufoo.android.util.HttpUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;

public class AsyncTaskImageLoader extends AsyncTaskLoader<Bitmap> {

	private BitmapFactory.Options mOptions;
	private String mUrl;
	/**
	 * Assigned on each loadInBackground call; it holds the request most recently sent.
	 */
	private HttpGet mGet;

	
	public AsyncTaskImageLoader(Context context, String url, BitmapFactory.Options options) {
		super(context);
		mUrl = url;
		mOptions = options;
	}

	
	@Override
	public Bitmap loadInBackground() {
		
		// 10 000 ms is passed as both timeout arguments of getDefaultClient.
		Integer timeout = 10 * 1000;
		HttpClient client = HttpUtil.getDefaultClient(timeout, timeout, HttpUtil.getShufooUserAgent());
		
		Bitmap result;
		
		try {

			// A new request object is built for every load, so repeated loads send fresh requests.
			mGet = HttpUtil.getGzipedHttpGet(mUrl);
			result = client.execute(mGet, new ResponseHandler<Bitmap>() {

				@Override
				public Bitmap handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					int status = response.getStatusLine().getStatusCode();
					if (HttpStatus.SC_OK == status) {
						InputStream inputStream = HttpUtil.readResponseAsInputStream(response);
						// decodeStream returns null when the data is not a decodable image, and
						// that null becomes the loader's result.
						return BitmapFactory.decodeStream(inputStream, null, mOptions);
					} else {
						return null;
					}
				}
			});
			
		} catch (ClientProtocolException cpe) {
			result = null;
		} catch (IOException ie) {
			result = null;
		} finally {
			// Shutting down in finally releases this client's connections whether the request
			// succeeded, failed or threw.
			client.getConnectionManager().shutdown();
		}
		return result;
	}

}
