/*
 * Declares the SQLite table for bookmarked content and typed row shapes for it. The entry object
 * names the table and columns, SQL_CREATE_TABLE builds the schema from those names, and
 * ContentBookmarkData has subclasses for a full stored row, a shop bookmark without title or
 * thumbnail, and a recipe bookmark without shop.
 */
package com.welterel.shufoo.android.entities

import android.provider.BaseColumns

object ContentBookmark {
    /**
     * Implementing BaseColumns brings in the standard _ID column name used as the primary key
     * below.
     */
    object ContentBookmarkEntry : BaseColumns {
        const val TABLE_NAME = "content_bookmark"
        const val COLUMN_CONTENT_CATEGORY = "contentCategory"
        const val COLUMN_CONTENT_ID = "contentId"
        const val COLUMN_SHOP_ID = "shopId"
        const val COLUMN_TITLE = "title"
        const val COLUMN_THUMBNAIL = "thumbnail"
    }

    /**
     * IF NOT EXISTS makes a repeated run a no-op when the table exists; only category and content
     * id carry NOT NULL.
     */
    const val SQL_CREATE_TABLE =
        "CREATE TABLE IF NOT EXISTS ${ContentBookmarkEntry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${ContentBookmarkEntry.COLUMN_SHOP_ID} TEXT," +
                "${ContentBookmarkEntry.COLUMN_CONTENT_CATEGORY} TEXT NOT NULL ," +
                "${ContentBookmarkEntry.COLUMN_CONTENT_ID} INTEGER NOT NULL," +
                "${ContentBookmarkEntry.COLUMN_TITLE} TEXT," +
                "${ContentBookmarkEntry.COLUMN_THUMBNAIL} TEXT" +
                ")"

    /**
     * Subclasses narrow nullability, so code holding this base type must still handle a null shop
     * id, title and thumbnail.
     */
    abstract class ContentBookmarkData(
        open val shopId: String?,
        open val contentCategory: String,
        open val contentId: Long,
        open val title: String?,
        open val thumbnail: String?
    )

    data class ContentBookmarkDbData(
        val androidId: Int,
        override val shopId: String?,
        override val contentCategory: String,
        override val contentId: Long,
        override val title: String?,
        override val thumbnail: String?
    ) : ContentBookmarkData(
        shopId,
        contentCategory,
        contentId,
        title,
        thumbnail
    ) {
        /**
         * These are exact string matches, so any other category or casing leaves all four flags
         * false.
         */
        val isCoupon: Boolean
            get() = contentCategory == "coupon"
        val isPickup: Boolean
            get() = contentCategory == "pickup"
        val isChirashi: Boolean
            get() = contentCategory == "chirashi"
        val isRecipe: Boolean
            get() = contentCategory == "recipe_nhk"
    }

    data class ContentBookmarkBasicData(
        override val shopId: String,
        override val contentCategory: String,
        override val contentId: Long
    ) : ContentBookmarkData(
        shopId,
        contentCategory,
        contentId,
        null,
        null
    )

    data class ContentBookmarkRecipeData(
        override val contentCategory: String,
        override val contentId: Long,
        override val title: String,
        override val thumbnail: String?
    ) : ContentBookmarkData(
        null,
        contentCategory,
        contentId,
        title,
        thumbnail
    )
}
