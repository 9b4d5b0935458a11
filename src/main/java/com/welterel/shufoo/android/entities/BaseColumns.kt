package com.welterel.shufoo.android.entities

/**
 * Internal Class for Database Table Information
 *
 */

abstract class BaseColumns {
    companion object {
        /**
         * Android cursor adapters require a row ID column named _id.
         */
        const val COLUMN_ID = "_id"
    }
}
