/*
 * Keeps a search history as two parallel comma-separated strings, "androidId" and "address", in
 * the default SharedPreferences; each update appends one entry to both. Addresses are stored in
 * double quotes with inner quotes doubled. dataSplitWithComma reverses this when reading, and
 * getAddressHistory returns the ID list and the address list as a two-row array. A history with a
 * null androidId, or deleteSearchHistoryPreferences, clears both keys.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welterel.shufoo.android.entities.FreeWordSearchHistory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FreeWordSearchHistoryDao {
	
	/**
	 * キーワード検索履歴を取得
	 */
	public FreeWordSearchHistory getAddressHistory(Context context){
		FreeWordSearchHistory freeWordSearchHistoryList = new FreeWordSearchHistory();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			// Both keys must be present; otherwise an empty FreeWordSearchHistory is returned with
			// no arrays set.
			if (sharedPreferences.contains("androidId") && sharedPreferences.contains("address")) {
				//androidId
				String[] androidId = dataSplitWithComma(sharedPreferences.getString("androidId", ""));
				//住所
				String[] address = dataSplitWithComma(sharedPreferences.getString("address", ""));
				freeWordSearchHistoryList.setAddressArrays(new String[][] {androidId, address});
			}
		}
		return freeWordSearchHistoryList;
	} 	
	
	private String[] dataSplitWithComma(String splitStr) {
		String[] valueCollection = null;
		try {
			//" "で囲まれたカンマはデータ中のカンマと見なす
			final Pattern comma = Pattern.compile(",(?=(([^\"]*\"){2})*[^\"]*$)");
			// Limit -1 keeps trailing empty fields, so "a," yields two entries rather than one.
			String[] splitValues = comma.split(splitStr,-1);
			valueCollection = new String[splitValues.length];
			for  (  int  i=0;i<splitValues.length;i++  )  {
				String value  =  splitValues[i].trim();
				//データの前後に"があるか
				final Pattern quote = Pattern.compile("^\"|\"$");
				Matcher m = quote.matcher( value );
				value = m.replaceAll( "" );
				//データ中の2つのダブルクォートを1つにする
				final Pattern twiceQuote= Pattern.compile("\"\"");
				m = twiceQuote.matcher( value );
				valueCollection[i] = m.replaceAll( "\"" );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If a regex step throws, the method returns the partly filled array, or null if the array
		// was never allocated.
		return valueCollection;
	}		
	
	/**
	 * キーワード検索履歴を更新
	 */
	public void updateAddressHistory(Context context,FreeWordSearchHistory freeWordSearchHistories){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		String address = freeWordSearchHistories.getAddress();
		String androidId = freeWordSearchHistories.getAndroidId();
		if(androidId == null){
			editor.remove("androidId");
			editor.remove("address");
		}else{
			String allAddress = sharedPreferences.getString("address", "");
			String allAndroidId = sharedPreferences.getString("androidId", "");
			// If either stored string is empty, the history restarts with this single entry and
			// both keys are overwritten.
			if(allAddress.length() != 0 && allAndroidId.length() != 0){
				// Addresses are quoted, so a comma inside a value stays part of that value
				// when read back.
				allAndroidId += ",".concat(androidId);
				// Example: a new address a"b is appended as ,"a""b", which reads back as a"b.
				allAddress += ",".concat(quoteValue(address));
				editor.putString("androidId", allAndroidId);
				editor.putString("address", allAddress);
			}else{
				editor.putString("androidId", androidId);
				editor.putString("address", quoteValue(address));
			}
		}
		editor.commit();
	}	
	
	private String quoteValue(String value) {
		if (value == null) {
			return null;
		}
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * キーワード検索履歴削除
	 */	
	public void deleteSearchHistoryPreferences(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("androidId");
		editor.remove("address");
		editor.commit();		
	}
}
