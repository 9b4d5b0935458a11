/*
 * Fetches the latest record for a kokochira id with one GET request and reports a parsed bean, or
 * null, together with the caller's geo point id through ApiLatestKokochiraCallBack.
 * getLatestKokochiraData checks the network, resets the retry count and saves the geo point id.
 * execute then saves the callback and id for reuse by a single retry after a connect or socket
 * timeout. When the network check fails, nothing is reported. Parsing accepts a reply only when
 * the status is "1" and a kokochira object is present.
 */
package com.welterel.shufoo.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.welterel.shufoo.android.util.HttpUtil;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiLatestKokochiraData extends APIBase3 implements APIBase3.BodyListener, APIBase3.WorkerListener {
    private final String STATUS_SUCCESS = "1";
    /**
     * Allows one retry: the first timeout moves mRetryCount from 0 to 1, and a second timeout
     * reports null.
     */
    private final int DEFAULT_MAX_RETRIES = 1;
    private final String KEY_PROPERTY = "property";
    private final String KEY_KOKOCHIRA = "kokochira";
    private final String KEY_KOKO_ID = "kokoId";
    private final String KEY_SHOP_ID = "shopId";
    private final String KEY_SHOP_NAME = "shopName";
    private final String KEY_LOGO = "logo";
    private final String KEY_TITLE = "title";
    private final String KEY_PUSH_BODY = "pushBody";
    private final String KEY_TERM_START = "termStart";
    private final String KEY_TERM_END = "termEnd";
    private final String KEY_TARGET = "target";

    private ApiLatestKokochiraCallBack mCallBack;
    private String mKokochiraId;
    /**
     * This id is not sent to the server; it is only handed back with every endAPI call so the
     * caller can match the reply to its request.
     */
    private String mGeoPointId;
    private int mRetryCount;

    public interface ApiLatestKokochiraCallBack {
        public void endAPI(String geoPointId, LatestKokochiraDataBean bean);
    }

    public void getLatestKokochiraData(Context context, ApiLatestKokochiraCallBack callback, String kokochiraId, String geoPointId) {
        if (HttpUtil.checkDeviceNetWork(context, 0)) {
            mRetryCount = 0;
            // It is set before execute, so even the early null report for an empty kokochira id
            // carries it.
            mGeoPointId = geoPointId;
            execute(callback, kokochiraId, mRetryCount);
        }
    }

    private void execute(ApiLatestKokochiraCallBack callback, String kokochiraId, int retryCount) {
        if (callback == null) {
            goCallBack(null);
        }
        mCallBack = callback;
        if (TextUtils.isEmpty(kokochiraId)) {
            goCallBack(null);
            return;
        }
        mKokochiraId = kokochiraId;
        String url = "https://www.shufoo.net/api/smartphone/getLatestKokochiraData.php?kokoId=%s";
        // The kokochira id fills the kokoId query parameter as given.
        callGETBody(String.format(url, kokochiraId), this, this);
    }

    @Override
    public void onResponse(String result, Exception exp) {
    }

    @Override
    public void onGotResponseInBackgroundThread(String result, Exception exp) {
        // The response is handled here rather than in onResponse, which is empty, and endAPI is
        // called on the thread that runs this handler.
        LatestKokochiraDataBean bean = new LatestKokochiraDataBean();
        if (result != null && exp == null) {
            try {
                // bean becomes null when the status is not "1" or the kokochira object is missing.
                bean = parseJSON(result, bean);
                goCallBack(bean);
            } catch (JSONException e) {
                goCallBack(null);
            }
        } else if (exp instanceof ConnectTimeoutException || exp instanceof SocketTimeoutException) {
            // The retry passes the saved callback and id back through execute, which resets
            // mCallBack to the same value.
            if (DEFAULT_MAX_RETRIES > mRetryCount) {
                mRetryCount++;
                execute(mCallBack, mKokochiraId, mRetryCount);
            } else {
                goCallBack(null);
            }
        } else {
            goCallBack(null);
        }
    }

    private void goCallBack(LatestKokochiraDataBean bean) {
        if (mCallBack != null) {
            // The geo point id is sent even when bean is null, so the caller always learns which
            // request ended.
            mCallBack.endAPI(mGeoPointId, bean);
        }
    }

    private LatestKokochiraDataBean parseJSON(String result, LatestKokochiraDataBean bean) throws JSONException {
        JSONObject rootObject = new JSONObject(result);
        JSONObject dataObject = rootObject.getJSONObject("data");

        JSONObject objProperty = dataObject.getJSONObject(KEY_PROPERTY);
        // A missing kokochira object gives null here instead of a JSONException, but a missing
        // data or property object still throws.
        if (STATUS_SUCCESS.equals(objProperty.getString("status")) && dataObject.has(KEY_KOKOCHIRA)) {
            JSONObject objKokochira = dataObject.getJSONObject(KEY_KOKOCHIRA);

            bean.setKokoId(objKokochira.getString(KEY_KOKO_ID));
            bean.setShopId(objKokochira.getString(KEY_SHOP_ID));
            bean.setShopName(objKokochira.getString(KEY_SHOP_NAME));
            // logo and title are optional and stay unset when absent. Every other field is
            // required, and its absence throws JSONException.
            if (objKokochira.has(KEY_LOGO)) bean.setLogo(objKokochira.getString(KEY_LOGO));
            if (objKokochira.has(KEY_TITLE)) bean.setTitle(objKokochira.getString(KEY_TITLE));
            bean.setPushBody(objKokochira.getString(KEY_PUSH_BODY));
            bean.setTermStart(objKokochira.getString(KEY_TERM_START));
            bean.setTermEnd(objKokochira.getString(KEY_TERM_END));
            bean.setTarget(objKokochira.getString(KEY_TARGET));

            return bean;
        } else {
            return null;
        }
    }
}
