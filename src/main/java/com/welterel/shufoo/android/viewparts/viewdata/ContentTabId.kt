/*
 * Lists the content tab ids with their string values; fromString maps a string back to its id.
 */
package com.welterel.shufoo.android.viewparts.viewdata

enum class ContentTabId(val value: String) {
    RECOMMEND("recommend"),
    PICKUP("pickup"),
    CHIRASHI("chirashi"),
    TIMELINE("timeline"),
    COUPON("coupon"),
    EVENT("event");

    companion object {
        @JvmStatic
        fun fromString(value: String): ContentTabId? {
            // The match is exact and case-sensitive, and unknown strings give null.
            for (id in ContentTabId.values()) {
                if (id.value == value) {
                    return id
                }
            }
            return null
        }
    }
}
