package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import android.preference.PreferenceManager
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.logic.LogicTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Point tab of a logged-in member: the my page, asked for with the member's auth; its passbook link lists the T-point balance. */
@RunWith(RobolectricTestRunner::class)
class MyPageTest {

    private fun myPage(): Pair<BaseFragmentActivity, MyPageFragment> {
        LogicTest.login(RuntimeEnvironment.getApplication())
        val activity = openShell()
        // the shell opens its first page after a delay; the user taps a tab once it shows (a member's home loads
        // its pages after syncing the favourites with the server)
        Launch.waitFor { activity.supportFragmentManager.findFragmentById(R.id.tabFragmentBase)?.view?.let { loadedUrls(it).isNotEmpty() } == true }
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.fMenu4
        Launch.waitFor { (activity.supportFragmentManager.findFragmentById(R.id.tabFragmentBase) as? MyPageFragment)?.webView?.url != null }
        return activity to activity.supportFragmentManager.findFragmentById(R.id.tabFragmentBase) as MyPageFragment
    }

    @Test
    fun myPageIsAskedForWithTheMembersAuth() {
        val (_, page) = myPage()
        assertTrue(page.webView.url, page.webView.url!!.startsWith("https://www.flyer-portal.example/pnt/mypageTop.php?app_start_event=1"))
        val cookies = CookieManager.getInstance().getCookie("https://www.flyer-portal.example/pnt/mypageTop.php")
        assertTrue(cookies, cookies.split(";").any { it.trim().startsWith("pnt_auth=") && it.contains("_900001_k7q2_") })
    }

    @Test
    fun passbookLinkListsTheMembersTPointBalance() {
        val (activity, page) = myPage()
        val web: WebView = page.webView
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "shufoopassbook://")
        Launch.waitFor { activity.supportFragmentManager.fragments.any { it is PassbookListFragment && it.view != null } }
        val list = activity.supportFragmentManager.fragments.first { it is PassbookListFragment }.requireView()
        Launch.waitFor { texts(list).contains("1,234") }
    }

    /** A review request shown on the my page after a present was applied for stays up when the device turns. */
    @Test
    fun reviewRequestStaysShownWhenTheDeviceTurns() {
        val (activity, page) = myPage()
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("key_present_apply_complete_ver", 1)
            .putBoolean("key_present_apply_complete_is_review_show", false).commit()
        shadowOf(page.webView).webViewClient.onPageFinished(page.webView, page.webView.url)
        Launch.waitFor { activity.supportFragmentManager.findFragmentByTag("review_dialog")?.view != null }

        val turned = turn(activity)
        Launch.waitFor { turned.supportFragmentManager.findFragmentByTag("review_dialog")?.view != null }
        val review = turned.supportFragmentManager.findFragmentByTag("review_dialog") as ReviewDialog
        Launch.tap(review.badBtn)
        assertTrue(review.opinionRequestBtn.isShown)
    }
}
