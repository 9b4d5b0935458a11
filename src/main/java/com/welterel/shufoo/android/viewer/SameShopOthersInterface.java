package com.welterel.shufoo.android.viewer;

import android.content.Context;

import com.welterel.shufoo.android.entities.Chirashi;

/**
 * Contract for views that list a shop's other Chirashi: decide whether to accept one, add it, swap
 * it, and register a selection listener.
 */
public interface SameShopOthersInterface {

	public boolean shouldAddChirashi(Chirashi chirashi);

	public void addChirashi(Context context, Chirashi chirashi);
	
	public void changeChirashi(Chirashi chirashi);

	public void setOnSelectedListener(OnSelectedListener listener);
}
