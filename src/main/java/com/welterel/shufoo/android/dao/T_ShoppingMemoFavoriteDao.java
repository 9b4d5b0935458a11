package com.welterel.shufoo.android.dao;

import com.welterel.shufoo.android.entities.ShoppingMemoFavoriteEntity;

import java.util.ArrayList;

/**
 * ショッピングお気に入りDBクラス
 */
public interface T_ShoppingMemoFavoriteDao {

	/**
	 * ショッピングメモお気に入り数を取得
	 */
	public long count();

	/**
	 * 新規IDを作成
	 */
	public String createFavoriteId();

	/**
	 * ショッピングメモお気に入り１件取得
	 */
	public ShoppingMemoFavoriteEntity select(String favoriteId);

	/**
	 * ショッピングメモお気に入りリスト取得
	 */
	public ArrayList<ShoppingMemoFavoriteEntity> select();

	/**
	 * ショッピングメモ１件登録
	 */
	public int insert(ShoppingMemoFavoriteEntity entity);

	/**
	 * お気に入り１件のみ削除
	 */
	public int delete(String favoriteId);

	/**
	 * お気に入り削除（複数件可）
	 */
	public int delete(ArrayList<ShoppingMemoFavoriteEntity> entities);

	/**
	 * ショッピングメモ登録（複数件可）
	 */
	public int insert(ArrayList<ShoppingMemoFavoriteEntity> entities);
}
