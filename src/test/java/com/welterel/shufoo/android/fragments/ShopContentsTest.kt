/*
 * Drives the shop detail screens inside the shell activity: each test pushes a fragment through
 * TransitionHelper and then polls with Launch.waitFor until the views it checks have been laid
 * out. Links in a WebView are fired by calling the shadow WebViewClient's shouldOverrideUrlLoading
 * directly with the app's custom-scheme URLs, so no page has to be rendered or tapped. The coupon
 * tests share two helpers, openShellForCoupons and showCouponDetail, and always find the detail by
 * the tag "1001", including in the activity that turn returns. State set in one step, such as a
 * favourite or a coupon's use, is read back through the same API classes the app uses.
 */
package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.api.APIGetCouponUsage
import com.welterel.shufoo.android.api.APIMetaDetail
import com.welterel.shufoo.android.api.APISetCouponUsage
import com.welterel.shufoo.android.api.mapper.MetaDetailMapper
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.logic.FavoriteLogic
import com.welterel.shufoo.android.logic.MyPageLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shop detail's content modals: a coupon link opens the coupon's page, its use link the barcode sheet; a coupon used is sent to the server. */
@RunWith(RobolectricTestRunner::class)
class ShopContentsTest {

    @Test
    fun couponLinkOnTheShopPageOpensItsModalWhoseUseLinkShowsTheBarcode() {
        val activity = openShell()
        // The shop page is added only once the tab root fragment exists.
        Launch.waitFor { activity.supportFragmentManager.findFragmentById(R.id.tabFragmentBase) != null }
        TransitionHelper.forceCallShopInfoFragment(activity, "1003")
        // Both the fragment and its WebView must exist, because the shadow client below is taken
        // from that view.
        Launch.waitFor { activity.supportFragmentManager.fragments.any { it is ShopInfoWebFragment && it.webView != null } }
        val shop = activity.supportFragmentManager.fragments.first { it is ShopInfoWebFragment } as ShopInfoWebFragment
        // This hands the link to the app's handler as a tap would; its two path segments reappear
        // as "1003/4003" in the modal's page URL checked below.
        shadowOf(shop.webView).webViewClient.shouldOverrideUrlLoading(shop.webView, "shufoocoupondetail://1003/4003")
        // Waiting for a non-null url, not just for the fragment, means the modal has begun loading
        // its page.
        Launch.waitFor { activity.supportFragmentManager.fragments.any { it is ModalWebFragment && it.webView?.url != null } }
        val modal = activity.supportFragmentManager.fragments.first { it is ModalWebFragment } as ModalWebFragment
        assertTrue(modal.webView.url, modal.webView.url!!.contains("/t/appwv/android/v10/coupon/1003/4003"))

        // The use link carries an image URL after its scheme; handled in the modal's client, it
        // opens the sheet as a child of the modal, so the sheet is looked up in the modal's
        // childFragmentManager.
        shadowOf(modal.webView).webViewClient.shouldOverrideUrlLoading(modal.webView,
            "shufoocouponuse://https://contents.flyer-service.example/c/meta/4003.jpg")
        Launch.waitFor { modal.childFragmentManager.fragments.any { it is CouponConfirmSheetDialogFragment && it.view != null } }
        // The pattern accepts 10分00秒 or any 09分5x秒, so the check still passes if up to ten seconds
        // have ticked off before it runs.
        val sheet = modal.childFragmentManager.fragments.first { it is CouponConfirmSheetDialogFragment }
        // ten minutes, counting down
        assertTrue(sheet.requireView().findViewById<android.widget.TextView>(R.id.couponTimer).text.toString().matches(Regex("(10分00|09分5\\d)秒")))
    }

    @Test
    fun aCouponOfAShopMadeAFavouriteIsUsedAndShownAsUsed() {
        val activity = openShellForCoupons()
        showCouponDetail(activity)
        // addMetaDetailFragment was given "1001", and the detail is found by that tag.
        Launch.waitFor { activity.supportFragmentManager.findFragmentByTag("1001")?.view != null }
        val detail = activity.supportFragmentManager.findFragmentByTag("1001") as MetaDetailFragment
        val root = detail.requireView()

        // coupons are for favourite shops only
        Launch.waitFor { root.findViewById<View>(R.id.addFavoriteButton).visibility == View.VISIBLE }
        // The tap makes the shop a favourite; the wait below then needs the use button both
        // visible and tagged before it is pressed.
        root.findViewById<View>(R.id.addFavoriteButton).performClick()
        Launch.waitFor { root.findViewById<View>(R.id.metaUseCouponButton).let { it.visibility == View.VISIBLE && it.tag != null } }
        assertTrue(FavoriteLogic.getLocalFavListAsc().contains("1001"))

        root.findViewById<View>(R.id.metaUseCouponButton).performClick()
        // The tap opens a confirm dialog in the detail's own child manager under the tag
        // "CouponUseConfirmDialog".
        Launch.waitFor { detail.childFragmentManager.findFragmentByTag("CouponUseConfirmDialog") != null }
        val confirm = detail.childFragmentManager.findFragmentByTag("CouponUseConfirmDialog") as androidx.fragment.app.DialogFragment
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // The negative button is the one that goes ahead with the use here: after it, the used
        // button and the mask show.
        Launch.waitFor { root.findViewById<View>(R.id.metaUsedCouponButton).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.couponUsedMask).visibility)
        var used: Boolean? = null
        // used stays null until the callback runs, so the wait ends only on the server's answer;
        // the !! turns an answer with no body into a failure.
        APIGetCouponUsage().call("4001", Common.getSUID(activity), "1001") { _, m -> used = m!!.data.usageExists }
        Launch.waitFor { used != null }
        assertTrue("the use is kept by the server", used!!)
    }

    /** The device turned while a coupon's detail shows: the detail is made again and its image loaded. */
    @Test
    fun aCouponsDetailShowsItsImageAgainAfterTheDeviceTurns() {
        val activity = openShellForCoupons()
        showCouponDetail(activity)
        Launch.waitFor { activity.supportFragmentManager.findFragmentByTag("1001")?.view != null }

        // turn returns the activity made again; the detail must be found in its manager, not in
        // the old one.
        val turned = turn(activity)
        // A non-null drawable shows that the image was loaded again into the new view.
        Launch.waitFor { turned.supportFragmentManager.findFragmentByTag("1001")?.view
            ?.findViewById<android.widget.ImageView>(R.id.metaImage)?.drawable != null }
    }

    /** A used coupon's detail, the device turned before its used stamp is laid (300 ms): the detail made again shows it used. */
    @Test
    fun aUsedCouponsDetailTurnedAtOnceShowsItUsedAgain() {
        val activity = openShellForCoupons()
        // shop 1001 is a favourite, and this device has used its coupon 4001
        Favorite.create("1001", "Shop 1001", "", "", "", "", "").insertNoAlert(activity)
        Launch.waitFor { FavoriteLogic.getLocalFavListAsc().contains("1001") }
        var used = false
        // The use is stored on the server before the detail opens; used becomes true only when the
        // callback gets no error.
        APISetCouponUsage().call(APISetCouponUsage.generateBody("4001", "1001", MyPageLogic(activity).pntauthLogout)) { e, _ -> used = e == null }
        Launch.waitFor { used }
        showCouponDetail(activity)
        // the coupon is known used: its close button shows, the used stamp not yet
        Launch.waitFor { activity.supportFragmentManager.findFragmentByTag("1001")?.view?.let {
            it.findViewById<View>(R.id.metaCouponCloseButton).visibility == View.VISIBLE
                    && it.findViewById<View>(R.id.metaUsedCouponButton).visibility == View.GONE } == true }

        // The turn comes while the used stamp is still GONE, so the new detail must rebuild the
        // used state itself.
        val turned = turn(activity)
        Launch.waitFor { turned.supportFragmentManager.findFragmentByTag("1001")?.view
            ?.findViewById<View>(R.id.metaUsedCouponButton)?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, turned.supportFragmentManager.findFragmentByTag("1001")!!.requireView()
            .findViewById<View>(R.id.couponUsedMask).visibility)
    }

    /** The shell with its first tab; as the system does at the process start, the manifest's providers are made: Picasso's keeps the context. */
    private fun openShellForCoupons(): BaseFragmentActivity {
        val activity = openShell()
        Launch.waitFor { activity.supportFragmentManager.findFragmentById(R.id.tabFragmentBase) != null }
        // Acquiring a client for this authority makes Robolectric create the provider registered
        // under it.
        activity.contentResolver.acquireContentProviderClient("com.welterel.shufoo.android.com.squareup.picasso")
        return activity
    }

    /** Opens coupon 4001's detail as ShoppingMemoTopFragment does: its meta from the server. */
    private fun showCouponDetail(activity: BaseFragmentActivity) {
        var meta: MetaDetailMapper.MetaContent? = null
        // meta is set only inside the callback, from the first content of the answer, so the wait
        // ends once the fetch has returned at least one content.
        APIMetaDetail().start("4001") { mapper, _ -> meta = mapper.data.metaContents.metaContent[0] }
        Launch.waitFor { meta != null }
        // The last argument becomes the fragment's tag, "1001", which every test uses to find the
        // detail.
        TransitionHelper.addMetaDetailFragment(activity, activity.supportFragmentManager, R.id.baseFragmentRoot, meta, true, "1001")
    }
}
