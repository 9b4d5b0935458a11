/*
 * Holds one memo row with a getter and setter per column and no validation. Every field is a
 * String except the int sectionId. The recipe fields sit beside the shop fields, and which of them
 * are set is up to the code that fills the row.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;

/**
 * 買い物メモ: one row of T_ShoppingMemo.
 */
public class ShoppingMemoEntity implements Serializable {

    /**
     * The id stays 1 when fields are added, so an older serialized instance still reads back, with
     * the new fields null.
     */
    private static final long serialVersionUID = 1L;

    /** 買い物メモID */
    private String memoId;
    /** お気に入りID */
    private String favoriteId;
    /** メモデータ */
    private String memoData;
    /** 更新状態 (N, C, D, R) */
    private String status;
    /** 分量 */
    private String memoAmount;
    /** カテゴリ */
    private String category;
    /** 店舗ID */
    private String shopId;
    /** 店舗名 */
    private String shopName;
    /** レシピID */
    private String recipeId;
    /** レシピ名 */
    private String recipeName;
    /** レシピ画像URL */
    private String recipeThumbnail;
    /** 表示セクション */
    private int sectionId;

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

    /**
     * Any text is accepted here; nothing in this class limits status to N, C, D or R.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemoAmount() {
        return memoAmount;
    }

    public void setMemoAmount(String memoAmount) {
        this.memoAmount = memoAmount;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getRecipeId() {
        return recipeId;
    }

    public void setRecipeId(String recipeId) {
        this.recipeId = recipeId;
    }

    public String getRecipeName() {
        return recipeName;
    }

    public void setRecipeName(String recipeName) {
        this.recipeName = recipeName;
    }

    public String getRecipeThumbnail() {
        return recipeThumbnail;
    }

    public void setRecipeThumbnail(String recipeThumbnail) {
        this.recipeThumbnail = recipeThumbnail;
    }

    /**
     * Defaults to 0 when never set, while the String fields default to null.
     */
    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    /** A recipe memo's item name is its memo text. */
    public String getRecipItemName() {
        // Returns the same field as getMemoData, so setMemoData changes both results.
        return memoData;
    }
}
