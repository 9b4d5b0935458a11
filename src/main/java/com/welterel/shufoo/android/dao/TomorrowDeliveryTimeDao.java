/*
 * Reads and writes tomorrow's delivery-time settings in the default SharedPreferences under four
 * keys ending in "Tm". getTomorrowDeliveryTime fills a TomorrowDeliveryTime and uses defaults for
 * missing keys: time 1, minute 0 and both flags false. updateDeliveryTime writes each field, and
 * removes the key when a value is null, so the next read falls back to that default. Unlike the
 * today settings, there is no notice flag here.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welterel.shufoo.android.entities.TomorrowDeliveryTime;

public class TomorrowDeliveryTimeDao {

	private static final String KEY_TM_DELIVERY_TIME = "DeliveryTimeTm";

	private static final String KEY_TM_NOT_NOTICE_FLAG = "DeliveryTimeNotNoticeFlagTm";

	private static final String KEY_TM_LEAVE_FLAG = "DeliveryTimeLeaveFlagTm";

	private static final String KEY_TM_DELIVERY_MINUTE = "DeliveryTimeMinuteTm";

	/**
	 * Preferenceから明日の配信時刻情報を取得する
	 *
	 * @param context
	 * @return 明日の時刻設定(フラグ・分を含む)
	 */

	public TomorrowDeliveryTime getTomorrowDeliveryTime(Context context) {
		TomorrowDeliveryTime timeTable = new TomorrowDeliveryTime();

		boolean ret = true;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
        // Only a null preferences object leads to ret being false and the method returning null.
        if (prefs != null) {
        	// 明日の配達時刻設定
        	timeTable.setDeliveryTimeTm(prefs.getInt(KEY_TM_DELIVERY_TIME, 1));
        	// 明日の不在フラグ
        	timeTable.setNotNoticeFlagTm(prefs.getBoolean(KEY_TM_NOT_NOTICE_FLAG, false));
        	// 明日の外出一時中止フラグ
        	timeTable.setLeaveFlagTm(prefs.getBoolean(KEY_TM_LEAVE_FLAG, false));
        	// 明日の時刻設定(分)
        	timeTable.setDeliveryMinuteTm(prefs.getInt(KEY_TM_DELIVERY_MINUTE, 0));
        } else {
        	ret = false;
        }

		if (ret == false) {
			timeTable = null;
		}

		return timeTable;
	}

	/**
	 * 配信時刻(Preference)を更新する

	 * @param context
	 * @param deliveryTime
	 */
	public void updateDeliveryTime(Context context, TomorrowDeliveryTime deliveryTime) {

		// 配信時刻設定を更新
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// For example, a null hour removes KEY_TM_DELIVERY_TIME, and the next
		// getTomorrowDeliveryTime yields 1.
		Integer dt = deliveryTime.getDeliveryTimeTm();
		if (dt == null) {
			edit.remove(KEY_TM_DELIVERY_TIME);
		} else {
			edit.putInt(KEY_TM_DELIVERY_TIME, dt);
		}
		Boolean nf = deliveryTime.getNotNoticeFlagTm();
		if (nf == null) {
			edit.remove(KEY_TM_NOT_NOTICE_FLAG);
		} else {
			edit.putBoolean(KEY_TM_NOT_NOTICE_FLAG, nf);
		}
		Boolean lf = deliveryTime.getLeaveFlagTm();
		if (lf == null) {
			edit.remove(KEY_TM_LEAVE_FLAG);
		} else {
			edit.putBoolean(KEY_TM_LEAVE_FLAG, lf);
		}
		Integer dm = deliveryTime.getDeliveryMinuteTm();
		if (dm == null) {
			edit.remove(KEY_TM_DELIVERY_MINUTE);
		} else {
			edit.putInt(KEY_TM_DELIVERY_MINUTE, dm);
		}
		// commit writes synchronously; its boolean result is not checked.
		edit.commit();
	}
}
