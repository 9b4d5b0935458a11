/*
 * Looks up the record for a geo point id with one GET request and reports a parsed bean, or null,
 * through ApiGeoKokochiraCallBack. getGeoKokochiraData checks the network and resets the retry
 * count. execute then stores the callback and id in fields, which the background handler reuses
 * for one retry after a connect or socket timeout. When the network check fails, the callback is
 * never called. A successful parse gives a bean, and an empty id, a status other than "1", a JSON
 * error, any other failure or a second timeout each give endAPI(null).
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.welterel.shufoo.android.util.HttpUtil;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiGetGeoKokochiraData extends APIBase3 implements APIBase3.BodyListener, APIBase3.WorkerListener {
    private final String STATUS_SUCCESS = "1";
    /**
     * With a limit of 1, a first timeout raises mRetryCount from 0 to 1 and retries, and a second
     * timeout fails the check 1 > 1 and reports null. That makes at most two requests.
     */
    private final int DEFAULT_MAX_RETRIES = 1;
	private final String KEY_PROPERTY = "property";
	private final String KEY_KOKOCHIRA = "kokochira";
    private final String KEY_KOKO_ID = "kokoId";
	private final String KEY_WAIT_TIME = "waitTime";
	private final String KEY_TARGET = "target";

    private ApiGeoKokochiraCallBack mCallBack;
    private String mGeoPointId;
    private int mRetryCount;

    public interface ApiGeoKokochiraCallBack {
        public void endAPI(GeoKokochiraDataBean bean);
    }

    public void getGeoKokochiraData(Context context, ApiGeoKokochiraCallBack callback, String geoPointId) {
        if (HttpUtil.checkDeviceNetWork(context, 0)) {
            mRetryCount = 0;
            execute(callback, geoPointId, mRetryCount);
        }
    }

    private void execute(ApiGeoKokochiraCallBack callback, String geoPointId, int retryCount) {
        if (callback == null) {
            goCallBack(null);
        }
        mCallBack = callback;
        if (TextUtils.isEmpty(geoPointId)) {
            goCallBack(null);
            return;
        }
        mGeoPointId = geoPointId;
        // The geo point id fills the %s query parameter as given.
        String url = "https://www.shufoo.net/api/smartphone/getGeoKokochiraData.php?geoPointId=%s";
        // This object serves as both listeners; onResponse is empty, so all handling happens in
        // onGotResponseInBackgroundThread.
        callGETBody(String.format(url, geoPointId), this, this);
    }

    @Override
    public void onResponse(String result, Exception exp) {
    }

    @Override
    public void onGotResponseInBackgroundThread(String result, Exception exp) {
        // endAPI is called from inside this handler, so the callback runs on whatever thread
        // delivers it.
        GeoKokochiraDataBean bean = new GeoKokochiraDataBean();
        if (result != null && exp == null) {
            try {
                // parseJSON returns null when the status is not "1", so endAPI can also get null
                // on this path.
                bean = parseJSON(result, bean);
                goCallBack(bean);
            } catch (JSONException e) {
                goCallBack(null);
            }
        } else if (exp instanceof ConnectTimeoutException || exp instanceof SocketTimeoutException) {
            // The retry reuses the callback and id saved by the first execute call.
            if (DEFAULT_MAX_RETRIES > mRetryCount) {
                mRetryCount++;
                execute(mCallBack, mGeoPointId, mRetryCount);
            } else {
                goCallBack(null);
            }
        } else {
            goCallBack(null);
        }
    }

    private void goCallBack(GeoKokochiraDataBean bean) {
        if (mCallBack != null) {
            mCallBack.endAPI(bean);
        }
    }

    private GeoKokochiraDataBean parseJSON(String result, GeoKokochiraDataBean bean) throws JSONException {
        JSONObject rootObject = new JSONObject(result);
        // Expected shape: data.property.status and data.kokochira with kokoId, waitTime and
        // target. Any missing key or wrong type throws JSONException, which the caller turns into
        // endAPI(null).
        JSONObject dataObject = rootObject.getJSONObject("data");

        JSONObject objProperty = dataObject.getJSONObject(KEY_PROPERTY);
        if (STATUS_SUCCESS.equals(objProperty.getString("status"))) {
            JSONObject objKokochira = dataObject.getJSONObject(KEY_KOKOCHIRA);

            // The geo point id comes from the request, not from the reply.
            bean.setGeoPointId(mGeoPointId);
            bean.setKokoId(objKokochira.getString(KEY_KOKO_ID));
            bean.setWaitTime(objKokochira.getString(KEY_WAIT_TIME));
            bean.setTarget(objKokochira.getString(KEY_TARGET));

            return bean;
        } else {
            return null;
        }
    }
}
