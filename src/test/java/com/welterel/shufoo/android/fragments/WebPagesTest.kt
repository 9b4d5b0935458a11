package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.helper.TransitionHelper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Web screens opened the way the app opens them: a shop's detail page. */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {

    @Test
    fun shopDetailLoadsTheShopsPage() {
        val activity = openShell()
        TransitionHelper.forceCallShopInfoFragment(activity, "1001")
        val root = activity.findViewById<android.view.View>(R.id.noFooterFragmentRoot)
        Launch.waitFor { loadedUrls(root).any { it.startsWith("https://www.flyer-app.example/t/appwv/android/v10/shop/1001") } }
        assertTrue(activity.supportFragmentManager.fragments.any { it is ShopInfoWebFragment })
    }
}
