/*
 * Holds the tab state for the fragment: the starting tab index, a pending column item, a one-shot
 * reload flag and a URL to open in a modal. These are filled once from the activity's launching
 * intent. init reads the intent only when its "scheme" extra is true, then sets that extra to
 * false, so a later init on the same intent changes nothing. Each pending value is used up once:
 * popColumnItem clears the item and openUrlIfNeed clears the URL after opening it.
 */
package com.welterel.shufoo.android.fragments

import android.app.Activity
import android.os.Handler
import android.text.TextUtils
import com.welterel.shufoo.android.helper.SchemeParser

class CurationsWebViewModel {
    /**
     * An empty string means there is no modal to open.
     */
    private var mOpenUrl: String = ""

    fun init(activity: Activity) {
        prepareSchemeData(activity)
    }
    data class ColumnItem(
        val tag: String,
        val category: String,
        val keyword: String
    )
    private var mColumnItem: ColumnItem? = null
    fun popColumnItem(): ColumnItem {
        val result = mColumnItem ?: ColumnItem("", "", "")
        mColumnItem = null
        return result
    }

    /**
     * This is the initial page index.
     */
    var initialTabIndex = 0
    // when set, the next selected page is reloaded once
    var forceReloadPageOnce = false
        set(value) {
            field = value
        }
    /**
     * Reads and clears the flag, so it returns true at most once for each time the flag is set.
     */
    fun shouldForceReload(): Boolean {
        if (forceReloadPageOnce) {
            forceReloadPageOnce = false
            return true
        }
        return false
    }
    /**
     * The emptiness check runs now, but the URL is opened and cleared inside the posted block.
     */
    fun openUrlIfNeed(handler: Handler, f: ShufooBaseWebFragment) {
        if (TextUtils.isEmpty(mOpenUrl)) {
            return
        }
        handler.post {
            f.callModalFragment(mOpenUrl, null, true, "innerweb")
            mOpenUrl = ""
        }
    }

    /**
     * The keyword stays empty here. Only the other launch branch in loadInitialScheme fills it
     * from the URL's query.
     */
    fun addColumnItemIfNeed(url: String) {
        val column = SchemeParser.shufooLaunchPageColumn(url)
        if (column != null) {
            mColumnItem = ColumnItem(column.tag, column.category, "")
        }
    }

    /**
     * The branches are checked in order: column, then recipe, then the other launch form. Whether
     * or not a branch matches, the same URL is still parsed for a web view URL to open in the
     * modal.
     */
    private fun loadInitialScheme(url: String) {
        // COLUMN
        if (SchemeParser.isLaunchPageName(url, "column")) {
            initialTabIndex = TAB_INDEX_COLUMN
            addColumnItemIfNeed(url)
        }
        // RECIPE
        else if (SchemeParser.isLaunchPageName(url, "recipetop")) {
            initialTabIndex = TAB_INDEX_RECIPE
        }
        // SHUFOO PLUS
        else if (SchemeParser.isShufooPlus(url)) {
            initialTabIndex = TAB_INDEX_COLUMN
            SchemeParser.shufooPlus(url)?.let {
                initialTabIndex = TAB_INDEX_COLUMN
                mColumnItem = ColumnItem(it.tagName, it.categoryName, it.query)
            }
        }

        val su = SchemeParser.shufooWebViewUrl(url)
        // A null parse result becomes an empty string, so openUrlIfNeed does nothing.
        mOpenUrl = su?.url ?: ""
    }

    private fun prepareSchemeData(activity: Activity) {
        // an intent opened from a scheme carries the scheme url as an extra
        val intent = activity.intent
        val getScheme = intent.getBooleanExtra("scheme", false)
        if (!getScheme) {
            return
        }
        // A missing extra becomes an empty string before it reaches the parser.
        val url = intent.getStringExtra("key_url_") ?: ""
        loadInitialScheme(url)
        // inform already loaded scheme
        intent.putExtra("scheme", false)
    }


    fun isColumnPosition(position: Int): Boolean = TAB_INDEX_COLUMN == position

    fun isNotCurationsPosition(position: Int): Boolean = TAB_INDEX_CURATIONS != position

    fun isNotRecipePosition(position: Int): Boolean = TAB_INDEX_RECIPE != position

    companion object {
        /**
         * These values must match the order of the fragment adapter's title and URL lists.
         */
        const val TAB_INDEX_CURATIONS = 0
        const val TAB_INDEX_RECIPE = 1
        const val TAB_INDEX_COLUMN = 2
    }
}
