package com.welterel.shufoo.android.dao;

import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity;

import java.util.ArrayList;

/**
 * ショッピングログDBクラス
 */
public interface T_ShoppingMemoLogDao {

	/**
	 * ショッピングメモ履歴情報を追加する.
	 *
	 * @param entity ショッピングメモ履歴情報
	 */
	public long insert(ShoppingMemoLogEntity entity);

	/**
	 * ショッピングメモ履歴情報を追加する.
	 *
	 * @param entities ショッピングメモ履歴情報リスト
	 */
	public long insert(ArrayList<ShoppingMemoLogEntity> entities);

	/**
	 * 指定のメモ履歴を削除.
	 *
	 */
	public int delete(String memoId);

	/**
	 * メモ履歴全てを削除.
	 *
	 */
	public void delete();

	/**
	 * 指定のログを取得.
	 *
	 */
	public ArrayList<ShoppingMemoLogEntity> select(int logType);
}
