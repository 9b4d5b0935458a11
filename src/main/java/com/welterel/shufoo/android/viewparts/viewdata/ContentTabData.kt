/*
 * Describes one home content tab and builds the shared tab list. Each instance sets its type flags
 * from its title in the initializer. The companion turns the remote config's per-tab positions
 * into a sorted list and caches it on the first get(). It also finds a tab's list position by type
 * or by ContentTabId.
 */
package com.welterel.shufoo.android.viewparts.viewdata

import com.welterel.shufoo.android.api.mapper.HomeContentTabMapper
import com.welterel.shufoo.android.util.RemoteConfigManager

data class ContentTabData(
    val title: String,
    val url: String,
    val index: Int
) {
    /**
     * These are body properties, so equals, hashCode and copy ignore them; copy reruns the
     * initializer and sets them again from the title.
     */
    var isRecommendTab = false
    var isChirashiTab = false
    var isTimelineTab = false
    var isCouponTab = false
    var isPickupTab = false
    var isEventTab = false

    var isNotHaveSort = false

    /**
     * The tab itself is not used: basic sort is missing exactly when the favorite-only filter is
     * on.
     */
    fun isNotHaveBasicSort(isFavoriteOnly: Boolean) = isFavoriteOnly

    /**
     * A title that matches none of the six names leaves every flag false.
     */
    init {
        isRecommendTab = title == "おすすめ"
        isChirashiTab = title == "チラシ"
        isTimelineTab = title == "タイムライン"
        isCouponTab = title == "クーポン"
        isPickupTab = title == "ピックアップ"
        isEventTab = title == "イベント"
        isNotHaveSort = isEventTab
    }

    companion object {
        // Builds the tab list from the remote config, ordered by each tab's configured index
        private fun fromMapper(mapper: HomeContentTabMapper): List<ContentTabData> {
            // sortedBy is stable, so tabs with equal indexes keep this order; for example,
            // chirashi=0 and recommend=1 put the chirashi tab first.
            return listOf(
                ContentTabData(
                    title = "おすすめ",
                    url = "https://www.tabs.example/t/appwv/android/v10/home/",
                    index = mapper.recommend
                ),
                ContentTabData(
                    title = "チラシ",
                    url = "https://www.tabs.example/t/appwv/android/v10/chirashi/",
                    index = mapper.chirashi
                ),
                ContentTabData(
                    title = "タイムライン",
                    url = "https://www.tabs.example/t/appwv/android/v10/timeline/",
                    index = mapper.timeline
                ),
                ContentTabData(
                    title = "クーポン",
                    url = "https://www.tabs.example/t/appwv/android/v10/coupon/",
                    index = mapper.coupon
                ),
                ContentTabData(
                    title = "ピックアップ",
                    url = "https://www.tabs.example/t/appwv/android/v10/pickup/",
                    index = mapper.pickup
                ),
                ContentTabData(
                    title = "イベント",
                    url = "https://www.tabs.example/t/appwv/android/v10/event/",
                    index = mapper.event
                )
            ).sortedBy { it.index }
        }

        @JvmStatic
        fun findChirashiIndex(contentTabDataList: List<ContentTabData>): Int {
            // Returns the position in the given list, not the index field, or -1 when there is no
            // chirashi tab.
            return contentTabDataList.indexOfFirst { it.isChirashiTab }
        }

        @JvmStatic
        fun findIndex(contentTabDataList: List<ContentTabData>, id: ContentTabId): Int {
            // Matches the first tab whose type flag agrees with id, or returns -1 when none does.
            return contentTabDataList.indexOfFirst {
                (it.isRecommendTab && id == ContentTabId.RECOMMEND) ||
                        (it.isPickupTab && id == ContentTabId.PICKUP) ||
                        (it.isChirashiTab && id == ContentTabId.CHIRASHI) ||
                        (it.isTimelineTab && id == ContentTabId.TIMELINE) ||
                        (it.isCouponTab && id == ContentTabId.COUPON) ||
                        (it.isEventTab && id == ContentTabId.EVENT)
            }
        }

        private val sContentTabListCache = mutableListOf<ContentTabData>()

        @JvmStatic
        fun get(): List<ContentTabData> {
            synchronized(sContentTabListCache) {
                // fromMapper always yields six tabs, so the config is read only on the first call
                // and later config changes are not picked up.
                if (sContentTabListCache.isEmpty()) {
                    sContentTabListCache.addAll(fromMapper(RemoteConfigManager.shared.getContentTabConfig()))
                }
                return sContentTabListCache
            }
        }
    }
}
