/*
 * Wraps one free-word search hit with its map position, title, category and the mapped result item
 * it came from.
 */
package com.welterel.shufoo.android.entities

import com.mapbox.mapboxsdk.geometry.LatLng
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.api.mapper.BelralorFreeWordSearchMapper

data class BelralorFreewordResult(
    val latLng: LatLng,
    val title: String,
    val category: String,
    val item: BelralorFreeWordSearchMapper.Result.ResultListItem
) {
    fun isStation(): Boolean {
        return this.category == "station"
    }

    fun getIconResId(): Int {
        // Only an exact match on "station" picks the station icon; every other category falls back
        // to the map icon.
        return if (isStation()) R.drawable.icon_station else R.drawable.icon_map
    }
}
