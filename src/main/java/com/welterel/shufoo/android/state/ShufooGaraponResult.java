/*
 * Only logs the received authority at debug level, and only when Constants.isDebug is true;
 * otherwise it does nothing. It always reports finished.
 */
package com.welterel.shufoo.android.state;

import android.util.Log;

import com.welterel.shufoo.android.constants.Constants;

/**
 * shufoogaraponresultスキームを受け取った際、デバッグ時のみLog.dを行います.<br/>
 *
 */
public class ShufooGaraponResult implements SchemeRunner {

	String mAuth;

	public ShufooGaraponResult(String auth) {
		mAuth = auth;
	}

	@Override
	public void run() {
		if (Constants.isDebug) {
			Log.d("shufoo", "shufoogaraponresult: " + mAuth);
		}
	}

	@Override
	public boolean isEnd() {
		return true;
	}

}
