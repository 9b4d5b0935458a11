/*
 * Holds one saved shop-search history entry and converts whole lists of entries to and from a
 * single JSON string with Jackson. parseJsonList and toJsonString mirror each other at the edges:
 * an empty list is written as null, and null reads back as an empty list. The dataType code drives
 * the three type flags, the icon and the display label, and getSearchWord picks which text the
 * entry stands for.
 */
package com.welterel.shufoo.android.entities

import android.util.Log
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.welterel.shufoo.android.R

/**
 * Unknown JSON keys are skipped, so stored strings with extra fields still parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ShopSearchHistoryData(
    @JsonProperty("dataType") val dataType: Int,
    @JsonProperty("lat") val lat: Double,
    @JsonProperty("lng") val lng: Double,
    @JsonProperty("word") val word: String,
    @JsonProperty("selected") val selected: String,
    @JsonProperty("shopId") val shopId: String
) {
    companion object {
        const val DATA_TYPE_SHOP = 0
        const val DATA_TYPE_STATION = 1
        const val DATA_TYPE_ADDRESS = 2
        const val DATA_TYPE_KEYWORD = 3

        /**
         * Never throws: null input gives a new empty list, and any exception during parsing is
         * logged with the raw string and also gives an empty list.
         */
        fun parseJsonList(jsonString: String?): ArrayList<ShopSearchHistoryData> {
            if (jsonString == null) {
                return arrayListOf()
            }

            val mapper = ObjectMapper()
            return try {
                mapper.readValue(
                    jsonString,
                    mapper.typeFactory.constructCollectionType(
                        List::class.java,
                        ShopSearchHistoryData::class.java
                    )
                )
            } catch (e: Exception) {
                Log.d("HistoryData", "parseJson: failed $jsonString")
                arrayListOf()
            }
        }

        /**
         * An empty history yields null rather than "[]", which parseJsonList turns back into an
         * empty list; a serialization failure is logged and also yields null.
         */
        fun toJsonString(history: List<ShopSearchHistoryData>): String? {
            if (history.isEmpty()) {
                return null
            }

            val mapper = ObjectMapper()
            return try {
                mapper.writeValueAsString(history)
            } catch (e: JsonProcessingException) {
                Log.d("HistoryData", "toJsonString: failed $history")
                null
            }
        }
    }

    /**
     * Prefers the selected text and falls back to the typed word only when selected is empty; for
     * example, word "shin" with selected "Shinjuku" gives "Shinjuku".
     */
    fun getSearchWord(): String {
        return selected.ifEmpty {
            word
        }
    }

    /**
     * These flags are computed once from dataType when the object is built, and station and
     * address entries share one flag.
     */
    val isShopHistory = dataType == DATA_TYPE_SHOP
    val isAddressOrStationHistory = dataType == DATA_TYPE_ADDRESS || dataType == DATA_TYPE_STATION
    val isKeywordHistory = dataType == DATA_TYPE_KEYWORD

    /**
     * Unlike getDataTypeName, an unknown dataType here throws IllegalStateException instead of
     * falling back.
     */
    fun getIconRes(): Int {
        return when (dataType) {
            DATA_TYPE_SHOP -> R.drawable.icon_loc
            DATA_TYPE_STATION -> R.drawable.icon_station
            DATA_TYPE_ADDRESS -> R.drawable.icon_map
            DATA_TYPE_KEYWORD -> R.drawable.icon_search_on_suggest
            else -> throw IllegalStateException("予期しないデータタイプ")
        }
    }

    /**
     * Unknown codes give an empty label.
     */
    fun getDataTypeName(): String {
        return when (dataType) {
            DATA_TYPE_SHOP -> "店舗名"
            DATA_TYPE_STATION -> "駅名"
            DATA_TYPE_ADDRESS -> "住所"
            DATA_TYPE_KEYWORD -> "キーワード"
            else -> ""
        }
    }
}
