/*
 * Serializable form for one shopping-memo item, holding a favorite id, a memo id, memo data, a
 * status and a section number, exposed through plain getters and setters that apply no checks.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;

public class ShoppingMemoItemForm implements Serializable {

    /**
     * Java serialization compares this value, so changing it breaks loading of previously
     * serialized forms.
     */
    private static final long serialVersionUID = -8943213920878582138L;

    /**
     * お気に入りID
     */
    private String favoriteId;
    /**
     * 買い物メモID
     */
    private String memoId;
    /**
     * メモデータ
     */
    private String memoData;
    /**
     * 状態
     */
    private String status;
    /**
     * セクションID
     */
    private int sectionId;

    /**
     * Leaves every string null and the section id 0; values are filled in through the setters.
     */
    public ShoppingMemoItemForm() {

    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public String getMemoId() {
        return memoId;
    }

    public void setMemoId(String memoId) {
        this.memoId = memoId;
    }

    public String getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }

    public String getMemoData() {
        return memoData;
    }

    public void setMemoData(String memoData) {
        this.memoData = memoData;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
