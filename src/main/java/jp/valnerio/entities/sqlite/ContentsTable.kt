/*
 * Defines the SQLite table of content items, each with its URLs, title, message, thumbnail
 * rectangle, popup interval and event, and publication window, and maps a LocalContents into a
 * row. Rows keep the content's own id as the key, the same kind of id that the send settings and
 * content logs tables store in their contents_id columns.
 */
package jp.valnerio.entities.sqlite

import android.content.ContentValues
import jp.valnerio.entities.local.LocalContents

class ContentsTable {
    /* Companion object that defines the table contents */
    companion object {
        const val TABLE_NAME = "Contents"
        const val COLUMN_ID = "_id"
        const val COLUMN_CONTENT_URL = "content_url"
        const val COLUMN_CONTENT_RICH_URL = "content_rich_url"
        const val COLUMN_CONETNT_IMAGE_URL = "content_image_url"
        const val COLUMN_CONTENT_TITLE = "content_title"
        const val COLUMN_CONTENT_MESSAGE = "content_message"
        const val COLUMN_CONTENT_THUMBNAIL_RECT = "content_thumbnail_rect"
        const val COLUMN_CONTENT_POPUP_INTERVAL = "content_popup_interval"
        const val COLUMN_CONTENT_POPUP_EVENT = "content_popup_event"
        const val COLUMN_CONTENT_PUB_FROM = "content_pub_from"
        const val COLUMN_CONTENT_PUB_TO = "content_pub_to"
        // added in schema version 3
        const val COLUMN_CONDITIONAL_CONTENT_EXPIRES = "conditional_content_expires"

        /**
         * The publication bounds content_pub_from and content_pub_to are TEXT, so comparing them
         * in SQL compares strings, which orders correctly only when every value uses one
         * fixed-width format.
         */
        const val SQL_CREATE_ENTRIES =
                "CREATE TABLE $TABLE_NAME (" +
                        "$COLUMN_ID INTEGER PRIMARY KEY," +
                        "$COLUMN_CONTENT_URL TEXT," +
                        "$COLUMN_CONTENT_RICH_URL TEXT," +
                        "$COLUMN_CONETNT_IMAGE_URL TEXT," +
                        "$COLUMN_CONTENT_TITLE TEXT," +
                        "$COLUMN_CONTENT_MESSAGE TEXT," +
                        "$COLUMN_CONTENT_THUMBNAIL_RECT TEXT," +
                        "$COLUMN_CONTENT_POPUP_INTERVAL INTEGER," +
                        "$COLUMN_CONTENT_POPUP_EVENT INTEGER," +
                        "$COLUMN_CONTENT_PUB_FROM TEXT," +
                        "$COLUMN_CONTENT_PUB_TO TEXT)"

        /**
         * Copies local.id into _id, so inserting content whose id is already present conflicts
         * with the primary key; refreshing content needs a replace strategy or a delete first.
         */
        fun getContentValues(local: LocalContents) :ContentValues {
            val cv = ContentValues()
            cv.put(COLUMN_ID, local.id)
            cv.put(COLUMN_CONTENT_URL, local.contentUrl)
            cv.put(COLUMN_CONTENT_RICH_URL, local.contentRichUrl)
            cv.put(COLUMN_CONETNT_IMAGE_URL, local.contentImageUrl)
            cv.put(COLUMN_CONTENT_TITLE, local.contentTitle)
            cv.put(COLUMN_CONTENT_MESSAGE, local.contentMessage)
            cv.put(COLUMN_CONTENT_THUMBNAIL_RECT, local.contentThumbnailRect)
            // The popup interval and event go to INTEGER columns, while the thumbnail rect above
            // is kept as TEXT.
            cv.put(COLUMN_CONTENT_POPUP_INTERVAL, local.contentPopupInterval)
            cv.put(COLUMN_CONTENT_POPUP_EVENT, local.contentPopupEvent)
            cv.put(COLUMN_CONTENT_PUB_FROM, local.contentPubFrom)
            cv.put(COLUMN_CONTENT_PUB_TO, local.contentPubTo)
            cv.put(COLUMN_CONDITIONAL_CONTENT_EXPIRES, local.conditionalContentExpires)
            return cv
        }

        const val SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS $TABLE_NAME"
    }
}
