/*
 * Contract for stored shop search history: list all entries, add one, delete one by position, or
 * clear everything.
 */
package com.welterel.shufoo.android.dao

import com.welterel.shufoo.android.entities.ShopSearchHistoryData

interface ShopSearchHistoryDao {

    fun getAllHistory():ArrayList<ShopSearchHistoryData>

    fun add(data: ShopSearchHistoryData):Boolean

    fun deleteAll():Boolean

    fun delete(position: Int):Boolean
}
