/*
 * Keeps a device identifier in the default SharedPreferences. getDeviceId returns the stored
 * value, or creates, commits and returns a random UUID string when none exists. setDeviceId stores
 * a given string, or a fresh UUID when the string is null or empty.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIDDao {
	/** 端末IDの値 */
	private static final String KEY_VALUE			= "DeviceId_VALUE";

	public String getDeviceId (Context context) {
		String deviceId = null;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(KEY_VALUE)) {
				deviceId = sharedPreferences.getString(KEY_VALUE, null);
			} else {
				deviceId = createDeviceId (context);
			}
		}
		return deviceId;
	}

	public static String createDeviceId (Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// UUID.toString gives 36 characters, in hex groups of 8-4-4-4-12 separated by hyphens.
		final String deviceId = UUID.randomUUID().toString();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_VALUE, deviceId);
		editor.commit();
		return deviceId;
	}

	public static void setDeviceId(Context context, String string) {
		// TextUtils.isEmpty treats null and "" alike, so either one yields a newly generated ID.
		if (TextUtils.isEmpty(string)) {
			createDeviceId (context);
		} else {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString(KEY_VALUE, string).commit();
		}
	}
}
