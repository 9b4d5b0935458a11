/*
 * Outcome of adding a favourite: added, already present, or limit reached.
 */
package com.welterel.shufoo.android.logic

enum class ContentBookmarkAddResult {
    Success,
    Duplicate,
    MaxOver
}
