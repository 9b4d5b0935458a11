/*
 * Stores shop search history as one JSON string under a single key in a private SharedPreferences
 * file named after the class. Each change reads the whole list, edits it in memory and writes it
 * all back through put. add puts the newest entry first, removes an older duplicate and keeps at
 * most HISTORY_SIZE entries.
 */
package com.welterel.shufoo.android.dao.impl

import android.content.Context
import android.content.SharedPreferences

import com.welterel.shufoo.android.dao.ShopSearchHistoryDao
import com.welterel.shufoo.android.entities.ShopSearchHistoryData

/**
 * データ永続化クラスのSharedPreferencesを用いて、保存するクラス
 */
class ShopSearchHistoryDaoPref(context: Context) : ShopSearchHistoryDao {

    companion object {
        private const val HISTORY_SIZE = 10
        private const val SAVE_KEY = "HISTORY_ITEMS"
    }

    private val mSharedPreferences: SharedPreferences =
            context.getSharedPreferences(javaClass.simpleName, Context.MODE_PRIVATE)

    override fun getAllHistory(): ArrayList<ShopSearchHistoryData> {
        val json = mSharedPreferences.getString(SAVE_KEY, null)
        return if (json == null) {
            ArrayList()
        } else {
            ShopSearchHistoryData.parseJsonList(json)
        }
    }

    override fun delete(position: Int): Boolean {
        val list = getAllHistory()

        // Returns false when there is nothing to delete at that position; otherwise the shortened
        // list is written back.
        if (list.isEmpty() || position >= list.size) {
            return false
        }

        list.remove(list[position])
        return put(list)
    }

    override fun deleteAll(): Boolean {
        // clear empties the whole preferences file, not only SAVE_KEY.
        mSharedPreferences.edit().clear().apply()
        return true
    }

    override fun add(data: ShopSearchHistoryData): Boolean {
        // Drops any entry with the same dataType and search word, so searching again moves it to
        // the front instead of adding a duplicate.
        val list = getAllHistory().filterNot { e ->
            e.dataType == data.dataType && data.getSearchWord() == e.getSearchWord()
        }.toMutableList()

        list.add(0, data)
        // For example, with 10 stored entries and a new word, the list reaches 11 and the oldest,
        // last entry is removed.
        if (list.size > HISTORY_SIZE) {
            list.removeLast()
        }

        return put(list)
    }

    private fun put(all: List<ShopSearchHistoryData>): Boolean {
        val allJson = ShopSearchHistoryData.toJsonString(all)
        mSharedPreferences.edit().putString(SAVE_KEY, allJson).apply()

        // apply writes asynchronously, so the result only tells whether toJsonString returned a
        // string.
        return allJson != null
    }

}
