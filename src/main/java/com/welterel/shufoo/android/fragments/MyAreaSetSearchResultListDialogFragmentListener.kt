/*
 * Callbacks the search result sheet sends to its parent fragment.
 */
package com.welterel.shufoo.android.fragments

interface MyAreaSetSearchResultListDialogFragmentListener {
    fun onDismissMyAreaSetSearchResultList()
    fun onSearchResultItemSelected(index: Int)
}
