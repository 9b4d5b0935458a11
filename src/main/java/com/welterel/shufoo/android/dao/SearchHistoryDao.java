package com.welterel.shufoo.android.dao;

import com.welterel.shufoo.android.entities.HistoryData;

import java.util.List;

/**
 * 検索結果取得履歴の取得・設定を行います
 */
public interface SearchHistoryDao {
	
	/**
	 * 検索履歴 Table に新しいレコードを追加します
	 * 
	 * @param key				履歴を保存するキー
	 * @param searchCondition	ユーザーが検索した ワード(キーワード)
	 * @param latitude			緯度
	 * @param longitude			経度
	 * @param limitCount		保存する履歴の上限件数
	 */
	boolean add(String key, String searchCondition, String latitude, String longitude, int limitCount);
	
	boolean delete(String key, int index);
	
	/**
	 * Every method takes the preferences key that the history list is stored under.
	 */
	boolean deleteAll(String key);
	
	List<HistoryData.History> getAllHistory(String key);
}
