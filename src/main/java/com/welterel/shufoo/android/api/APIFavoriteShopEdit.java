/*
 * Adds shops to or removes them from the user's favorites with one GET and reports the outcome to
 * a required listener. start builds the URL from caller parameters, the shop IDs and the add or
 * remove flag; the response callback parses the JSON status and calls the listener once per
 * response.
 */
package com.welterel.shufoo.android.api;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入り店舗の登録解除・編集
 */
public class APIFavoriteShopEdit extends APIBase3{
    private APIFavoriteShopEditListener mListener;
    /**
     * Kept so the anonymous body listener can pass this instance to the callback.
     */
    private APIFavoriteShopEdit self = this;

    /** お気に入り登録 */
    public static final String FAVORITE_ADD = "add";
    /** お気に入り解除 */
    public static final String FAVORITE_DEL = "del";

    public APIFavoriteShopEdit(APIFavoriteShopEditListener listener) {
        // Rejected early because every outcome is reported only through the listener.
        if(listener == null) {
            throw new IllegalArgumentException("listenerはnull以外で設定してください");
        }
        mListener = listener;
    }
    /**
     *
     * @param type {@link APIFavoriteShopEdit#FAVORITE_ADD}を設定した場合はお気に入り登録。{@link APIFavoriteShopEdit#FAVORITE_DEL}を設定した場合はお気に入り解除
     * @param shopID 店舗IDの配列
     * @param params URLに付加するパラメータ
     */
    public final void start(final String type, final List<String> shopID, String params) {
        StringBuilder urlBuilder = new StringBuilder("https://www.flyer-service.example/pnt/api/favoriteShopAdd.php");
        // params is placed directly after the script path, followed by an &.
        urlBuilder.append((params + "&"));
        // Shop IDs become one comma-separated parameter: ["12", "34"] gives shopId=12,34&. An
        // empty list adds no shopId parameter at all.
        for(int i=0; i<shopID.size(); i++){
            if(i == 0){
                urlBuilder.append("shopId=");
            }
            urlBuilder.append(shopID.get(i));
            if(i == shopID.size()-1){
                urlBuilder.append("&");
                break;
            }else{
                urlBuilder.append(",");
            }
        }
        // Any type other than FAVORITE_ADD or FAVORITE_DEL adds no favorite parameter, leaving the
        // URL ending in &.
        if(type.equals(FAVORITE_ADD)) {
            urlBuilder.append("favorite=1");
        } else if (type.equals(FAVORITE_DEL)) {
            urlBuilder.append("favorite=0");
        }
        String url = urlBuilder.toString();

        callGETBody(url, new BodyListener() {
            @Override
            public void onResponse(String body, Exception exception) {
                // An empty body without an exception goes to the else branch, so the listener gets
                // a null exception and false.
                if(exception == null && !TextUtils.isEmpty(body)){
                    try {
                        mListener.endAPIFavoriteShopEditListener(self, null, parseJSON(new JSONObject(body)));
                    } catch (JSONException e) {
                        mListener.endAPIFavoriteShopEditListener(self, e, false);
                    }
                }else{
                    mListener.endAPIFavoriteShopEditListener(self, exception, false);
                }
            }
        });
    }

    /**
     * Returns true only when response.status is exactly OK; a missing object or key throws
     * JSONException, which start reports with false.
     */
    private final boolean parseJSON(JSONObject root) throws JSONException {
        JSONObject response = root.getJSONObject("response");
        String status = response.getString("status");

        if(status.equals("OK"))return true;
        else return false;
    }

    /**
     * {@link APIFavoriteShopEdit}のレスポンスを返すインターフェース
     */
    public interface APIFavoriteShopEditListener {

        /**
         * {@link APIFavoriteShopEdit}が終了したことを通知する
         * @param instance 実行したインスタンス
         * @param e 例外
         * @param favorite true：お気に入り　false：非お気に入り
         */
        public void endAPIFavoriteShopEditListener(APIFavoriteShopEdit instance, Exception e, boolean favorite);
    }
}
