/*
 * Requests, as JSON, the flyers of type open for an area's latitude and longitude, limited to
 * pageSize items, and passes the mapped result to the caller's callback.
 */
package com.welterel.shufoo.android.api;

import android.util.Log;

import com.welterel.shufoo.android.api.mapper.DeliveryChirashiMapper;
import com.welterel.shufoo.android.api.mapper.MapperBase;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.entities.MyArea;

/**
 * 配信開始チラシ取得
 * 緯度・経度検索
 */
public class APIDeliveryChirashi extends APIBase3 {
    private final static String TAG = "APIDeliveryChirashi";
    public interface APIDeliveryChirashiCallback {
        public void endAPI(DeliveryChirashiMapper mapper, Exception exception);
    }

    public void start(MyArea area, int pageSize, final APIDeliveryChirashiCallback callback) {
        String url = "https://www.flyer-service.example/api/deliveryChirashi.php"
                + "?responseFormat=json&mini=true"
                + "&lat=" + area.getLat().toString()
                + "&lng=" + area.getLng().toString()
                + "&pageSize=" + pageSize
                + "&type=" + "open";
        if (Constants.isDebug) {
            Log.d(TAG, "url: " + url);
        }

        // The base class maps the JSON into DeliveryChirashiMapper, which the cast relies on; the
        // callback receives the mapper and exception exactly as the base class delivers them.
        callGETAPI(url, DeliveryChirashiMapper.class, new ApiListener() {
            @Override
            public void onResponse(MapperBase mapper, Exception exception) {
                callback.endAPI((DeliveryChirashiMapper) mapper, exception);
            }
        });
    }

}
