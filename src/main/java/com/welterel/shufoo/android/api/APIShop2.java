/*
 * Requests shop details for one or more shop ids in a single call with API version 2, and hands
 * the mapped ShopDetailMapper and any exception to the callback.
 */
package com.welterel.shufoo.android.api;

import android.util.Log;

import com.welterel.shufoo.android.api.mapper.MapperBase;
import com.welterel.shufoo.android.api.mapper.ShopDetailMapper;
import com.welterel.shufoo.android.constants.Constants;

import java.util.ArrayList;

public class APIShop2 extends APIBase3 {

    public interface APIShop2Callback {
        void endAPI(ShopDetailMapper mapper, Exception e);
    }

    private static final String TAG = "APIShop2";
    public static final int MAX_SHOP_SIZE = 105;

    /**
     * shopIds is put into the URL as given, so several ids must already be comma-joined; callback
     * must be non-null.
     */
    public void start(final String shopIds, final APIShop2Callback callback) {
        String query = String
                .format("https://www.shufoo.net/api/smartphone/shopDetailXML.php?shopId=%s&version=%s&kokochiraDisp=true&metaDisp=true&metaSize=1"
                        , shopIds, 2);
        if (Constants.isDebug) {
            Log.d(TAG, "url: " + query);
        }
        callXml(query, ShopDetailMapper.class, new ApiListener() {
            @Override
            public void onResponse(MapperBase mapper, Exception e) {
                callback.endAPI((ShopDetailMapper) mapper, e);
            }
        });
    }

    public void start(ArrayList<String> shopIdList, APIShop2Callback callback) {
        StringBuilder builder = new StringBuilder();
        for (String id : shopIdList) {
            builder.append(id).append(",");
        }
        // Drops the trailing comma, e.g. ["12","34"] gives "12,34"; an empty list makes
        // deleteCharAt(-1) throw.
        builder.deleteCharAt(builder.length() - 1);
        start(builder.toString(), callback);
    }
}
