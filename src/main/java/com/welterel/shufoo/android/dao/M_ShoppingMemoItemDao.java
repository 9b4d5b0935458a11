/*
 * Declares storage operations for shopping-memo master items: a CSV import, a list insert,
 * selection with or without a query string, and a delete, each taking a Context.
 */
package com.welterel.shufoo.android.dao;

import android.content.Context;

import com.welterel.shufoo.android.entities.ShoppingMemoMasterEntity;

import java.util.ArrayList;

public interface M_ShoppingMemoItemDao
{

	public long csvImport(Context context);

	/**
	 * リスト追加
	 */
	public long insert(Context context, ArrayList<ShoppingMemoMasterEntity> itemList);

	/**
	 * 選択
	 */
	public ArrayList<ShoppingMemoMasterEntity> select(Context context, String query);

	/**
	 * 選択
	 */
	public ArrayList<ShoppingMemoMasterEntity> select(Context context);

	/**
	 * 削除
	 */
	public int delete(Context context);

}
