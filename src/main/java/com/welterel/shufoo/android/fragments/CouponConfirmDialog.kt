/*
 * Shows a coupon's shop name, title, expiry date and barcode in a custom-themed dialog, and logs
 * the coupon use each time its view is built. newInstance stores a serializable CouponConfirmInfo
 * in the fragment arguments, and onCreateView reads it back, so the dialog must be created through
 * newInstance. Screen brightness is raised while the dialog is resumed and turned down again on
 * pause. Either close control shows any MetaDetailFragment held by the fragment manager before
 * dismissing.
 */
package com.welterel.shufoo.android.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.util.AALogger
import com.welterel.shufoo.android.util.AndroidUtil
import com.welterel.shufoo.android.util.ImageUtil
import java.io.Serializable

/**
 * クーポン確認ダイアログ
 */
class CouponConfirmDialog: DialogFragment() {

    /**
     * Serializable so it can live in the argument Bundle and come back when the fragment is
     * recreated. Only shopId and metaId are non-null; the other values are shown as they are.
     */
    data class CouponConfirmInfo(
            val shopId: String,             // チラシのショップID
            val metaId: String,             // クーポンのID
            val shopName: String?,          // 店舗名
            val metaTitle: String?,         // クーポンタイトル
            val expiration: String?,        // 有効期限文字列
            val barcodeUrl: String?) : Serializable    // バーコードURL

    companion object {
        private const val ARG_INFO = "arg_info"

        @JvmStatic
        fun newInstance(info: CouponConfirmInfo): DialogFragment {
            val bundle = Bundle()
            bundle.putSerializable(ARG_INFO, info)
            val fragment = CouponConfirmDialog()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(activity, R.style.CustomDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the argument is missing, the non-null cast fails here.
        val info = arguments?.getSerializable(ARG_INFO) as CouponConfirmInfo

        // The log call runs on every view creation, so recreating the fragment logs the same
        // coupon again.
        return inflater.inflate(R.layout.coupon_confirm_dialog_view, container)?.apply {
            setupView(this, info)
            // 切出ログ
            AALogger.openCouponUseEnd(info.shopId, info.metaId)
        }
    }

    /**
     * Paired with onPause, so the brightness boost lasts only while the dialog is in the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        AndroidUtil.screenBrightUp(activity)
    }

    override fun onPause() {
        super.onPause()
        AndroidUtil.screenBrightenOff(activity)
    }


    private val onClickClose = View.OnClickListener {

        // Each MetaDetailFragment found is shown in its own committed transaction before the
        // dialog is dismissed.
        fragmentManager?.fragments?.forEach { fragment ->
            when (fragment) {
                is MetaDetailFragment ->
                    fragmentManager?.beginTransaction()?.show(fragment)?.commit()
            }
        }
        dismiss()
    }

    private fun setupView(root: View, info: CouponConfirmInfo) {
        val shopName = info.shopName
        val metaTitle = info.metaTitle
        val expiration = info.expiration
        val barcodeUrl = info.barcodeUrl

        // Each cast assumes the layout has these ids with these view types; a mismatch throws when
        // the view is set up.
        val frog = root.findViewById<View>(R.id.frog) as ImageView
        val shopNameView = root.findViewById<View>(R.id.shop_name) as TextView
        val metaTitleView = root.findViewById<View>(R.id.meta_title) as TextView
        val dateView = root.findViewById<View>(R.id.expiration_date) as TextView
        val barcode = root.findViewById<View>(R.id.barcode) as ImageView

        root.findViewById<View>(R.id.close_a).setOnClickListener(onClickClose)
        root.findViewById<View>(R.id.close_b).setOnClickListener(onClickClose)

        ImageUtil.loadGif(frog, R.raw.coupon_animation)

        // A null or empty URL skips loading and shows the placeholder at once; the placeholder is
        // also passed as the loader's fallback image.
        if (!barcodeUrl.isNullOrEmpty()) {
            ImageUtil.loadImage(barcode, barcodeUrl!!, R.mipmap.meta_noimage)
        }
        else {
            barcode.setImageResource(R.mipmap.meta_noimage)
        }

        shopNameView.text = shopName
        metaTitleView.text = metaTitle
        // The expiration text is inserted into the format of the string resource rather than set
        // directly.
        dateView.text = getString(R.string.meta_coupon_expiration_date, expiration)
    }
}
