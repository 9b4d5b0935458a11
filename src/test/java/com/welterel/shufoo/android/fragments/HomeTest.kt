/*
 * Checks the Home tab by going through the real launch path and then watching what its web pages
 * load. It waits for the tab strip built from the Remote Config defaults. It then reads the URL
 * each WebView last loaded, and uses that to follow the favourites-only checkbox and the narrowing
 * dialog. A page takes a new click only after onPageFinished has been delivered, so finishPages
 * must run before each click. The test ends by checking the exact filtered URL and the cookies
 * stored for it.
 */
package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.welterel.shufoo.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home tab: tabs from the Remote Config defaults, each a web page; the favourites-only narrowing and the content filter reload it. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun tabsComeFromTheDefaultsAndNarrowingReloadsThePage() {
        // The my area is set before launch, because this test starts from the splash screen and
        // does not use openShell.
        Launch.setMyArea(35.6896, 139.7006)
        val activity: androidx.fragment.app.FragmentActivity = Launch.open(Launch.next(Launch.splash("")))
        // The tabs are added asynchronously once the defaults are read, so the test waits for the
        // full count before reading labels.
        Launch.waitFor { activity.findViewById<TabLayout>(R.id.contentTab)?.tabCount == 6 }
        val tabs = activity.findViewById<TabLayout>(R.id.contentTab)
        assertEquals(listOf("おすすめ", "チラシ", "タイムライン", "クーポン", "ピックアップ", "イベント"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val pager = activity.findViewById<View>(R.id.homeViewPager)
        // The first load carries favorite=0, because the narrowing starts off.
        Launch.waitFor { loadedUrls(pager).any { it.startsWith("https://www.tabs.example/t/appwv/android/v10/") && "favorite=0" in it } }

        // the shell takes narrowing clicks once the page has finished, which the WebView reports to its client
        finishPages(pager)
        activity.findViewById<View>(R.id.favoriteOnlyCheck).performClick()
        Launch.waitFor { loadedUrls(pager).any { it.startsWith("https://www.tabs.example/t/appwv/android/v10/") && "favorite=1" in it } }

        // the filter (area tabs usable with the narrowing off): first category and 現在地 confirmed
        // reload the page with both; its host holds the app's cookies
        finishPages(pager)
        activity.findViewById<View>(R.id.favoriteOnlyCheck).performClick()
        // loadedUrls holds only each WebView's last URL, so none containing favorite=1 means every
        // page has reloaded with the narrowing off.
        Launch.waitFor { loadedUrls(pager).none { "favorite=1" in it } }
        finishPages(pager)
        // The location permissions are granted so that the dialog's location-based tab can ask for
        // a fix.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        Launch.tap(activity.findViewById(R.id.narrow))
        Launch.idle()
        // The narrowing dialog is found among the fragments after the main looper has idled.
        val dialog = Launch.find(activity.supportFragmentManager, ShopContentNarrowDialogFragment::class.java)
        val categories = dialog.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.categoryItemList)
        // The RecyclerView binds its rows asynchronously, so row 0 may not exist until a layout
        // pass has run.
        Launch.waitFor { categories.findViewHolderForAdapterPosition(0) != null }
        Launch.tap(categories.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.selected))
        Launch.tap(dialog.requireView().findViewById<TabLayout>(R.id.visibleAreaTab).getTabAt(1)!!.view)
        Launch.tap(dialog.requireView().findViewById(R.id.confirm))
        val here = android.location.Location(android.location.LocationManager.NETWORK_PROVIDER).apply { latitude = 35.6897; longitude = 139.7005 }
        // The simulated fix lets the location request finish, so the confirmed filter can reload
        // the page.
        shadowOf(activity.getSystemService(android.location.LocationManager::class.java)).simulateLocation(here)
        // This is the category id the test expects the first row to add to the URL.
        val catId = com.welterel.shufoo.android.constants.Constants.ALL_CATEGORY[1][0]
        Launch.waitFor { loadedUrls(pager).any { "catid=$catId" in it } }
        val url = loadedUrls(pager).first { "catid=$catId" in it }
        // The whole URL is compared, so the parameter order and mode=location are part of what is
        // checked.
        assertEquals("https://www.tabs.example/t/appwv/android/v10/home/?favorite=0&sort=new&mode=location&catid=$catId", url)
        // getCookie may return null when nothing is stored, and orEmpty turns that into an empty
        // string.
        val cookies = android.webkit.CookieManager.getInstance().getCookie(url).orEmpty()
        // The cookie string is the failure message, so a failing run shows what was actually set.
        assertTrue(cookies, listOf("gpslat=", "gpslng=", "appfavshops=").all { it in cookies })
    }
}

/**
 * Walks the view tree and reports a finished load to the client of every WebView that has loaded a
 * URL.
 */
private fun finishPages(view: View) {
    // A WebView with no loaded URL is skipped, so no finish is reported for a page that never
    // started.
    if (view is android.webkit.WebView) shadowOf(view).lastLoadedUrl?.let { shadowOf(view).webViewClient.onPageFinished(view, it) }
    if (view is android.view.ViewGroup) (0 until view.childCount).forEach { finishPages(view.getChildAt(it)) }
}
