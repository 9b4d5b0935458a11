/*
 * Serializable record of one change to a shopping memo. It carries an SQLite id, a type number,
 * memo and base ids, memo data, a status and a timestamp string. The timestamp is either taken
 * from a given string or stamped with the current time by the no-argument setDate.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ShoppingMemoLogEntity implements Serializable {

    private static final long serialVersionUID = -8585802315371511518L;


    /**
     * SQLite更新用ID
     */
    private String androidId;

    /**
     * 処理区分ID
     */
    private int type;

    /**
     * 買い物メモID
     */
    private String memoId;

    /**
     * 基本メモID
     */
    private String baseId;

    /**
     * メモデータ
     */
    private String memoData;

    /**
     * 更新状態
     */
    private String status;


    /**
     * 登録日時
     */
    private String date;


    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMemoId() {
        return memoId;
    }

    public void setMemoId(String memoId) {
        this.memoId = memoId;
    }

    public String getBaseId() {
        return baseId;
    }

    public void setBaseId(String baseId) {
        this.baseId = baseId;
    }

    public String getMemoData() {
        return memoData;
    }

    public void setMemoData(String memoData) {
        this.memoData = memoData;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Formats the current time, in the default time zone, as yyyyMMddHHmmss: a fixed-width
     * 14-digit string on a 24-hour clock, so values sort in time order as strings. For example,
     * 9:05:03 in the morning ends in 090503.
     */
    public void setDate() {
        Calendar cal = Calendar.getInstance();
        this.date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE).format(cal.getTime());
    }

}
