/*
 * Holds ALTER TABLE statements that add columns to T_ShoppingMemo, and turns memo query rows into
 * ordered maps. The column strings are built through addColumnSql once, when the object is first
 * used. cursorToMemos reads every remaining row of a cursor into a list of maps keyed by column
 * name.
 */
package memodb

import android.database.Cursor
import java.util.ArrayList
import java.util.LinkedHashMap

object ShoppingMemoColumns {
    val memoAmountColumn = addColumnSql("memoAmount", "TEXT", null)

    val categoryColumn = addColumnSql("category", "INTEGER", null)

    val shopIdColumn = addColumnSql("shopId", "TEXT", null)

    val shopNameColumn = addColumnSql("shopName", "TEXT", null)

    val recipeIdColumn = addColumnSql("recipeId", "INTEGER", null)

    val recipeNameColumn = addColumnSql("recipeName", "TEXT", null)

    val recipeThumbnailColumn = addColumnSql("recipeThumbnail", "TEXT", null)

    /**
     * Only memoType gets a default, producing ALTER TABLE T_ShoppingMemo ADD COLUMN memoType
     * INTEGER DEFAULT '0';
     */
    val memoTypeColumn = addColumnSql("memoType", "INTEGER", "0")

    // Builds an ALTER TABLE statement that adds one column to T_ShoppingMemo.
    fun addColumnSql(
        columnName: String,
        columnType: String,
        defaultValue: String?,
    ): String {
        // Without a default the result is the base statement plus a semicolon, e.g. recipeName
        // gives ALTER TABLE T_ShoppingMemo ADD COLUMN recipeName TEXT;
        var sql = "ALTER TABLE T_ShoppingMemo ADD COLUMN $columnName $columnType"
        if (defaultValue != null) {
            sql += " DEFAULT '$defaultValue'"
        }
        println("addColumnSql: $sql")
        return "$sql;"
    }

    fun cursorToMemos(cursor: Cursor): ArrayList<LinkedHashMap<String, Any?>> {
        val memoList = ArrayList<LinkedHashMap<String, Any?>>()
        // Reading starts from the cursor's current position, so rows already passed are skipped.
        // The cursor is left open, and with no rows the list comes back empty.
        while (cursor.moveToNext()) {
            val memo = LinkedHashMap<String, Any?>()

            memo["_id"] = cursor.getInt(cursor.getColumnIndex("_id"))
            val memoId = cursor.getString(cursor.getColumnIndex("memoId"))
            memo["memoId"] = memoId
            memo["favoriteId"] = cursor.getString(cursor.getColumnIndex("favoriteId"))
            memo["memoData"] = cursor.getString(cursor.getColumnIndex("memoData"))

            // Map the status letter to its numeric code.
            var statusInt = 0
            // Matching is exact and case-sensitive: N, C, R and D give 1 to 4, and any other text,
            // such as n or X, leaves 0.
            when (cursor.getString(cursor.getColumnIndex("status")).toString()) {
                "N" -> statusInt = 1
                "C" -> statusInt = 2
                "R" -> statusInt = 3
                "D" -> statusInt = 4
            }
            memo["status"] = statusInt
            memo["memoAmount"] = cursor.getString(cursor.getColumnIndex("memoAmount"))
            memo["category"] = cursor.getInt(cursor.getColumnIndex("category"))
            memo["shopId"] = cursor.getString(cursor.getColumnIndex("shopId"))
            memo["shopName"] = cursor.getString(cursor.getColumnIndex("shopName"))
            // recipeId is read as Long, while category and memoType are read as Int.
            memo["recipeId"] = cursor.getLong(cursor.getColumnIndex("recipeId"))
            memo["recipeName"] = cursor.getString(cursor.getColumnIndex("recipeName"))
            memo["recipeThumbnail"] = cursor.getString(cursor.getColumnIndex("recipeThumbnail"))
            memo["memoType"] = cursor.getInt(cursor.getColumnIndex("memoType"))

            memoList.add(memo)
        }
        return memoList
    }
}
