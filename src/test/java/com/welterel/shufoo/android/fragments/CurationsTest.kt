/*
 * Drives the shell activity's curations tab under Robolectric. It selects the tab's
 * bottom-navigation item, waits for the pager's pages to load, then feeds URLs straight to their
 * WebViewClients. A launch-scheme link on the first page must switch the pager to the recipe page,
 * and an ordinary recipe link there must load in that same WebView. Launch.waitFor polls until
 * each condition holds, because the pages and fragments appear asynchronously.
 */
package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.welterel.shufoo.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Curations tab: its three pages; the recipe link moves to the recipes, where a recipe tapped opens. */
@RunWith(RobolectricTestRunner::class)
class CurationsTest {

    @Test
    fun recipeLinkShowsTheRecipesWhereARecipeOpens() {
        val activity = openShell()
        // the shell opens its first page after a delay; the user taps a tab once it shows
        Launch.waitFor { activity.supportFragmentManager.findFragmentById(R.id.tabFragmentBase) != null }
        // Setting selectedItemId acts as a user tap on the fMenu3 item.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.fMenu3
        Launch.waitFor { activity.findViewById<ViewPager>(R.id.informationViewPager)?.let { p ->
            loadedUrls(p).any { it.startsWith("https://www.flyers.example/t/appwv/android/v10/curations/") } } == true }
        val tabs = activity.findViewById<TabLayout>(R.id.informationTab)
        assertEquals(listOf("特集", "レシピ", "コラム"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val curations = activity.supportFragmentManager.findFragmentById(R.id.tabFragmentBase) as CurationsWebFragment
        val pages = curations.childFragmentManager.fragments.filterIsInstance<InformationContentFragment>()
        val first = pages.first { it.webView.url!!.contains("/curations/") }.webView
        // Calling shouldOverrideUrlLoading directly acts as the link tap; pager index 1 is the
        // recipe tab.
        shadowOf(first).webViewClient.shouldOverrideUrlLoading(first, "shufoo://launch?page=recipetop")
        Launch.waitFor { activity.findViewById<ViewPager>(R.id.informationViewPager).currentItem == 1 }

        val recipes = pages.first { it.webView.url!!.contains("/v10/recipe/") }.webView
        shadowOf(recipes).webViewClient.shouldOverrideUrlLoading(recipes, "https://www.shufoo.net/t/appwv/android/v10/recipe/77")
        Launch.waitFor { recipes.url!!.startsWith("https://www.shufoo.net/t/appwv/android/v10/recipe/77") }
    }
}
