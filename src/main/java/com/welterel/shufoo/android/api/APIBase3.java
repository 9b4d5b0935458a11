/*
 * Runs HTTP GET and POST calls through OkHttp, using one new thread per request. The response body
 * becomes a raw string, a comma-split list, or objects parsed from XML or JSON, and the outcome is
 * delivered to a listener on the main thread. Each call method takes the same path: callAPI or
 * callPostAPI builds a no-cache request with a User-Agent header and any headers a subclass adds
 * through addHeaderParam. The request is then sent on a client from generateClient, and the body
 * is parsed and handed to a callback overload that posts to the main looper. Any failure inside a
 * thread's try block reaches the listener as its exception argument.
 */
package com.welterel.shufoo.android.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.welterel.shufoo.android.api.exception.InvalidApiResponseException;
import com.welterel.shufoo.android.api.mapper.MapperBase;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.simpleframework.xml.core.Persister;

public abstract class APIBase3 {

    /**
     * Top-level JSON keys shared with subclasses; APIChirashiList reads its payload under
     * CMN_JKEY_DATA.
     */
    static final String CMN_JKEY_DATA           = "data";
    static final String CMN_JKEY_STATUS         = "status";

    interface ApiListener {
        void onResponse(MapperBase mapper, Exception e);
    }

    interface ApiListListener {
        void onResponse(List<? extends MapperBase> mapperList, Exception e);
    }

    interface BodyListener {
        void onResponse(String body, Exception e);
    }

    interface CsvListener {
        void onResponse(ArrayList<String> list, Exception e);
    }

    /**
     * Called on the request's own background thread before the main-thread BodyListener callback
     * is posted, so slow parsing can be done off the main thread.
     */
    interface WorkerListener {
        void onGotResponseInBackgroundThread(String body, Exception e);
    }

    private static final String TAG = "APIBase3";

    /**
     * Timeout in milliseconds, turned into whole seconds by generateClient; a new client is built
     * for every request, so a changed value applies from the next call on.
     */
    protected long timeout = 60 * 1000;

    void callGETBody(String url, BodyListener listener){
        callGETBody(url, listener, null);
    }

    /**
     * When workerListener is non-null it runs first on the background thread, then listener runs
     * on the main thread; string() reads the whole body into memory.
     */
    void callGETBody(final String url, final BodyListener listener, final WorkerListener workerListener) {
        new Thread() {
            @Override
            public void run() {
                String res = null;
                Exception e = null;
                try {
                    res = callAPI(url).body().string();
                } catch (Exception ex) {
                    e = ex;
                }

                callback(res, e, listener, workerListener);
            }
        }.start();
    }

    void callCSV(final String url, final CsvListener listener) {
        new Thread() {
            @Override
            public void run() {
                ArrayList<String> list = null;
                Exception e = null;
                try {
                    Response response = callAPI(url);
                    String body = response.body().string();
                    // There is no trimming or quote handling, so "a, b,c" yields "a", " b" and
                    // "c", and String.split drops trailing empty strings, so "a,b," yields two
                    // items.
                    String[] resList = body.split(",");
                    list = new ArrayList<String>(Arrays.asList(resList));
                } catch (Exception ex) {
                    e = ex;
                }

                callback(list, e, listener);
            }
        }.start();
    }

    void callXml(final String url, final Class<? extends MapperBase> mapper_class, final ApiListener listener) {
        new Thread() {
            @Override
            public void run() {
                MapperBase mapped = null;
                Exception e = null;
                try {
                    Response response = callAPI(url);
                    String body = response.body().string();
                    // If the XML does not fit mapper_class the Persister throws and the listener
                    // gets that exception with a null mapper; the status code is only copied after
                    // a successful parse.
                    mapped = parseXML(body, mapper_class);
                    mapped.code = response.code();
                } catch (Exception ex) {
                    e = ex;
                }

                callback(mapped, e, listener);
            }
        }.start();
    }

    void callPOSTXml(final String url, final Class<? extends MapperBase> mapper_class, final RequestBody requestBody, final ApiListener listener) {
        new Thread() {
            @Override
            public void run() {
                MapperBase mapped = null;
                Exception e = null;
                try {
                    Response response = callPostAPI(url, requestBody);
                    String body = response.body().string();
                    mapped = parseXML(body, mapper_class);
                    mapped.code = response.code();
                } catch (Exception ex) {
                    e = ex;
                }

                callback(mapped, e, listener);
            }
        }.start();
    }

    void callPOSTJson(final String url, final Class<? extends MapperBase> mapper_class, final RequestBody requestBody, final ApiListener listener) {
        new Thread() {
            @Override
            public void run() {
                MapperBase mapped = null;
                Exception e = null;
                try {
                    Response response = callPostAPI(url, requestBody);
                    String body = response.body().string();
                    // Any HTTP status that still produced a parsable body is accepted here;
                    // whether it counts as a failure is left to isFailed in the callback.
                    mapped = parseJSON(body, mapper_class);
                    mapped.code = response.code();
                } catch (Exception ex) {
                    e = ex;
                }

                callback(mapped, e, listener);
            }
        }.start();
    }

    void callPOSTJsonList(final String url, final CollectionType collectionType, final RequestBody requestBody, final ApiListListener listener) {
        new Thread() {
            @Override
            public void run() {
                List<? extends MapperBase> mapped = null;
                Exception e = null;
                try {
                    Response response = callPostAPI(url, requestBody);
                    String body = response.body().string();
                    mapped = parseJSON(body, collectionType);
                    // Every element gets the same HTTP status code; an empty JSON array gives an
                    // empty list and no error.
                    for (MapperBase m : mapped) {
                        m.code = response.code();
                    }
                } catch (Exception ex) {
                    e = ex;
                }

                callback(mapped, e, listener);
            }
        }.start();
    }

    void callGETAPI(final String url, final Class<? extends MapperBase> mapper_class, final ApiListener listener) {
        new Thread() {
            @Override
            public void run() {
                MapperBase mapped = null;
                Exception e = null;
                try {
                    Response response = callAPI(url);
                    String body = response.body().string();
                    mapped = parseJSON(body, mapper_class);
                    mapped.code = response.code();
                } catch (Exception ex) {
                    e = ex;
                }

                callback(mapped, e, listener);
            }
        }.start();
    }

    /**
     * execute() blocks until the response arrives, which is why every caller runs this on its own
     * thread.
     */
    private Response callAPI(String url) throws IOException {
        if(Constants.isDebug) {
            Log.d(TAG, "callAPI: " + url);
        }

        OkHttpClient client = generateClient();
        Request.Builder builder = new Request.Builder()
                .cacheControl(new CacheControl.Builder().noCache().build())
                .url(url)
                .addHeader("User-Agent", HttpUtil.getShufooUserAgent());
        // The subclass hook runs after the User-Agent is added, so its headers are added on top of
        // it.
        builder = addHeaderParam(builder);

        Request request = builder.build();

        return client.newCall(request).execute();
    }

    private Response callPostAPI(String url, RequestBody requestBody) throws IOException {
        return callPostAPI(url, requestBody, null);
    }

    /**
     * The put below changes a map passed in by the caller and replaces any User-Agent entry it
     * holds before the headers are copied onto the request.
     */
    private Response callPostAPI(String url, RequestBody requestBody, HashMap<String, String> header) throws IOException {

        if(Constants.isDebug) {
            Log.d(TAG, "callAPI: " + url);
        }

        if(header == null) {
            header = new HashMap<>();
        }
        header.put("User-Agent", HttpUtil.getShufooUserAgent());

        OkHttpClient client = generateClient();
        Request.Builder builder = new Request.Builder()
                .cacheControl(new CacheControl.Builder().noCache().build())
                .url(url)
                .post(requestBody);

        for(HashMap.Entry<String, String> entry : header.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        builder = addHeaderParam(builder);

        Request request = builder.build();

        return client.newCall(request).execute();
    }

    /**
     * A parsed body that reports isFailed reaches the listener with an
     * InvalidApiResponseException, even though the HTTP call succeeded. A NullPointerException
     * from a null listener, or from inside the listener, is logged and not rethrown.
     */
    private void callback(final MapperBase mapped, final Exception e, final ApiListener listener) {
        // A Handler on the main looper makes the listener run on the UI thread, whichever worker
        // thread finished the request.
        Handler callback = new Handler(Looper.getMainLooper());

        callback.post(new Runnable() {
			@Override
			public void run() {
                try {
                    Exception exception = e;
                    if(mapped!=null && mapped.isFailed()) {
                        exception = new InvalidApiResponseException(mapped);
                    }
                    listener.onResponse(mapped, exception);
                } catch(NullPointerException npe) {
                    Log.e(TAG, "listener failed", npe);
                }
			}
        });
    }

    private void callback(final List<? extends MapperBase> mapped, final Exception e, final ApiListListener listListener) {
        Handler callback = new Handler(Looper.getMainLooper());

        callback.post(() -> {
            try {
                Exception exception = e;
                // Only the first element is checked with isFailed; later elements are not
                // inspected.
                if(mapped!=null && !mapped.isEmpty() && mapped.get(0).isFailed()) {

                    /**
                     * Codeが正常だけど、shimbiのステータスが異常な場合
                     * 呼び出し元は例外処理できる
                     */
                    exception = new InvalidApiResponseException(mapped.get(0));
                }

                listListener.onResponse(mapped, exception);
            } catch(NullPointerException npe) {
                Log.e(TAG, "listener failed", npe);
            }
        });
    }

    private void callback(final ArrayList<String> mapped, final Exception e, final CsvListener listener) {
        Handler callback = new Handler(Looper.getMainLooper());

        callback.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onResponse(mapped, e);
                } catch(NullPointerException npe) {
                    Log.e(TAG, "listener failed", npe);
                }
            }
        });
    }

    private void callback(final String body, final Exception e, final BodyListener listener, final WorkerListener workerListener) {

        // The worker listener runs synchronously on the current background thread, so it finishes
        // before the main-thread callback below is queued.
        if(workerListener != null) {
            workerListener.onGotResponseInBackgroundThread(body, e);
        }

        Handler callback = new Handler(Looper.getMainLooper());

        callback.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onResponse(body, e);
                } catch(NullPointerException npe) {
                    Log.e(TAG, "listener failed", npe);
                }
            }
        });
    }

    private OkHttpClient generateClient() {
        // Integer division turns the default 60000 ms into 60 seconds, and 1500 ms would become 1
        // second.
        return new OkHttpClient.Builder()
                .connectTimeout(timeout / 1000, TimeUnit.SECONDS)
                .readTimeout(timeout / 1000, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new Interceptor() { //失敗時に1回だけリトライする
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        okhttp3.Response response = chain.proceed(request);
                        int tryCount = 0;
                        int retryNum = 1;
                        // A non-2xx response is closed and the same request is sent once more,
                        // because retryNum is 1, so there are at most two attempts; the second
                        // response is returned whether it succeeded or not. Exceptions from
                        // proceed are not caught here, and connection-level retries come from
                        // retryOnConnectionFailure.
                        while (!response.isSuccessful() && tryCount < retryNum) {
                            Log.w("intercept", "Request failed - " + tryCount);
                            tryCount++;
                            response.close();
                            //再試行
                            response = chain.proceed(request);
                        }
                        //最終的に失敗の場合
                        return response;
                    }
                })
        .build();
    }

    MapperBase parseJSON(String responce, Class<? extends MapperBase> dst_class) throws IOException {

		if(Constants.isDebug) {
			Log.d(TAG, "parseJSON: " + responce);
		}

        // A new ObjectMapper is made for each call; readValue throws on JSON that does not match
        // dst_class, and the calling thread passes that exception to its listener.
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(responce, dst_class);
	}

	List<? extends MapperBase> parseJSON(String responce, CollectionType collectionType) throws IOException {

		if(Constants.isDebug) {
			Log.d(TAG, "parseJSON: " + responce);
		}

		ObjectMapper mapper = new ObjectMapper();
        // collectionType carries the element class, so a JSON array of objects becomes a list of
        // that MapperBase subclass.
        return mapper.readValue(responce, collectionType);
	}

    MapperBase parseXML(String responce, Class<? extends MapperBase> dst_class) throws Exception {
		if(Constants.isDebug) {
			Log.d(TAG, "parseXML: " + responce);
		}

        Persister serializer = new Persister();
        // Simple XML's Persister reads the string into dst_class and throws when required elements
        // are missing or do not match.
        return serializer.read(dst_class, responce);
	}

    /**
     * The default leaves the builder unchanged; a subclass overrides it to add headers to every
     * GET and POST request.
     */
    protected Request.Builder addHeaderParam(Request.Builder request) {
        return request;
    }
}
