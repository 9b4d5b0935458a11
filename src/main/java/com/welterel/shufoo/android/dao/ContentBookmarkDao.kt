/*
 * Reads and writes bookmark rows in the content_bookmark table, keyed by content category, content
 * id and an optional shop id. Existence and count checks use DatabaseUtils.queryNumEntries, while
 * all row listings go through the private select, which maps each cursor row to a
 * ContentBookmarkDbData. select and the write methods end with ShufooDBAccessor.release in a
 * finally block, so that call runs even when the work throws. IN-clause queries get one "?"
 * placeholder per item from generateBindings and pass the values as bound arguments in the same
 * order.
 */
package com.welterel.shufoo.android.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.util.Log

import com.welterel.shufoo.android.entities.ContentBookmark.ContentBookmarkData
import com.welterel.shufoo.android.entities.ContentBookmark.ContentBookmarkDbData
import com.welterel.shufoo.android.util.Logger

object ContentBookmarkDao {
    /**
     * True when at least one row matches all three of category, content id and shop id; counting
     * avoids loading any row.
     */
    fun hasShopContent(contentCategory: String, contentId: Long, shopId: String): Boolean {
        val db = ShufooDBAccessor.getReadableDatabase()
        val selection = listOf(
                "contentCategory = ?",
                "contentId = ?",
                "shopId = ?"
        ).joinToString(" AND ")
        // contentId is bound as text, and the argument order must follow the three placeholders in
        // selection.
        val selectionArgs = arrayOf(contentCategory, contentId.toString(), shopId)
        return DatabaseUtils.queryNumEntries(db, "content_bookmark", selection, selectionArgs) > 0
    }

    /**
     * Like hasShopContent but without the shopId condition, so a bookmark under any shop, or with
     * a null shop, makes this true.
     */
    fun hasContent(contentCategory: String, contentId: Long): Boolean {
        val db = ShufooDBAccessor.getReadableDatabase()
        val selection = listOf(
                "contentCategory = ?",
                "contentId = ?"
        ).joinToString(" AND ")
        val selectionArgs = arrayOf(contentCategory, contentId.toString())
        return DatabaseUtils.queryNumEntries(db, "content_bookmark", selection, selectionArgs) > 0
    }

    /**
     * Returns how many rows are in the category, 0 when there are none.
     */
    fun countContent(contentCategory: String): Long {
        val db = ShufooDBAccessor.getReadableDatabase()
        val selection = "contentCategory = ?"
        val selectionArgs: Array<String> = arrayOf(contentCategory)
        return DatabaseUtils.queryNumEntries(db, "content_bookmark", selection, selectionArgs)
    }

    /**
     * sortOrder is passed through as the ORDER BY clause, with no filter, grouping or column list.
     */
    fun selectAll(sortOrder: String = ""): List<ContentBookmarkDbData> {
        return select(
                null,
                null,
                null,
                null,
                null,
                sortOrder
        )
    }

    /**
     * Example: shopIds ["a","b"] gives "contentCategory = ? AND shopId IN (?,?)" with arguments
     * [contentCategory, "a", "b"]; the category must come first to fill the first placeholder.
     */
    fun selectWhereShops(contentCategory: String, shopIds: List<String>): List<ContentBookmarkDbData> {
        return select(
                null,
                "contentCategory = ? AND shopId IN (${generateBindings(shopIds)})",
                listOf(listOf(contentCategory), shopIds).flatten().toTypedArray(),
                null,
                null,
                null
        )
    }

    /**
     * Same shape as selectWhereShops, with the Long ids turned into strings so they can be bound
     * as selection arguments.
     */
    fun selectWhereContents(contentCategory: String, contentIds: List<Long>): List<ContentBookmarkDbData> {
        return select(
                null,
                "contentCategory = ? AND contentId IN (${generateBindings(contentIds)})",
                listOf(listOf(contentCategory), contentIds.map { it.toString() }).flatten().toTypedArray(),
                null,
                null,
                null
        )
    }

    fun selectWhereContentCategory(contentCategory: String, sortOrder: String): List<ContentBookmarkDbData> {
        return select(
                null,
                "contentCategory = ?",
                arrayOf(contentCategory),
                null,
                null,
                sortOrder
        )
    }

    /**
     * Returns true only when the deleted count equals ids.size, so if one id matches no row the
     * result is false even though the other rows were deleted.
     */
    fun delete(ids: List<Int>): Boolean {
        val db = ShufooDBAccessor.getWritableDatabase()
        try {
            return db.delete(
                    "content_bookmark",
                    "_id IN (${generateBindings(ids)})",
                    ids.map { it.toString() }.toTypedArray()
            ).also {
                // also only logs the count; the value compared with ids.size is unchanged.
                Log.d("メモDB", "content_bookmark: $it 件削除")
            } == ids.size

        } finally {
            ShufooDBAccessor.release()
        }
    }

    /**
     * Any exception from the insert is logged and reported as false, and release still runs.
     */
    fun insert(data: ContentBookmarkData): Boolean {
        val values = toContentValues(data)
        val db = ShufooDBAccessor.getWritableDatabase()

        return try {
            db.insert("content_bookmark", null, values)
            Log.d("メモDB", "content_bookmark: 1件登録")
            true
        } catch (e: Exception) {
            Logger.debug(e.message)
            false
        } finally {
            ShufooDBAccessor.release()
        }
    }

    /**
     * Inserts the whole list inside one transaction.
     */
    fun insert(list: List<ContentBookmarkData>): Boolean {
        // The ContentValues are built before the database is opened, so a failure while mapping
        // throws before the transaction begins.
        val valuesList = list.map { toContentValues(it) }
        val db = ShufooDBAccessor.getWritableDatabase()
        db.beginTransaction()

        return try {
            valuesList.forEach {
                db.insert("content_bookmark", null, it)
            }
            Log.d("メモDB", "content_bookmark: ${valuesList.size}件登録")
            // Reached only if no insert threw; otherwise endTransaction in finally ends the
            // transaction without this mark, so the batch is rolled back.
            db.setTransactionSuccessful()
            true
        } catch (e: Exception) {
            Logger.debug(e.message)
            false
        } finally {
            db.endTransaction()
            ShufooDBAccessor.release()
        }
    }

    /*** select用単独メソッド */
    private fun select(
            columns: Array<String>?,
            selection: String?,
            selectionArgs: Array<String>?,
            groupBy: String?,
            having: String?,
            orderBy: String?
    ): List<ContentBookmarkDbData> {
        val db = ShufooDBAccessor.getReadableDatabase()
        // Kept nullable so the finally block can close it even when query throws before it is
        // assigned.
        var cursor: Cursor? = null

        try {
            // With columns null all columns are returned, which the mapping below needs because
            // getColumnIndexOrThrow throws for any column missing from the cursor.
            cursor = db.query(
                    "content_bookmark",
                    columns,
                    selection,
                    selectionArgs,
                    groupBy,
                    having,
                    orderBy
            )

            val result = arrayListOf<ContentBookmarkDbData>()
            // The cursor starts before the first row, so the loop visits each row once, and an
            // empty result yields an empty list.
            while (cursor.moveToNext()) {
                result.add(
                        cursor.run {
                            // shopId, title and thumbnail are checked with isNull and become null,
                            // while _id, contentCategory and contentId are read directly.
                            ContentBookmarkDbData(
                                    getInt(getColumnIndexOrThrow("_id")),
                                    getColumnIndexOrThrow("shopId").let { colIndex ->
                                        if (isNull(colIndex)) null else getString(colIndex)
                                    },
                                    getString(getColumnIndexOrThrow("contentCategory")),
                                    getLong(getColumnIndexOrThrow("contentId")),
                                    getColumnIndexOrThrow("title").let { colIndex ->
                                        if(isNull(colIndex)) null else getString(colIndex)
                                    },
                                    getColumnIndexOrThrow("thumbnail").let { colIndex ->
                                        if(isNull(colIndex)) null else getString(colIndex)
                                    }
                            )
                        }
                )
            }
            Log.d("メモDB", "content_bookmark: ${result.size}件取得")
            // toList hands back a read-only List rather than the ArrayList that was filled.
            return result.toList()
        } finally {
            ShufooDBAccessor.release()
            cursor?.close()
        }
    }

    /**
     * _id is not put, so its value is left to the table; an empty thumbnail is stored as NULL, so
     * empty and missing thumbnails both read back as null.
     */
    private fun toContentValues(data: ContentBookmarkData): ContentValues {
        return ContentValues().apply {
            put("shopId", data.shopId)
            put("contentCategory", data.contentCategory)
            put("contentId", data.contentId)
            put("title", data.title)
            put("thumbnail", if (data.thumbnail.isNullOrEmpty()) null else data.thumbnail)
        }
    }

    /**
     * One placeholder per item, joined by commas, so three items give "?,?,?"; the values
     * themselves are never put into the SQL text.
     */
    private fun generateBindings(items: List<Any>): String {
        return items.joinToString(",") { "?" }
    }
}
