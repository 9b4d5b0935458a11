/*
 * Persists two smart-receipt values, a cookie header string and a cooperation id, as key/value
 * strings through ModelUtil, each with save, read and remove methods. Cookies are stored as one
 * raw header and split into trimmed parts only when read back.
 */
package com.welterel.shufoo.android.dao.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.util.ModelUtil;

/**
 * SmartReceiptDao
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SmartReceiptDaoImpl {

  private static final String TAG = "SmartReceiptDaoImpl";

  // cookie value
  // ---------------------------------------------------------------------------------------------
  public static void saveSmartReceiptCookieValue(Context context, String cookieValue) {
    // A null or empty header is ignored rather than stored, so the previously saved cookies stay
    // in place.
    if (TextUtils.isEmpty(cookieValue)) return;
    saveSMRCCookies(context, cookieValue);
  }

  public static String[] readSmartReceiptCookies(Context context) {
    // Returns null when nothing was saved. Otherwise it splits on ';' and trims each part; for
    // example "a=1; b=2;" yields ["a=1", "b=2"], because String.split drops trailing empty parts.
    String str = ModelUtil.readString(context, KEY.SMRC_COOKIES, null);
    if (str == null) return null;
    final char delimiter = ';';
    String[] rst = str.split(String.valueOf(delimiter));
    String[] trim = new String[rst.length];
    for (int i = 0; i < rst.length; i++) {
      trim[i] = rst[i].trim();
    }
    return trim;
  }

  private static void saveSMRCCookies(Context context, String cookieHeader) {
    if (Constants.isDebug) {
      Log.d(TAG, "saveSMRCCookies");
    }
    ModelUtil.saveString(context, KEY.SMRC_COOKIES, cookieHeader);
  }

  public static void removeSmartReceiptCookies(Context context) {
    ModelUtil.remove(context, KEY.SMRC_COOKIES);
  }

  // cooperation_id
  // ---------------------------------------------------------------------------------------------
  public static void saveSmartReceiptCooperationId(Context context, String cooperationId) {
    ModelUtil.saveString(context, KEY.COOPERATION_ID, cooperationId);
  }

  public static String readSmartReceiptCooperationId(Context context) {
    return ModelUtil.readString(context, KEY.COOPERATION_ID, null);
  }

  public static void removeSmartReceiptCooperationId(Context context) {
    ModelUtil.remove(context, KEY.COOPERATION_ID);
  }



  /**
   * 保存用キー定義
   */
  private interface KEY {
    String SMRC_COOKIES = "smrc_cookies_";
    String COOPERATION_ID = "cooperation_id_";
  }
}
