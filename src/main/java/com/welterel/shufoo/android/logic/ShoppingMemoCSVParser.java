/*
 * Loads the bundled shopping-memo item master from the items.csv asset into
 * ShoppingMemoMasterEntity objects, and records in default SharedPreferences which version of that
 * file has been stored. parse reads the whole file on each call. saveCsvFileVersionNum writes
 * CSV_FILE_VER_NUM, and getCsvFileVersionNum reads it back, giving 0 when nothing was saved.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import com.welterel.shufoo.android.entities.ShoppingMemoMasterEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ShoppingMemoCSVParser {

	private String CSV_FILE_NAME = "items.csv";

	/**
	 * Raising this value makes a previously saved number, or the 0 returned before any save,
	 * differ from it.
	 */
	public static final int CSV_FILE_VER_NUM = 1;

	private static final String PREFERENCE_CSV_FILE_VER = "csv_item_file_ver_num";


	public ArrayList<ShoppingMemoMasterEntity> parse(Context context) {

		AssetManager manager = context.getResources().getAssets() ;
	    InputStreamReader isr = null;
	    InputStream is=null;
	    ArrayList<ShoppingMemoMasterEntity> arrayList = new ArrayList<ShoppingMemoMasterEntity>();
		try {
			is = manager.open(this.CSV_FILE_NAME);
			isr = new InputStreamReader(is, "UTF-8");
	    	BufferedReader br = new BufferedReader(isr);
	    	String line;
	    	String[] fields;
	    	ShoppingMemoMasterEntity vo;
	    	// the first line is the header
	    	boolean isFirst= true;
	    	while((line=br.readLine()) !=null) {
	    		if(isFirst){
	    			isFirst = false;
	    			continue;
	    		}
	    		// Plain split ignores quotes and drops trailing empty fields, so every data row
	    		// needs nineteen values with a non-empty last one; e.g. a row ending in ",,"
	    		// yields fewer entries and fields[18] throws ArrayIndexOutOfBoundsException, which
	    		// the IOException handler does not catch.
	    		fields=line.split(",");
	    		if(null!=fields){
	    			vo = new ShoppingMemoMasterEntity();

	    			vo.setItemId(fields[0]);
	    			vo.setItemName(fields[1]);
	    			vo.setItemKana(fields[2]);
	    			vo.setQwords(fields[3]);
	    			vo.setComment(fields[4]);
	    			vo.setCategory1(fields[5]);
	    			vo.setCategory2(fields[6]);
	    			vo.setCategory3(fields[7]);
	    			vo.setCategory4(fields[8]);
	    			vo.setCategory5(fields[9]);
	    			vo.setFavorite(fields[10]);
	    			vo.setAutoselector(fields[11]);
	    			vo.setIcon(fields[12]);
	    			vo.setUserData(fields[13]);
	    			vo.setStatus(fields[14]);
	    			vo.setDispOrder(fields[15]);
	    			vo.setNumBought(fields[16]);
	    			vo.setCreateDate(fields[17]);
	    			vo.setModifyDate(fields[18]);

	    			arrayList.add(vo);
	    		}
	    	}
	    	br.close();

	    } catch(IOException e) {
			// On a read error the rows parsed so far are still returned, so the list may be
			// partial.
			e.printStackTrace();
		} finally {
			try {
				if(null!=is){
					is.close();
				}
				if(null!=isr){
					isr.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}

		return arrayList;
	}

	public void saveCsvFileVersionNum(Context context){

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();

		ed.putInt(PREFERENCE_CSV_FILE_VER, CSV_FILE_VER_NUM);

		// commit writes synchronously and blocks until the preference is saved.
		ed.commit();
	}

	public int getCsvFileVersionNum(Context context){

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		if(pref != null && pref.contains(PREFERENCE_CSV_FILE_VER)){
			return pref.getInt(PREFERENCE_CSV_FILE_VER, 0);
		}
		return 0;
	}

}
