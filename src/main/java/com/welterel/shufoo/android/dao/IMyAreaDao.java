package com.welterel.shufoo.android.dao;

import android.content.Context;

import com.welterel.shufoo.android.VoidListener;
import com.welterel.shufoo.android.entities.MyArea;

/**
 * Listeners are registered under a caller-chosen key, and removal uses that same key.
 */
public interface IMyAreaDao
{
	/** マイ エリアの名称 */
	public static final String KEY_NAME				= "MyArea_Name";
	/** マイ エリアの緯度 */
	public static final String KEY_LATITUDE			= "MyArea_Latitude";
	/** マイ エリアの経度 */
	public static final String KEY_LONGITUDE		= "MyArea_Longitude";
	/** マイ エリアの緯度 のデフォルト値 */
	public static final long DEFAULT_LATITUDE		= 9221120237041090560L;
	/** マイ エリアの経度 のデフォルト値 */
	public static final long DEFAULT_LONGITUDE	= 9221120237041090560L;

	/**
	 * マイ エリア設定を取得
	 *
	 * @param context
	 * @return マイ エリア設定
	 */
	public MyArea getMyArea(Context context);

	/**
	 * マイ エリア設定を更新
	 *
	 * @param context
	 * @param myArea
	 *      マイ エリア設定
	 */
	public void updateMyArea(Context context, MyArea myArea);

	/**
	 * マイ エリア設定変更リスナ登録
	 *
	 * @param key
	 * @param onMyAreaChangedListener
	 *      マイ エリア設定変更リスナ
	 */
	public void registerOnMyAreaChangedListener(String key, VoidListener onMyAreaChangedListener);

	/**
	 * マイ エリア設定変更リスナ削除
	 *
	 * @param key
	 */
	public void removeOnMyAreaChangedListener(String key);
}
