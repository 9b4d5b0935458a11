/*
 * Keeps lists of search history entries as JSON strings in the default SharedPreferences, one list
 * per key. newDao hands out one shared instance. add, delete and deleteAll are synchronized on it,
 * so their read-modify-write cycles on a key do not interleave. A missing value stands for an
 * empty list.
 */
package com.welterel.shufoo.android.dao.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welterel.shufoo.android.dao.SearchHistoryDao;
import com.welterel.shufoo.android.entities.HistoryData;
import com.welterel.shufoo.android.entities.HistoryData.History;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDaoImpl implements SearchHistoryDao {
	
	private SharedPreferences mSharedPreferences;
	
	private static SearchHistoryDao mSearchHistoryDao;
	
	private SearchHistoryDaoImpl(Context context) {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Only the first call's context is used to build the instance; later contexts are ignored.
	 */
	public static synchronized SearchHistoryDao newDao(Context context) {
		if (mSearchHistoryDao == null) {
			mSearchHistoryDao = new SearchHistoryDaoImpl(context);
		}
		return mSearchHistoryDao;
	}
	
	@Override
	public List<History> getAllHistory(String key) {
		String json = mSharedPreferences.getString(key, null);
		
		if (json == null) {
			return new ArrayList<History>();
		} else {
			return HistoryData.parseJson(json, HistoryData.class);
		}
	}
	
	/**
	 * 指定位置の検索履歴を削除します。
	 * @param key
	 * @param index
	 * @return
	 */
	@Override
	public synchronized boolean delete(String key, int index) {
		String json = mSharedPreferences.getString(key, null);
		if (json == null) {
			return false;
		} else {
			List<History> list = HistoryData.parseJson(json, HistoryData.class);
			// An index at or past the list size returns false and writes nothing; a negative index
			// passes this check and remove throws.
			if (!list.isEmpty() && list.size() > index) {
				list.remove(index);
				
				if (list.size() != 0) {
					json = HistoryData.toJsonString(list);
					mSharedPreferences.edit().putString(key, json).commit();
				} else {
					// Storing null removes the key, so getAllHistory then returns an empty list.
					mSharedPreferences.edit().putString(key, null).commit();
				}
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public synchronized boolean deleteAll(String key) {
		mSharedPreferences.edit().putString(key, null).commit();
		
		return true;
	}
	
	/**
	 * 検索履歴を先頭に追加します。同じ検索語の履歴は置き換えます。
	 * @param key
	 * @param searchCondition
	 * @param latitude
	 * @param longitude
	 * @param limitCount
	 * @return
	 */
	@Override
	public synchronized boolean add(String key, String searchCondition, String latitude, String longitude, int limitCount) {
		
		String json = mSharedPreferences.getString(key, null);
		List<History> list = new ArrayList<History>();
		
		// The first entry for a key ignores limitCount.
		if (json == null) {
			History data = new History();
			data.searchWord = searchCondition;
			data.latitude = latitude;
			data.longitude = longitude;
			list.add(data);
			
			json = HistoryData.toJsonString(list);
		} else {
			List<History> parseJson = HistoryData.parseJson(json, HistoryData.class);
			// If parsing yields null, nothing is written and false is returned.
			if(parseJson == null) {
				return false;
			}
			
			List<History> newList = new ArrayList<History>();
			for (History history : parseJson) {
				// Drops any older entry with the same search word, so the new one replaces it
				// instead of duplicating it.
				if (!searchCondition.equals(history.searchWord)) {
					newList.add(history);
				}
			}
			
			History historyData = HistoryData.createHistory(searchCondition, latitude, longitude);
			newList.add(0, historyData);
			// At most one entry is trimmed per call. With limit 3, adding e to [a,b,c] gives
			// [e,a,b,c], then [e,a,b]; a list stored above the limit stays above it.
			if (newList.size() > limitCount) {
				newList.remove(newList.size() - 1);
			}
			
			json = HistoryData.toJsonString(newList);
		}
		
		mSharedPreferences.edit().putString(key, json).commit();
		
		return true;
	}

}
