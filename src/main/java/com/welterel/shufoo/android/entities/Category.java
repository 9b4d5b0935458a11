/*
 * Declares the Category table name, its column-name constants and its CREATE TABLE statement, with
 * public fields id_, name_ and hit_ that mirror the columns of the same names.
 */
package com.welterel.shufoo.android.entities;

public class Category {

	public static final String TABLE_NAME = "Category";

	public static final String ANDROID_ID = "_id";

	public static final String ID = "id_";

	public static final String NAME = "name_";

	// ヒット件数
	public static final String HIT = "hit_";

	// オブジェクト自身の持つカラム
	public String id_;
	public String name_;
	public int hit_;

	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + //
			ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + ID + " TEXT," + //
			NAME + " TEXT," + HIT + " INTEGER" + ");";

}
