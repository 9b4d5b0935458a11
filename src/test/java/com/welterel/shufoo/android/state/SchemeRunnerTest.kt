/*
 * Checks two ways a custom-scheme link reaches the code that handles it. The first calls the
 * private hookScheme of a bare ModalWebFragment by reflection with a parsed "shufoosetsuid" link,
 * then reads the kept value through Common.getSUID. The second starts the full shell and feeds
 * URLs to the Home page's WebViewClient, then checks the activity each link started or the
 * fragment it added.
 */
package com.welterel.shufoo.android.state

import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.fragments.FavoriteShopRegisterFragment
import com.welterel.shufoo.android.fragments.HomeWebFragment
import com.welterel.shufoo.android.fragments.ModalWebFragment
import com.welterel.shufoo.android.fragments.SetKokochiraFragment
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment
import com.welterel.shufoo.android.logic.LogicTest
import com.welterel.shufoo.android.start.Launch
import com.welterel.shufoo.android.util.WebTransitionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchemeRunnerTest {

    /** A page's "shufoosetsuid" link is dispatched by the web screen to ShufooSetSUID, which keeps the SUID. */
    @Test
    fun setSuidLinkIsDispatchedAndKept() {
        LogicTest.app()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ModalWebFragment()
        fragment.arguments = Bundle().apply { putString("key_url_", "https://www.shufoo.net/t/appwv/android/v10/home/") }
        // commitNow attaches the fragment synchronously, so it has its activity when hookScheme
        // runs.
        activity.supportFragmentManager.beginTransaction().add(fragment, "web").commitNow()

        // hookScheme is declared on ShufooBaseWebFragment with an ArrayList parameter, so it is
        // looked up there and made accessible. Invoking it on the subclass instance runs it for
        // the modal fragment.
        val hook = ShufooBaseWebFragment::class.java.getDeclaredMethod("hookScheme", ArrayList::class.java).apply { isAccessible = true }
        // A true result is the signal that the scheme was consumed.
        val ended = hook.invoke(fragment, WebTransitionUtil.parseScheme("shufoosetsuid://set/suid=abc123")) as Boolean

        assertTrue(ended)
        assertEquals("abc123", Common.getSUID(activity))
    }

    /** Links tapped in the Home page go through its WebViewClient to their runners as the page wrote them. */
    @Test
    fun linksTappedInTheHomePageReachTheirRunners() {
        Launch.setMyArea(35.6895, 139.6917)
        val shell: BaseFragmentActivity = Launch.open(Launch.next(Launch.splash("")))
        val page = Launch.find(shell.supportFragmentManager, HomeWebFragment::class.java).webView
        val client = shadowOf(page).webViewClient
        val app = shadowOf(shell.application)
        // Each read of nextStartedActivity removes one entry from the queue. Draining it here
        // means the read after each tap sees only what that tap started.
        while (app.nextStartedActivity != null) Unit // what the launch started before the taps

        // Returning true means the WebView does not load the link itself. The mail app's intent
        // carries the same URI.
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:shop1001@example.com"))
        assertEquals(Uri.parse("mailto:shop1001@example.com"), app.nextStartedActivity.data)

        assertTrue(client.shouldOverrideUrlLoading(page, "shufoo://launch/?page=setkokochira"))
        Launch.idle()
        assertNotNull(Launch.find(shell.supportFragmentManager, SetKokochiraFragment::class.java))

        // The companyid query value must reach the register fragment's ARG_COMPANY_ID argument
        // unchanged, here "501".
        assertTrue(client.shouldOverrideUrlLoading(page, "shufooaddfavshop://?companyid=501"))
        Launch.idle()
        assertEquals("501", Launch.find(shell.supportFragmentManager, FavoriteShopRegisterFragment::class.java)!!.arguments!!.getString("ARG_COMPANY_ID"))
    }
}
