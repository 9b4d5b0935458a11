/*
 * Plain holder of one master item with a getter and setter for each of its 19 fields, all Strings,
 * and no validation or conversion. Values arrive as text and leave as text. Each field stays null
 * until set, so a field missing from a row reads as null rather than as an empty value.
 */
package com.welterel.shufoo.android.entities;

import java.io.Serializable;

/**
 * 品目マスタ: one row of M_ShoppingMemoMaster, seeded from the asset items.csv.
 */
public class ShoppingMemoMasterEntity implements Serializable {

    /**
     * The id stays 1 when fields change, so an instance serialized before a field is added still
     * deserializes, with that field null.
     */
    private static final long serialVersionUID = 1L;

    private String itemId;
    private String itemName;
    private String itemKana;
    private String qwords;
    private String comment;
    /**
     * The five category slots are independent fields, and an unused slot stays null.
     */
    private String category1;
    private String category2;
    private String category3;
    private String category4;
    private String category5;
    private String favorite;
    private String autoselector;
    private String icon;
    private String userData;
    private String status;
    /**
     * dispOrder and numBought are text, so sorting or adding them needs parsing first. Compared as
     * text, "10" sorts before "9".
     */
    private String dispOrder;
    private String numBought;
    /**
     * createDate and modifyDate are stored exactly as given; no date format is checked here.
     */
    private String createDate;
    private String modifyDate;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemKana() {
        return itemKana;
    }

    public void setItemKana(String itemKana) {
        this.itemKana = itemKana;
    }

    public String getQwords() {
        return qwords;
    }

    public void setQwords(String qwords) {
        this.qwords = qwords;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCategory1() {
        return category1;
    }

    public void setCategory1(String category1) {
        this.category1 = category1;
    }

    public String getCategory2() {
        return category2;
    }

    public void setCategory2(String category2) {
        this.category2 = category2;
    }

    public String getCategory3() {
        return category3;
    }

    public void setCategory3(String category3) {
        this.category3 = category3;
    }

    public String getCategory4() {
        return category4;
    }

    public void setCategory4(String category4) {
        this.category4 = category4;
    }

    public String getCategory5() {
        return category5;
    }

    public void setCategory5(String category5) {
        this.category5 = category5;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public String getAutoselector() {
        return autoselector;
    }

    public void setAutoselector(String autoselector) {
        this.autoselector = autoselector;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDispOrder() {
        return dispOrder;
    }

    public void setDispOrder(String dispOrder) {
        this.dispOrder = dispOrder;
    }

    public String getNumBought() {
        return numBought;
    }

    public void setNumBought(String numBought) {
        this.numBought = numBought;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

}
