/*
 * A GET to the API_RECM_UNOPEN URL, formatted with the login value from MyPageLogic, returns a
 * JSON body that onResponse parses. The object is its own BodyListener, and its listener is fixed
 * at construction.
 */
package com.welterel.shufoo.android.api;

import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.logic.MyPageLogic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the logged-in member's recommendations not opened yet
 * ({"data":{"count":N}}), for the My Page badge.
 */
public class APIRecommendUnopened extends APIBase3 implements APIBase3.BodyListener {

    public interface APIRecommendUnopenedListener {
        /**
         * Called once per response. When exception is non-null, count is 0.
         */
        void endAPIRecommendUnopened(APIRecommendUnopened api, Exception exception, int count);
    }

    private final APIRecommendUnopenedListener mListener;

    public APIRecommendUnopened(APIRecommendUnopenedListener listener) {
        mListener = listener;
    }

    public void start(MyPageLogic logic) {
        // The login value fills the format's placeholder, and the body comes back in onResponse on
        // this same object.
        callGETBody(String.format(Constants.API_RECM_UNOPEN, logic.getPntauthLogin()), this);
    }

    @Override
    public void onResponse(String body, Exception exception) {
        // Stays 0 on any failure, so the listener never receives a partial count.
        int count = 0;
        if (exception == null) {
            try {
                // For example, {"data":{"count":3}} gives 3. A missing data object or count throws
                // JSONException.
                count = new JSONObject(body).getJSONObject(CMN_JKEY_DATA).getInt("count");
            } catch (JSONException e) {
                // The parse failure is reported in place of the null network exception.
                exception = e;
            }
        }
        mListener.endAPIRecommendUnopened(this, exception, count);
    }
}
