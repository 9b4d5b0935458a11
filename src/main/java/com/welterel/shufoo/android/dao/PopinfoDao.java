/*
 * Stores whether Popinfo is in use as a boolean in the default SharedPreferences. It reads the
 * value back in three ways that differ only in how an unset value is treated.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.constants.Constants;

public class PopinfoDao {
  private static final String KEY_POPINFO_USE = "Using_Popinfo_";

  public static final String ON = "On";
  public static final String OFF = "Off";
  public static final String UNKNOWN = "Unknown";

  public static boolean getUsingPopinfoForAnalytics(final Context context) {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Here an unset value counts as on, while getUsingPopinfo treats it as off.
    if (!sharedPreferences.contains(KEY_POPINFO_USE)) {
      return true;     // ポップインフォ通知の設定初期値はON
    }
    return getUsingPopinfo(context);
  }

  public static boolean getUsingPopinfo(final Context context) {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPreferences.getBoolean(KEY_POPINFO_USE, false);
  }

  public static boolean setUsingPopinfo(final Context context, boolean using) {
    // On devices flagged by Common.isBefore4_3, the stored value is false whatever the caller
    // passed.
    if (Common.isBefore4_3) {      // Android4.3未満はPopinfoを使用しない
      if (Constants.isDebug) {
        Log.i("setUsingPopinfo", Build.VERSION.SDK_INT + " is not support popinfo");
      }
      using = false;      // OSが4.3未満の場合は呼び出し元の指定に関係なくOFFにする
    }
    // apply saves asynchronously. The returned value is what was stored, which may differ from the
    // argument.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_POPINFO_USE, using).apply();
    return using;
  }

  /**
   * ポップインフォ状態を文字列で返す
   * @param context コンテキスト
   * @return ポップインフォの設定状態(Analytics送信用)
   */
  public static String getPopinfoSetting(final Context context) {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Three states: ON or OFF for a saved value, and UNKNOWN when nothing has been saved.
    if (sharedPreferences.contains(KEY_POPINFO_USE)) {
      return sharedPreferences.getBoolean(KEY_POPINFO_USE, false) ? ON : OFF;
    } else {
      return UNKNOWN;
    }
  }

}
