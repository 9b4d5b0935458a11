package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import com.google.android.material.tabs.TabLayout
import com.welterel.shufoo.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home tab: tabs from the Remote Config defaults, each a web page; the favourites-only narrowing and the content filter reload it. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun tabsComeFromTheDefaultsAndNarrowingReloadsThePage() {
        val activity = openShell()
        Launch.waitFor { activity.findViewById<TabLayout>(R.id.contentTab)?.tabCount == 6 }
        val tabs = activity.findViewById<TabLayout>(R.id.contentTab)
        assertEquals(listOf("おすすめ", "チラシ", "タイムライン", "クーポン", "ピックアップ", "イベント"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val pager = activity.findViewById<android.view.View>(R.id.homeViewPager)
        Launch.waitFor { loadedUrls(pager).any { it.startsWith("https://www.tabs.example/t/appwv/android/v10/") && "favorite=0" in it } }

        // the shell takes narrowing clicks once the page has finished, which the WebView reports to its client
        finishPages(pager)
        activity.findViewById<android.view.View>(R.id.favoriteOnlyCheck).performClick()
        Launch.waitFor { loadedUrls(pager).any { it.startsWith("https://www.tabs.example/t/appwv/android/v10/") && "favorite=1" in it } }

        // the filter: the first category switched on, confirmed with the my area chosen, reloads the page with both
        finishPages(pager)
        Launch.tap(activity.findViewById(R.id.narrow))
        Launch.idle()
        val dialog = Launch.find(activity.supportFragmentManager, ShopContentNarrowDialogFragment::class.java)
        val categories = dialog.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.categoryItemList)
        Launch.waitFor { categories.findViewHolderForAdapterPosition(0) != null }
        Launch.tap(categories.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.selected))
        Launch.tap(dialog.requireView().findViewById(R.id.confirm))
        val catId = com.welterel.shufoo.android.constants.Constants.ALL_CATEGORY[1][0]
        Launch.waitFor { loadedUrls(pager).any { "catid=$catId" in it } }
        assertEquals("https://www.tabs.example/t/appwv/android/v10/home/?favorite=1&sort=new&mode=myarea&catid=$catId",
            loadedUrls(pager).first { "catid=$catId" in it })
    }
}

private fun finishPages(view: android.view.View) {
    if (view is android.webkit.WebView) shadowOf(view).lastLoadedUrl?.let { shadowOf(view).webViewClient.onPageFinished(view, it) }
    if (view is android.view.ViewGroup) (0 until view.childCount).forEach { finishPages(view.getChildAt(it)) }
}
