/*
 * Keeps one SaijiSplash record in its own private preferences file, one key per field, and reads
 * it back. The content fields and the show flag are written by separate methods, and
 * deleteSaijiSplash clears the whole file so the next read returns null.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.welterel.shufoo.android.entities.SaijiSplash;

public class SaijiSplashDao {
	
	private static final String KEY_NAME				=		"Saiji_Splash";
	private static final String KEY_LAST_MODIFIED		=		"Last_Modified";
	private static final String KEY_CONTENT_URI			=		"content_URI";
	private static final String KEY_TO_SHOW				=		"to_show";
	private static final String DEFAULT_LAST_MODIFIED	=		"";
	private static final String DEFAULT_CONTENT_URI		=		"";
	private static final boolean DEFAULT_TO_SHOW		=		false;
	
	public SaijiSplashDao() {
		
	}
	
	/**
	 * 
	 * @param context
	 * @return	SharedPreferencesにエントリーが存在しない場合、nullを返します
	 */
	public SaijiSplash getSaijiSplash(Context context) {
		// Set when any of the three keys exists, so a file holding only the show flag still yields
		// a record.
		boolean entryExist = false;
		SaijiSplash result = new SaijiSplash();
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(KEY_LAST_MODIFIED)) {
				result.setLastModified(sharedPreferences.getString(KEY_LAST_MODIFIED, DEFAULT_LAST_MODIFIED));
				entryExist = true;
			}
			else	result.setLastModified(null);
			if (sharedPreferences.contains(KEY_CONTENT_URI)) {
				result.setContentURI(sharedPreferences.getString(KEY_CONTENT_URI, DEFAULT_CONTENT_URI));
				entryExist = true;
			} else	result.setContentURI(null);
			
			if (sharedPreferences.contains(KEY_TO_SHOW)) {
				result.setToShow(sharedPreferences.getBoolean(KEY_TO_SHOW, DEFAULT_TO_SHOW));
				entryExist = true;
			}
			else	result.setToShow(DEFAULT_TO_SHOW);
		}
		
		if (!entryExist)	return null;
		else				return result;
	}
	
	public void updateSaijiSplash(Context context, SaijiSplash saijiSplash) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// A null field removes its key instead of storing an empty value. toShow is left untouched
		// here, because only updateSaijiSplashShowFlag writes it.
		String temp = saijiSplash.getLastModified();
		if (temp == null) {
			editor.remove(KEY_LAST_MODIFIED);
		} else {
			editor.putString(KEY_LAST_MODIFIED, temp);
		}
		temp = saijiSplash.getContentURI();
		if (temp == null)	editor.remove(KEY_CONTENT_URI);
		else				editor.putString(KEY_CONTENT_URI, temp);
		// commit writes synchronously, so a read straight afterwards sees the new values.
		editor.commit();
	}
	
	/**
	 * @param context
	 * @param toShow
	 */
	public void updateSaijiSplashShowFlag(Context context, boolean toShow) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_TO_SHOW, toShow);
		editor.commit();
	}
	
	
	public static void deleteSaijiSplash(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// clear removes every key in this file, including the show flag.
		editor.clear();
		editor.commit();
	}
}
