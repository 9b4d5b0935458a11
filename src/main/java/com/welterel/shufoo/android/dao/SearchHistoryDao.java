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
	 * @param searchTerm	ユーザーが検索した ワード(キーワード)
	 * @param areaName		エリア
	 * @param genreName		ジャンル
	 * @param storeName		店舗
	 * @param type			検索結果の タイプ
	 */
	boolean add(String searchTerm, String areaName, String genreName, String storeName, int type);
	
	boolean delete(String searchTerm, int type);
	
	/**
	 * deleteAll and getAllHistory take an area code, while add takes an area name.
	 */
	boolean deleteAll(String areaCode);
	
	List<HistoryData.History> getAllHistory(String areaCode);
}
