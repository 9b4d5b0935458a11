package com.welterel.shufoo.android.viewer;

import android.view.MotionEvent;
import android.view.View;

import com.welterel.shufoo.android.entities.Chirashi;

/**
 * Lets a viewer report a selected Chirashi, pass on touch events, and ask whether to act.
 */
public interface OnSelectedListener {

	public void onSelected(View targetView, Chirashi chirashi);
	
	public void onTouched(View targetView, MotionEvent ev);

	public boolean shouldExec();
}
