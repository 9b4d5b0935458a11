package com.welterel.shufoo.android.dao;

import android.content.Context;

import com.welterel.shufoo.android.entities.ShoppingMemoEntity;
import com.welterel.shufoo.android.entities.ShoppingMemoShopEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * ショッピングメモDBクラス
 */
public interface T_ShoppingMemoDao {

	/**
	 * ショッピングメモ数を取得
	 */
	public long count();

	/**
	 * ショッピングメモの新規IDを作成
	 */
	public String createMemoId();

	/**
	 * ショッピングメモ１件取得
	 */
	public ShoppingMemoEntity select(String memoId);

	/**
	 * ショッピングメモリスト取得
	 */
	public ArrayList<ShoppingMemoEntity> select();

	/**
	 * ショッピングメモを一緒に買う買い物店情報リスト取得
	 */
	public List<ShoppingMemoShopEntity> selectShops();

	/**
	 * ショッピングメモ１件登録
	 */
	public int insert(ShoppingMemoEntity entity);

	/**
	 * ショッピングメモ（複数件可）を削除
	 */
	public int delete(ArrayList<ShoppingMemoEntity> entities);

	/**
	 * ショッピングメモ登録（複数件可）
	 */
	public int insert(ArrayList<ShoppingMemoEntity> entities);

	/**
	 * ショッピングメモの完了ステータスを更新
	 */
	public int updateStasu(String memoId, String status);

	/**
	 * 買い物店選択設定を店IDの購入アイテムに連結する
	 */
	public boolean connectShop(List<String> memoIds, String shopId, String shopName);

	/**
	 * 買い物店の選択設定を複数店分解除する
	 */
	public boolean disconnectShop(String shopId, List<String> memoIds);

	/**
	 * 全買い物店の選択設定を全て解除する
	 */
	public boolean disconnectAllShop();

	/**
	 * いずれかの買い物店と連結したアイテムが存在しているか判定
	 */
	public boolean hasAnyShop(List<String> shopIds);

	/**
	 * 前回選択した店一覧のIDリストを保持する
	 */
	public void saveConnectedSortShopId(Context context, String shopId);

	/**
	 * 指定した買い物店に連結された購入アイテムを空にする
	 */
	public boolean clearShops(List<String> shopIds);

	/**
	 * レシピに連結されたアイテムを全て削除
	 */
	public boolean clearRecipes();

	/**
	 * レシピをレシピIDに紐づく全材料を削除
	 */
	public int deleteRecipe(String recipeId);

	/**
	 * レシピ１件を抽出
	 * レシピIDに紐づく材料一覧を取得
	 */
	public List<ShoppingMemoEntity> selectRecipe(String recipeId);

	/**
	 * レシピ一覧を取得
	 * 購入アイテム一覧からレシピを抽出
	 */
	public List<ShoppingMemoEntity> selectRecipes();

	/**
	 * テキストメモの登録数を取得
	 */
	public long countTextMemo();

	/**
	 * テキストメモを削除せずに取得
	 */
	public List<ShoppingMemoEntity> selectFreewordTexts();
}
