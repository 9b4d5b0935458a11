/*
 * Persists AppsFlyer tracking values in the default SharedPreferences of the given context: an
 * on/off flag, PID, AFID, IMID, a status string and sub values stored under keys the caller
 * chooses. The constructor puts the preferences object in a static field, so every instance reads
 * and writes one shared store. Each save method opens an editor, puts one value and commits.
 * Getters return false or "" for a key that was never written.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppsFlyerDao {
    /**
     * Static, so each constructor call replaces the reference for all instances; it must be set by
     * a constructor before any getter or save method runs.
     */
    private static SharedPreferences mSharedPreferences;
    private final String KEY_TRACKING_TRIGGER = "tracking_trigger";
    private final String KEY_PID = "apps_flyer_pid";
    private final String KEY_AFID = "apps_flyer_afid";
    private final String KEY_IMID = "apps_flyer_imid";
    private final String KEY_AF_STATUS = "apps_flyer_status";

    public AppsFlyerDao(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // 取得

    /**
     * AppsFlyerトラッキングのON/OFF
     */
    public boolean getTrackingTrigger() {
        return mSharedPreferences.getBoolean(KEY_TRACKING_TRIGGER, false);
    }

    public String getPID() {
        return mSharedPreferences.getString(KEY_PID, "");
    }

    public String getAFID() {
        return mSharedPreferences.getString(KEY_AFID, "");
    }

    /**
     * The caller supplies the key, so these sub values share one preference file with every other
     * key here; a key that was never saved reads as "".
     */
    public String getAfSub(String key) {
        return mSharedPreferences.getString(key, "");
    }

    public String getIMID() {
        return mSharedPreferences.getString(KEY_IMID, "");
    }

    public String getStatus() {
        return mSharedPreferences.getString(KEY_AF_STATUS, "");
    }


    // 更新

    /**
     * AppsFlyerトラッキングのON/OFF
     */
    public void updateTrackingTrigger(boolean flg) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_TRACKING_TRIGGER, flg);
        // commit() blocks until the change is written to storage; every save method in this class
        // follows the same pattern.
        editor.commit();
    }

    public void savePID(String pid) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_PID, pid);
        editor.commit();
    }

    public void saveAFID(String afid) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_AFID, afid);
        editor.commit();
    }

    public void saveAfSub(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void saveIMID(String imid) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_IMID, imid);
        editor.commit();
    }

    public void saveStatus(String status) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_AF_STATUS, status);
        editor.commit();
    }

    public void deleteData(String keyAfsub)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The contains check only decides whether a remove is queued; commit still runs, and a
        // missing key leaves the store unchanged.
        if (mSharedPreferences.contains(keyAfsub))
            editor.remove(keyAfsub);
        editor.commit();
    }
}
