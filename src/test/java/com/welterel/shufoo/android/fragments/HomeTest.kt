package com.welterel.shufoo.android.fragments

import com.google.android.material.tabs.TabLayout
import com.welterel.shufoo.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home tab: tabs from the Remote Config defaults, each a web page; the favourites-only narrowing reloads it. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun tabsComeFromTheDefaultsAndNarrowingReloadsThePage() {
        val activity = openShell()
        waitFor("the home tabs") { activity.findViewById<TabLayout>(R.id.contentTab)?.tabCount == 6 }
        val tabs = activity.findViewById<TabLayout>(R.id.contentTab)
        assertEquals(listOf("おすすめ", "チラシ", "タイムライン", "クーポン", "ピックアップ", "イベント"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val pager = activity.findViewById<android.view.View>(R.id.homeViewPager)
        waitFor("a home page") { loadedUrls(pager).any { it.startsWith("https://www.tabs.example/t/appwv/android/v10/") && "favorite=0" in it } }

        // the shell takes narrowing clicks once the page has finished, which the WebView reports to its client
        finishPages(pager)
        activity.findViewById<android.view.View>(R.id.favoriteOnlyCheck).performClick()
        waitFor("the favourites-only page") { loadedUrls(pager).any { it.startsWith("https://www.tabs.example/t/appwv/android/v10/") && "favorite=1" in it } }
    }
}

private fun finishPages(view: android.view.View) {
    if (view is android.webkit.WebView) shadowOf(view).lastLoadedUrl?.let { shadowOf(view).webViewClient.onPageFinished(view, it) }
    if (view is android.view.ViewGroup) (0 until view.childCount).forEach { finishPages(view.getChildAt(it)) }
}
