/*
 * Decides whether a key is authorised. A fixed literal key passes at once. Otherwise a key cached
 * as true in the default shared preferences passes while the cache is under two weeks old. Failing
 * both, a blocking request to the remote auth endpoint settles it. Only positive answers are
 * cached, and each one refreshes a single expiry stamp shared by all keys.
 */
package jp.co.belralor.android.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Auth {
	private Context mContext;
	private boolean mUser;
	private static final String KEY_EXPIRES = "BELRALOR_MAPS3_AUTH_EXPIRES";
	/**
	 * 14 days in milliseconds, 1,209,600,000, which still fits in int arithmetic before widening
	 * to long.
	 */
	private static final long MAX = 1000 * 60 * 60 * 24 * 14; // 2 week

	Auth(Context _context) {
		mContext = _context;
	}

	boolean isUser(final String key) {

		if (key.equals("YOUR_MASTER_KEY")) {
			return true;
		}
		if (getUserAuthFromPref(key)) {
			return true;
		}
		// The request runs on its own thread, but join makes the caller wait, so isUser still
		// blocks until the answer arrives.
		Thread thread = new Thread() {
			public void run() {
				String response = HttpClient
						.getBody("http://auth.example/auth/auth?key="
								+ key);
				if (response == null || response.indexOf("<result>ok</result>") <= 0) {
					mUser = false;
				} else {
					setUserAuthToPref(key, true);
					mUser = true;
				}
			}
		};
		thread.start();

		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return mUser;
	}

	private boolean getUserAuthFromPref(final String key) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// With no stamp stored, the default 0 gives an expiry of MAX after the epoch, long past,
		// so the cache is ignored.
		long dateTime = pref.getLong(KEY_EXPIRES, 0);
		dateTime += MAX;
		if (System.currentTimeMillis() <= dateTime) {
			return pref.getBoolean(key, false);
		}
		return false;
	}

	private void setUserAuthToPref(final String key, boolean auth) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, auth);
		editor.putLong(KEY_EXPIRES, System.currentTimeMillis());
		editor.commit();
	}
}
