/*
 * Runs HTTP POST requests off the main thread for subclasses and delivers each outcome to
 * onResponse on the main thread. doAPI parses the URL, stores it with the headers in fields, and
 * starts a new AsyncTask that copies those fields when it is constructed. The task runs on the
 * thread-pool executor, posts the body, and reads a 2xx or 3xx reply as UTF-8 text. It then passes
 * on either the text or the exception, unless cancel() has set the cancelled flag.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.util.AndroidUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public abstract class APIBase2 {
    private static final String TAG = "APIBase2";
    private URL mUrl;
    protected Context mContext;
    /**
     * Used as both connect and read timeout in milliseconds; the no-argument constructor leaves it
     * 0, which HttpURLConnection treats as no timeout.
     */
    private int mTimeout;

    public interface APIBase2Holder {
        String extraHeaders();
    }

    private ArrayList<Pair<String, String>> mExtraHeaders;

    private Exception mException;
    public boolean mCancelled;
    private AsyncTask<Void, Void, String> mRequestTask;

    protected APIBase2() {
    }

    protected APIBase2(Context context, int timeout) {
        super();

        mContext = context;
        mTimeout = timeout;
    }

    /**
     * A malformed URL leaves no URL here. The task then fails on it and the failure is
     * reported through onResponse. A null header list means no extra headers.
     */
    protected void doAPI(String _url, String params, ArrayList<Pair<String, String>> _extraHeaders) {
        try {
            mUrl = new URL(_url);
        } catch (MalformedURLException e) {
            mUrl = null;
        }

        if (_extraHeaders == null) {
            mExtraHeaders = new ArrayList<Pair<String, String>>();
        } else {
            mExtraHeaders = _extraHeaders;
        }

        // Running on the thread pool lets several requests from different instances proceed in
        // parallel.
        mRequestTask = new AsyncPostRequest(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancel() {
        // Never reset here, so after this call later requests on the same instance also skip
        // onResponse.
        mCancelled = true;
    }

    private class AsyncPostRequest extends AsyncTask<Void, Void, String> {
        private String _params;
        /**
         * Copies the outer URL and headers at construction, so a later doAPI on the same instance
         * cannot change this request.
         */
        private final URL mTaskUrl = mUrl;
        private final ArrayList<Pair<String, String>> mTaskHeaders = mExtraHeaders;
        private Exception mTaskException;

        public AsyncPostRequest(String params) {
            _params = params;
        }

        @Override
        protected String doInBackground(Void... params) {
            // With no connection available, the request is skipped and an IOException is reported
            // through onResponse.
            if (AndroidUtil.getNoServiceFlag(mContext)) {
                mTaskException = new IOException("ネットワーク接続がありません");
                return null;
            }

            HttpURLConnection con = null;
            InputStream in = null;
            String response = null;
            try {
                // Post to URL
                con = (HttpURLConnection) mTaskUrl.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setUseCaches(false);

                con.setConnectTimeout(mTimeout);
                con.setReadTimeout(mTimeout);

                for (Pair<String, String> p : mTaskHeaders) {
                    con.setRequestProperty(p.first, p.second);
                }

                // PrintWriter encodes the body with the default charset; closing it finishes
                // sending the request body.
                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(_params);
                out.close();
                // Checked only after the body is sent; a cancel that arrives later is caught by
                // onPostExecute.
                if (APIBase2.this.mCancelled) {
                    // 送信後にキャンセルされていれば、レスポンスを受け取らずに終える
                    return null;
                }

                con.connect();

                int resCode = con.getResponseCode();
                if (Constants.isDebug) Log.d(TAG, "resCode:" + resCode);

                // Codes 200 to 399 are read; a 404, for example, throws an IOException carrying
                // the code, which the catch below reports.
                if (200 <= resCode && resCode < 400) {
                    in = con.getInputStream();
                } else {
                    throw new IOException("接続エラー：" + resCode);
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Copies the stream in chunks of up to 1024 bytes until read returns -1.
                while (true) {
                    int len = in.read(buffer, 0, 1024);
                    if (len == -1) {
                        break;
                    }
                    baos.write(buffer, 0, len);
                }
                baos.flush();
                response = new String(baos.toByteArray(), "UTF-8");
                if (Constants.isDebug) Log.d(TAG, response);
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
                mTaskException = e;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; a request cancelled at any point before this line produces
            // no callback.
            if (mCancelled) {
                // キャンセル済みなら結果を通知しない
                return;
            }
            if (mTaskException != null) {
                onResponse(mTaskException, null);
            } else {
                onResponse(null, result);
            }
        }

    }

    /**
     * Called on the main thread with exactly one argument non-null: the exception on failure, or
     * the response text on success.
     */
    protected abstract void onResponse(Exception e, String response);

}
