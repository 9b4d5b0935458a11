/*
 * Saves and loads one ad record in the default SharedPreferences, under three keys: publish start
 * time, URL and last-modified time. Times are stored as epoch milliseconds and rebuilt into Date
 * objects on load. getAd returns a record only when all three keys are present. updateAd writes
 * each non-null field and removes each null one in a single commit, so saving a record with any
 * null field makes the next getAd return null. deleteAd removes only these three keys and leaves
 * the other entries in the shared file.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welterel.shufoo.android.entities.PostAd;

import java.util.Date;

/**
 * 広告表示データアクセス
 */
public class PostAdDao {
    private static final String KEY_PUBLISH_START_TIME = "PostAd_PublishStartTime";
    private static final String KEY_URL = "PostAd_Url";
    private static final String KEY_LAST_MODIFIED = "PostAd_LastModified";
    /**
     * getAd never returns these defaults, because it checks that each key is present before
     * reading it.
     */
    public static final long DEFAULT_PUBLISH_START_TIME = 0;
    public static final String DEFAULT_URL = "";
    public static final long DEFAULT_LAST_MODIFIED = 0;


    /**
     * 広告情報を取得（全項目が保存されている場合のみ返す）
     *
     * @param context
     * @return
     */
    public PostAd getAd(Context context) {
        PostAd result = new PostAd();
        // Starts true and is cleared by any missing key. For example, a saved URL and start time
        // with no last-modified time makes getAd return null.
        boolean isFind = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            if (preferences.contains(KEY_PUBLISH_START_TIME)) {
                long milliSeconds = preferences.getLong(KEY_PUBLISH_START_TIME, DEFAULT_PUBLISH_START_TIME);
                Date publishStartTime = new Date();
                // A stored 0 becomes the epoch instant, not null.
                publishStartTime.setTime(milliSeconds);
                result.setPublishStartTime(publishStartTime);
            } else {
                result.setPublishStartTime(null);
                isFind = false;
            }

            if (preferences.contains(KEY_URL)) {
                result.setUrl(preferences.getString(KEY_URL, DEFAULT_URL));
            } else {
                result.setUrl(null);
                isFind = false;
            }

            if (preferences.contains(KEY_LAST_MODIFIED)) {
                long milliSeconds = preferences.getLong(KEY_LAST_MODIFIED, DEFAULT_LAST_MODIFIED);
                Date lastModified = new Date();
                lastModified.setTime(milliSeconds);
                result.setLastModified(lastModified);
            } else {
                result.setLastModified(null);
                isFind = false;
            }

        }

        if (!isFind) return null;
        return result;
    }

    /**
     * 広告情報を保存
     *
     * @param context
     * @param ad
     */
    public void updateAd(Context context, PostAd ad) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        Date publishStartTime = ad.getPublishStartTime();
        if (publishStartTime == null) {
            editor.remove(KEY_PUBLISH_START_TIME);
        } else {
            // Date.getTime gives epoch milliseconds, the same unit that getAd passes to setTime.
            editor.putLong(KEY_PUBLISH_START_TIME, publishStartTime.getTime());
        }

        String url = ad.getUrl();
        if (url == null) {
            editor.remove(KEY_URL);
        } else {
            editor.putString(KEY_URL, url);
        }

        Date lastModified = ad.getLastModified();
        if (lastModified == null) {
            editor.remove(KEY_LAST_MODIFIED);
        } else {
            editor.putLong(KEY_LAST_MODIFIED, lastModified.getTime());
        }

        // commit writes synchronously, so a getAd right afterwards sees all three changes.
        editor.commit();
    }

    /**
     * 広告情報削除
     *
     * @param context
     */
    public void deleteAd(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // The contains checks only skip removing keys that are absent; the commit runs either way.
        if (preferences.contains(KEY_PUBLISH_START_TIME)) {
            editor.remove(KEY_PUBLISH_START_TIME);
        }
        if (preferences.contains(KEY_URL)) {
            editor.remove(KEY_URL);
        }
        if (preferences.contains(KEY_LAST_MODIFIED)) {
            editor.remove(KEY_LAST_MODIFIED);
        }
        editor.commit();
    }
}
