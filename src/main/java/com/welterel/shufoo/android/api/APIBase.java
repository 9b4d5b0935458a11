/*
 * Runs an HTTP GET or POST on AsyncTask's thread pool and returns the response body as a string.
 * Each doAPI call stores the mode, URL and holder in shared fields, then starts a new task. The
 * task builds a client through HttpUtil and executes the request with itself as the response
 * handler. It then shuts down the connection manager and passes the body and any exception to the
 * holder from the background thread. Subclasses later get the same result on the UI thread through
 * onResponse, unless the request was cancelled.
 */
package com.welterel.shufoo.android.api;

import android.os.AsyncTask;
import android.util.Log;

import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.util.HttpUtil;
import com.welterel.shufoo.android.util.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * API 通信帰る為の基礎
 */
public abstract class APIBase {
	protected final String CMN_JKEY_DATA = "data";
	protected final String CMN_JKEY_STATUS = "status";

	/**
	 * Both tasks read this in doInBackground. Each doAPI call overwrites it, so it always holds
	 * the most recently requested address.
	 */
	private URL mUrl;
	/**
	 * Only used to choose which task cancelRequest targets.
	 */
	private String mMode;
	private AsyncGetRequest mAsyncGetRequest;
	private AsyncPostRequest mAsyncPostRequest;
	/**
	 * Only the GET overloads assign this, so a POST reports to whatever holder the last GET
	 * stored, or to none.
	 */
	private APIBaseHolder mAPIBaseHolder;
	/**
	 * Shared by both request tasks. Each doAPI clears it; requestCancel sets it. While set,
	 * onPostExecute skips onResponse and handleResponse returns null.
	 */
	private boolean mCancelFlag = false;

	/**
	 * Uses Constants.API_TIMEOUT. The single timeout value is passed twice to
	 * HttpUtil.getDefaultClient.
	 */
	protected void doAPI(APIBaseHolder listener, String uri)
			throws MalformedURLException {
		doAPI(listener, uri, Constants.API_TIMEOUT);
	}

	protected void doAPI(APIBaseHolder listener, String uri, int timeout)
			throws MalformedURLException {
		// Clearing the flag first keeps an earlier cancel from suppressing this new response.
		mCancelFlag = false;
		Logger.debug(uri);
		mMode = "GET";
		// Parsing the address here makes a malformed uri throw to the caller before any task
		// exists.
		mUrl = new URL(uri);
		mAPIBaseHolder = listener;
		mAsyncGetRequest = new AsyncGetRequest(timeout);
		mAsyncGetRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A POST takes no holder and no timeout argument; its task always uses Constants.API_TIMEOUT.
	 */
	protected void doAPI(String uri, ArrayList<BasicNameValuePair> param)
			throws MalformedURLException {
		mCancelFlag = false;
		mMode = "POST";
		mUrl = new URL(uri);
		mAsyncPostRequest = new AsyncPostRequest(param);
		mAsyncPostRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Before any doAPI call, mMode is null and mAsyncPostRequest is null, so this does nothing.
	 */
	protected void cancelRequest() {
		if ("GET".equals(mMode)) {
			mAsyncGetRequest.requestCancel();
		} else if (mAsyncPostRequest != null) {
			mAsyncPostRequest.requestCancel();
		}
	}

	/**
	 * 非同期APIリクエスト.GET
	 */
	private class AsyncGetRequest extends AsyncTask<Void, Void, String> implements ResponseHandler<String> {
		private HttpClient mClient;
		private HttpGet mGet;
		private Exception mException = null;
		private int mTimeout;

		/**
		 * 通常処理実行
		 */
		AsyncGetRequest(int timeout){
			mTimeout = timeout;
		}

		/**
		 * 終了関数
		 */
		private void requestCancel() {
			// The flag is set before aborting so that handleResponse and onPostExecute both see
			// it.
			mCancelFlag = true;

			if (mGet != null) {
				if (!mGet.isAborted()) {
					// Aborting makes the blocked execute call throw on the worker thread, where
					// the catch records it.
					mGet.abort();
				}
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Stays the empty string if anything throws before execute returns.
			String ret = "";
			try {
				mClient = HttpUtil.getDefaultClient(mTimeout, mTimeout,
							HttpUtil.getShufooUserAgent());

				mGet = HttpUtil.getGzipedHttpGet(String.valueOf(mUrl));
				// execute passes the response to handleResponse below. Its result becomes ret: the
				// body, or null for a 404 or a cancel.
				ret = mClient.execute(mGet, this);
			} catch (Exception exc) {
				exc.printStackTrace();
				// A failure leaves the cancel flag alone, so onResponse gets the exception as the
				// holder does, with ret left as the empty string. A cancel's abort also ends here,
				// with the flag already set, so onResponse is still skipped.
				mException = exc;
			} finally {
				// Every task creates its own client, so shutting down its connection manager
				// releases only this request's connections.
				mClient.getConnectionManager().shutdown();

				if (mAPIBaseHolder != null) {
					// This runs on the worker thread, before onPostExecute. The holder gets "" on
					// failure and null on a 404 or cancel.
					mAPIBaseHolder.apiBaseDidLoad(ret, mException);
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!mCancelFlag) {
				onResponse(mException, result);
			} else {
				Log.i("shufoo", "already halted");
			}
		}

		@Override
		public String handleResponse(final HttpResponse response)
				throws IOException {
			final String utf8 = "UTF-8";

			// For example, 200 returns the body read as UTF-8 and 404 returns null. A 500 throws
			// "connection error:500", which the catch in doInBackground stores.
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				if (mCancelFlag) {
					return null;
				}
				
				String ret = HttpUtil.readResponseAsString(response, utf8);

				// Checking again after the read drops a body that arrived while a cancel happened.
				if (mCancelFlag) {
					return null;
				}
				
				return ret;
			case HttpStatus.SC_NOT_FOUND:
				return null;
			default:
				throw new IOException("connection error:"
						+ response.getStatusLine().getStatusCode());
			}
		}
	}

	/**
	 * 非同期APIリクエスト.POST
	 */
	private class AsyncPostRequest extends AsyncTask<Void, Void, String> implements ResponseHandler<String> {
		private HttpPost mPost;
		private Exception mException = null;
		private HttpClient mClient;
		private ArrayList<BasicNameValuePair> mParam;

		/**
		 * 通常処理実行
		 */
		AsyncPostRequest(ArrayList<BasicNameValuePair> param) {
			mParam = param;
		}

		/**
		 * 終了関数
		 */
		private void requestCancel() {
			mCancelFlag = true;

			if (mPost != null) {
				if (!mPost.isAborted()) {
					mPost.abort();
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String ret = "";
			try {
				// Uses the constant timeout rather than a value given by the caller.
				mClient = HttpUtil.getDefaultClient(Constants.API_TIMEOUT, Constants.API_TIMEOUT,
							HttpUtil.getShufooUserAgent());

				mPost = HttpUtil.getGzipedHttpPost(String.valueOf(mUrl));
				// Form-encodes the name/value pairs as the request body.
				mPost.setEntity(new UrlEncodedFormEntity(mParam));
				ret = mClient.execute(mPost, this);
			} catch (Exception exc) {
				exc.printStackTrace();
				mException = exc;
			} finally {
				mClient.getConnectionManager().shutdown();

				if (mAPIBaseHolder != null) {
					mAPIBaseHolder.apiBaseDidLoad(ret, mException);
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!mCancelFlag) {
				onResponse(mException, result);
			} else {
				Log.i("shufoo", "already halted");
			}
		}

		@Override
		public String handleResponse(final HttpResponse response)
				throws IOException {
			final String utf8 = "UTF-8";

			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				if (mCancelFlag) {
					return null;
				}

				String ret = HttpUtil.readResponseAsString(response, utf8);

				if (mCancelFlag) {
					return null;
				}
				return ret;
			case HttpStatus.SC_NOT_FOUND:
				return null;
			default:
				throw new IOException("connection error:"
						+ response.getStatusLine().getStatusCode());
			}
		}
	}

	/**
	 * Called on the UI thread with error null on success. On failure, response is "" and error
	 * holds the exception.
	 */
	protected abstract void onResponse(Exception error, String response);
	
	public interface APIBaseHolder {
		public void apiBaseDidLoad(String response, Exception error);
	}
}
