/*
 * Downloads a URL with a GET on an AsyncTask and treats any status other than 200 as an error. The
 * body is parsed as a JSON object and passed to downloadEnded, and the string it returns reaches
 * postExecute on the main thread. The object itself is the response handler, so handleResponse
 * runs on the background thread inside client.execute. Halt sets a shared flag and aborts the
 * request, which stops the body from being parsed and suppresses postExecute.
 */
package com.welterel.shufoo.android.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.util.HttpUtil;
import com.welterel.shufoo.android.util.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public abstract class APIBaseJSON implements ResponseHandler<String> {

    /**
     * Written by Halt on the caller's thread and read on the background thread, so it is volatile.
     */
    private volatile boolean  mHalt;
    private AsyncAPI mApi;
    private URL mUrl;
    protected abstract void postExecute(String r, Exception e);
    protected abstract void downloadErrorHappened(Exception e);
    protected abstract String downloadEnded(JSONObject obj);

    public void Halt() {
        mApi.Halt();
    }

    /**
     * Must run before Halt, because Halt delegates to the task created here.
     */
    protected final void doAPI(String url) throws MalformedURLException {
        Logger.debug(url);
        mUrl = new URL(url);
        mApi = new AsyncAPI();
        mApi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("connection error:" + response.getStatusLine().getStatusCode());
        } else {
            if (mHalt) {
                return null;
            }

            String str = HttpUtil.readResponseAsString(response, "UTF-8");

            // mHalt is checked both before and after the read, so a halt during the download
            // throws the body away and returns null.
            return mHalt? null : str;
        }
    }

    private final APIBaseJSON self = this;

    private class AsyncAPI extends AsyncTask<Void, Void, String> {

        private volatile HttpGet mGet;
        private Exception mException;

        @Override
        protected String doInBackground(Void... params) {
            mGet = HttpUtil.getGzipedHttpGet(mUrl.toString());
            DefaultHttpClient client = HttpUtil.getDefaultClient(Constants.API_TIMEOUT, Constants.API_TIMEOUT, HttpUtil.getShufooUserAgent());
            try {
                Logger.debug("APIBaseJSON start loading...");
                String str = client.execute(mGet, self);

                // A null or empty body, including the null returned after a halt, becomes an
                // IOException that the generic catch below handles.
                if (TextUtils.isEmpty(str)) {
                    throw new IOException("ダウンロードエラーが発生しました");
                }

                if (mHalt == false) {
                    Logger.debug("end load...");

                    JSONObject obj = new JSONObject(str);
                    return downloadEnded(obj);
                }
            } catch (SocketException e) {
                mException = e;
                return null;
            } catch (Exception e) {
                mException = e;
                downloadErrorHappened(e);
            } finally {
                // Each task builds its own client, so its connection manager is shut down whether
                // the download succeeded or failed.
                client.getConnectionManager().shutdown();
            }
            return null;
        }

        public void Halt() {
            mHalt = true;
            if (mGet != null) {
                if (!mGet.isAborted()) {
                    mGet.abort();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mHalt == false) {
                postExecute(result, mException);
            }
        }
    }
}
