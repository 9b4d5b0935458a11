/*
 * Base class for the meta memo table behind the short shopping-memo display. Subclasses provide
 * storage, counting, listing, update and deletion through the abstract methods. The one concrete
 * method, insert, passes a single memo through bulkInsert and then records it in the shopping-memo
 * log unless it is a trim memo.
 */
package com.welterel.shufoo.android.dao;

import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoLogImpl;
import com.welterel.shufoo.android.entities.MetaMemo;
import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity;
import com.welterel.shufoo.android.viewer.helper.TrimMemoHelper;

import java.util.ArrayList;

/**
 * お買い物メモの簡易表示用のテーブル操作
 *
 */
public abstract class MetaMemoDao
{
    /** メタメモの最大保持数 */
    public static final int MAX_META_MEMOS = 50;

    /** メモを（新規や更新関係なく）一件挿入する。
     * 
     * @param memo
     */
    public void insert(MetaMemo memo) {
        // Wraps the memo in a one-element list so single inserts use the subclass's bulkInsert
        // path.
        ArrayList<MetaMemo> single = new ArrayList<MetaMemo>(1);
        single.add(memo);
        bulkInsert(single);

        //Trimメモは記録しない
        if (TrimMemoHelper.isTrimMemo(memo)) {
            //noop
        } else {
            // Trim memos skip this block, so they are stored but not logged; every other memo gets
            // one log entry.
            ShoppingMemoLogEntity logData = new ShoppingMemoLogEntity();
            // The entry records type 3 and status "N", with the memo's meta ID as memo ID and its
            // shop ID as base ID; setDate stamps it.
            logData.setType(3);
            logData.setMemoId(memo.getMetaId());
            logData.setBaseId(memo.getShopId());  //店舗ID
            logData.setStatus("N");
            logData.setDate();
            // The log is written only after bulkInsert returns, so an exception thrown here leaves
            // the memo already stored.
            new T_ShoppingMemoLogImpl().insert(logData);
        }
    }

    /** 新規追加。
     * @param memos*/
    public abstract void bulkInsert(ArrayList<MetaMemo> memos);

    /**
     * @return　新規登録の可否
     */
    public abstract boolean canInsertNew();

    /**
     * テーブル全体のレコード数を返す
     */
    public abstract int count();

    public abstract int countMeta();

    /**
     * メタメモを更新
     * @param memos
     */
    public abstract void updateMetaMemos(ArrayList<MetaMemo> memos);

    public abstract ArrayList<MetaMemo> getListForMetaMemo();

    public abstract int deleteBySortIndex(ArrayList<String> indexes);

    /**
     * 削除フラグを変更。
     * @param metaId
     * @param flag
     */
    public abstract void setDeleteFlgOn(String metaId, boolean flag);

    public abstract ArrayList<MetaMemo> listMetas();

    public abstract ArrayList<MetaMemo> listClips();

    /**
     * すべての保存データ。
     */
    public abstract ArrayList<MetaMemo> getAll();

    public abstract MetaMemo getByMetaIdAndShopId(String metaId, String shopId);

    /**
     * Metaに本文を含むかの判定 ※TrimMemoは本文が空
     * @param metaId
     * @param shopId
     */
    public abstract boolean hasContent(String metaId, String shopId);
}
