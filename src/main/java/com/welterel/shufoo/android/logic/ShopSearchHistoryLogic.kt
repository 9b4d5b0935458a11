/*
 * Records shop-search history entries through the DAO, tagging each with an integer data type: 0
 * for a shop, 1 for a station, 2 for an address and 3 for a keyword. Every add path goes through
 * the private add, which builds one ShopSearchHistoryData and hands it to the DAO.
 */
package com.welterel.shufoo.android.logic

import com.welterel.shufoo.android.dao.ShopSearchHistoryDao
import com.welterel.shufoo.android.entities.ShopSearchHistoryData

class ShopSearchHistoryLogic(private val dao: ShopSearchHistoryDao) {

    fun getAll() = dao.getAllHistory().toMutableList()
    fun delete(position: Int) = dao.delete(position)
    fun deleteAll() = dao.deleteAll()

    fun addAddress(word: String, selected: String, lat: Double, lng: Double) = add(2, "", word, selected, lat, lng)
    fun addStation(word: String, selected: String, lat: Double, lng: Double) = add(1, "", word, selected, lat, lng)
    fun addShop(shopId :String, word: String, selected: String, lat: Double, lng: Double) = add(0, shopId, word, selected, lat, lng)
    fun addKeyword(word: String, lat: Double, lng: Double) = add(3, "", word, "", lat, lng)

    /**
     * Copies every field of an existing entry, including its type and shop id, into a fresh entry.
     */
    fun reAddHistory(data: ShopSearchHistoryData) = add(data.dataType, data.shopId, data.word, data.selected, data.lat, data.lng)

    private fun add(dataType: Int, shopId :String, word: String, selected: String, lat: Double, lng: Double) {
        val data = ShopSearchHistoryData(dataType, lat, lng, word, selected, shopId)
        dao.add(data)
    }
}
