/*
 * Reads and writes today's delivery-time settings in the default SharedPreferences under five
 * keys. getTodayDeliveryTime fills a TodayDeliveryTime from those keys and uses defaults for
 * missing ones: time 1, minute 0 and all flags false. updateDeliveryTime writes each field back.
 * For the first four fields, a null value removes its key, so the next read returns the default
 * again.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welterel.shufoo.android.entities.TodayDeliveryTime;

public class TodayDeliveryTimeDao {

	/**
	 * The delivery-time keys have no suffix, while TomorrowDeliveryTimeDao adds "Tm", so the two
	 * settings sit side by side in the same preferences file.
	 */
	private static final String KEY_TD_DELIVERY_TIME = "DeliveryTime";

	private static final String KEY_TD_NOT_NOTICE_FLAG = "DeliveryTimeNotNoticeFlag";

	private static final String KEY_TD_LEAVE_FLAG = "DeliveryTimeLeaveFlag";

	private static final String KEY_TD_DELIVERY_MINUTE = "DeliveryTimeMinute";

	private static final String KEY_NOTICE_FLAG = "DeliveryNoticeFlag";

	/**
	 * Preferenceから配信時刻情報を取得する
	 *
	 * @param context
	 * @return 時刻設定(フラグ・分を含む)
	 */
	public TodayDeliveryTime getTodayDeliveryTime(Context context) {
		TodayDeliveryTime timeTable = new TodayDeliveryTime();

		boolean ret = true;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
        // Only a null preferences object sets ret to false, and then the method returns null in
        // place of the filled object.
        if (prefs != null) {
        	// 時刻設定
        	timeTable.setDeliveryTime(prefs.getInt(KEY_TD_DELIVERY_TIME, 1));
        	// 不在フラグ
        	timeTable.setNotNoticeFlag(prefs.getBoolean(KEY_TD_NOT_NOTICE_FLAG, false));
        	// 外出一時中止フラグ
        	timeTable.setLeaveFlag(prefs.getBoolean(KEY_TD_LEAVE_FLAG, false));
        	// 時刻設定(分)
        	timeTable.setDeliveryMinute(prefs.getInt(KEY_TD_DELIVERY_MINUTE, 0));
        	// おしらせフラグ
        	timeTable.setDeliveryNoticeFlag(prefs.getBoolean(KEY_NOTICE_FLAG, false));
        } else {
        	ret = false;
        }

		if (ret == false) {
			timeTable = null;
		}

		return timeTable;
	}

	/**
	 * 配信時刻(Preference)を更新する。
	 *
	 * @param context
	 * @param deliveryTime
	 */

	public void updateDeliveryTime(Context context, TodayDeliveryTime deliveryTime) {

		// 配信時刻設定を更新
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// A null hour removes the key, so a later getTodayDeliveryTime reads the default 1.
		Integer dt = deliveryTime.getDeliveryTime();
		if (dt == null) {
			edit.remove(KEY_TD_DELIVERY_TIME);
		} else {
			edit.putInt(KEY_TD_DELIVERY_TIME, dt);
		}
		Boolean nf = deliveryTime.getNotNoticeFlag();
		if (nf == null) {
			edit.remove(KEY_TD_NOT_NOTICE_FLAG);
		} else {
			edit.putBoolean(KEY_TD_NOT_NOTICE_FLAG, nf);
		}
		Boolean lf = deliveryTime.getLeaveFlag();
		if (lf == null) {
			edit.remove(KEY_TD_LEAVE_FLAG);
		} else {
			edit.putBoolean(KEY_TD_LEAVE_FLAG, lf);
		}
		Integer dm = deliveryTime.getDeliveryMinute();
		if (dm == null) {
			edit.remove(KEY_TD_DELIVERY_MINUTE);
		} else {
			edit.putInt(KEY_TD_DELIVERY_MINUTE, dm);
		}
		Boolean noticeFlag = deliveryTime.getDeliveryNoticeFlag();
		// The notice flag has no remove branch, unlike the fields above, so it is always put.
		edit.putBoolean(KEY_NOTICE_FLAG, noticeFlag);

		// commit writes synchronously and returns whether it succeeded; that result is not checked
		// here.
		edit.commit();

	}

}
