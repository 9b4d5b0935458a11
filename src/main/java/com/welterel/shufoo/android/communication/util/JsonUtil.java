/*
 * Reads optional typed values from a JSONObject and returns null instead of failing when a key is
 * absent. Each typed getter first reads the value as a string through getString and treats a
 * missing or empty value as null. Only then does it ask the JSONObject for the typed value, which
 * can still throw JSONException for text it cannot convert.
 */
package com.welterel.shufoo.android.communication.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");

	public static String getString(JSONObject json, String key)
			throws JSONException {
		if (json.has(key)) {
			return json.getString(key);
		}
		return null;
	}

	public static Double getDouble(JSONObject json, String key)
			throws JSONException {
		String val = getString(json, key);
		if (val == null || val.equals("")) {
			return null;
		}
		return Double.valueOf(json.getDouble(key));
	}

	public static Boolean getBoolean(JSONObject json, String key)
			throws JSONException {
		String val = getString(json, key);
		if (val == null || val.equals("")) {
			return null;
		}
		return Boolean.valueOf(json.getBoolean(key));
	}

	public static Integer getInteger(JSONObject json, String key)
			throws JSONException {
		String val = getString(json, key);
		if (val == null || val.equals("")) {
			return null;
		}
		return Integer.valueOf(json.getInt(key));
	}

	public static Date getDate(JSONObject json, String key)
			throws JSONException, ParseException {
		String val = getString(json, key);
		if (val == null || val.equals("")) {
			return null;
		}

		// SimpleDateFormat keeps parsing state and this one instance is shared by all callers, so
		// parsing is serialised on it. Text that does not match yyyy/MM/dd HH:mm:ss throws
		// ParseException.
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.parse(json.getString(key));
		}
	}
}
