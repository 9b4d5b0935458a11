/*
 * Stores favourite-shop push settings in the default SharedPreferences. These are an overall int
 * status under "key_mini_favorite_", which reads as ON when unset, and four boolean delivery flags
 * for morning, noon, evening and night. getFavShopDeliveryTime first fills in missing flags, then
 * returns all four in a map keyed "morning", "noon", "evening" and "night". When no flag exists,
 * it copies the overall status into all four; when only some exist, it sets the missing ones to
 * true. Flag writes use apply, while status writes and deletes use commit.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class FavoriteShopDao
{
    /**
     * When the delivery flags are seeded, only a status equal to ON becomes true; any other stored
     * int, not just OFF, becomes false.
     */
    public static final int ON = 1;
    public static final int OFF = 0;

    /**
     * Static, so each constructor call replaces the reference for every instance of this class.
     */
    private static SharedPreferences mSharedPreferences = null;
    public final String KEY_FAV_SHOP_DELIVERY_MORNING = "key_fav_shop_delivery_morning";
    public final String KEY_FAV_SHOP_DELIVERY_NOON = "key_fav_shop_delivery_noon";
    public final String KEY_FAV_SHOP_DELIVERY_EVENING = "key_fav_shop_delivery_evening";
    public final String KEY_FAV_SHOP_DELIVERY_NIGHT = "key_fav_shop_delivery_night";

    /**
     * The seeding loops use this list; a new delivery slot would also have to be added to both
     * existence checks and to the returned map.
     */
    private final String[] mKeys = new String[]{KEY_FAV_SHOP_DELIVERY_MORNING,
                                                KEY_FAV_SHOP_DELIVERY_NOON,
                                                KEY_FAV_SHOP_DELIVERY_EVENING,
                                                KEY_FAV_SHOP_DELIVERY_NIGHT};

    public FavoriteShopDao( Context context ) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * お気に入りの情報を取得
     */
    public int getFavoriteShopPushStatus() {
        // Default ON means an unset status counts as enabled, and this value seeds all four flags
        // when none exist.
        return mSharedPreferences.getInt("key_mini_favorite_", ON);
    }


    /**
     * お気に入りの情報を更新
     */
    public void setFavoriteShopPushStatus(int status) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("key_mini_favorite_", status);
        editor.commit();
    }

    /**
     * 【お気に入り登録】データ削除
     *
     * @param key
     */
    public void deleteData(String key)
    {
        // Removes any key in the default preferences, including one of the four flags.
        // getFavShopDeliveryTime then seeds that flag again: as true if other flags remain, or
        // from the status if all are gone.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (mSharedPreferences.contains(key))
            editor.remove(key);
        editor.commit();
    }

         /**
         * お気に入り店舗のプッシュ設定
         *
         * @return Mapコレクション
         *      morning: 配信時間:朝
         *      noon   : 配信時間:昼
         *      evening: 配信時間:夕
         *      night  : 配信時間:夜
         */
        public Map<String, Boolean> getFavShopDeliveryTime() {
            Map<String, Boolean> favShopDeliveryTime = new HashMap<String, Boolean>();

        // Example: if only morning=false is stored, neither the all-present nor the none-present
        // check holds. noon, evening and night are written as true, and the map returns
        // morning=false with the other three true.
        if (isFavShopDeliveryTimeExistsAll()) {
            // お気に入り店舗プッシュ設定の全て登録ずみ
        } else if (isFavShopDeliveryTimeNotExistsAll()){
            // データが1件も無いので お気に入りの情報のスイッチ設定で全登録する
            final int status = getFavoriteShopPushStatus();
            // Example: status OFF (0) with no flags stored writes all four as false, so the map
            // holds four false values.
            for (String key : mKeys) {
                setFavShopDeliveryTime(key, (status == ON));
            }
        } else {
            // 未登録の設定のみ ON で登録する
            for (String key : mKeys) {
                if (isFavShopDeliveryTimeNotExists(key)) {
                    setFavShopDeliveryTime(key, true);
                }
            }
        }
            // apply updates the in-memory values before returning, so the flags seeded above are
            // read back here; the true defaults apply only to keys still absent.
            favShopDeliveryTime.put("morning", mSharedPreferences.getBoolean(KEY_FAV_SHOP_DELIVERY_MORNING, true));
            favShopDeliveryTime.put("noon", mSharedPreferences.getBoolean(KEY_FAV_SHOP_DELIVERY_NOON, true));
            favShopDeliveryTime.put("evening", mSharedPreferences.getBoolean(KEY_FAV_SHOP_DELIVERY_EVENING, true));
            favShopDeliveryTime.put("night", mSharedPreferences.getBoolean(KEY_FAV_SHOP_DELIVERY_NIGHT, true));

            return favShopDeliveryTime;
        }

        /**
         * お気に入り店舗のプッシュ設定
         *
         * @param key プッシュ送信設定カラム(朝 or 昼 or 夕 or 夜)
         * @param value 設定値
         *          true  :プッシュ設定する
         *          false :プッシュ設定しない
         */
        private void setFavShopDeliveryTime(String key, boolean value) {
            final SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(key, value);
            // apply changes memory at once and writes to disk asynchronously, unlike the blocking
            // commit used for the status.
            editor.apply();
        }

        /**
         * お気に入り店舗のプッシュ設定
         *
         * @param morning
         *      [KEY] key_fav_shop_delivery_morning:配信時間:朝
         *      value: 設定値
         *          true  :プッシュ設定する
         *          false :プッシュ設定しない
         * @param noon
         *      [KEY] key_fav_shop_delivery_noon   :配信時間:昼
         *      value: 設定値
         *          true  :プッシュ設定する
         *          false :プッシュ設定しない
         * @param evening
         *      [KEY] key_fav_shop_delivery_evening: 配信時間:夕
         *      value: 設定値
         *          true  :プッシュ設定する
         *          false :プッシュ設定しない
         * @param night
         *      [KEY] key_fav_shop_delivery_night  :配信時間:夜
         *      value: 設定値
         *          true  :プッシュ設定する
         *          false :プッシュ設定しない
         */
        public void setFavShopDeliveryTime(boolean morning, boolean noon, boolean evening, boolean night) {
            // All four keys are applied in one editor, so afterwards every flag exists and
            // getFavShopDeliveryTime skips seeding.
            final SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(KEY_FAV_SHOP_DELIVERY_MORNING, morning);
            editor.putBoolean(KEY_FAV_SHOP_DELIVERY_NOON, noon);
            editor.putBoolean(KEY_FAV_SHOP_DELIVERY_EVENING, evening);
            editor.putBoolean(KEY_FAV_SHOP_DELIVERY_NIGHT, night);
            editor.apply();
        }

        /**
         * お気に入り店舗の全プッシュ設定OFF
         *
         */
        public void setFavShopDeliveryTimeOff() {
            // All four keys now exist as false, so later seeding leaves them false even while the
            // overall status is ON.
            final SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(KEY_FAV_SHOP_DELIVERY_MORNING, false);
            editor.putBoolean(KEY_FAV_SHOP_DELIVERY_NOON, false);
            editor.putBoolean(KEY_FAV_SHOP_DELIVERY_EVENING, false);
            editor.putBoolean(KEY_FAV_SHOP_DELIVERY_NIGHT, false);
            editor.apply();
        }

        /**
         * 当該カラムのデータ有無判定 ※true:データなし false:データあり
         *
         * @param key :プッシュ送信設定カラム(朝 or 昼 or 夕 or 夜)
         * @return true: 未登録
         */
        private boolean isFavShopDeliveryTimeNotExists(String key) {
            // contains tells an unset key from a stored false; seeding depends on whether a key
            // exists, not on its value.
            return !mSharedPreferences.contains(key);
        }

        /**
         * 全カラムのデータ有無判定
         *
         * @return true: 配信時間:朝、昼、夕、夜 全てデータあり
         *         false: 未登録のカラムあり
         */
        private boolean isFavShopDeliveryTimeExistsAll() {
            return mSharedPreferences.contains(KEY_FAV_SHOP_DELIVERY_MORNING)
                    && mSharedPreferences.contains(KEY_FAV_SHOP_DELIVERY_NOON)
                    && mSharedPreferences.contains(KEY_FAV_SHOP_DELIVERY_EVENING)
                    && mSharedPreferences.contains(KEY_FAV_SHOP_DELIVERY_NIGHT);
        }

    /**
     * 全カラム データなし判定
     *
     * @return true: 配信時間:朝、昼、夕、夜 全てデータ無し
     *         false：一つでも登録されている
     */
    private boolean isFavShopDeliveryTimeNotExistsAll() {
        return !mSharedPreferences.contains(KEY_FAV_SHOP_DELIVERY_MORNING)
                && !mSharedPreferences.contains(KEY_FAV_SHOP_DELIVERY_NOON)
                && !mSharedPreferences.contains(KEY_FAV_SHOP_DELIVERY_EVENING)
                && !mSharedPreferences.contains(KEY_FAV_SHOP_DELIVERY_NIGHT);
    }
}
