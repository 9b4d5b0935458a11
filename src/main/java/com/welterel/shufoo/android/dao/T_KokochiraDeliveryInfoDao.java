package com.welterel.shufoo.android.dao;

import android.content.Context;

import com.welterel.shufoo.android.entities.KokochiraDeliveryInfoEntity;

import java.util.ArrayList;

/**
 * 掲載情報DBクラス
 */
public interface T_KokochiraDeliveryInfoDao {

	/**
	 * 配信情報件数を取得.
	 */
	public int count(Context context, String kokochiraId);

	/**
	 * ここチラ配信情報データ１件登録.
	 */
	public int insert(KokochiraDeliveryInfoEntity entity);

	/**
	 * 配信情報削除.
	 */
	public int delete(String date);

	/**
	 * 掲載情報取得.
	 * 下記条件で取得する。
	 * ・ここチラレコード
	 */
	public ArrayList<KokochiraDeliveryInfoEntity> selectAsKokoList();

	/**
	 * ここチラIDより取得.
	 */
	public KokochiraDeliveryInfoEntity selectById(String kokoId);
}
