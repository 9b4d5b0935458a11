/*
 * Shows a coupon barcode in a bottom sheet with a ten-minute countdown, and when the countdown
 * ends it shows an uncancelable time-over dialog whose close button also closes the sheet. show()
 * logs coupon use and builds the fragment through newInstance, which stores the barcode URL in the
 * arguments. onViewCreated reads the URL back, loads the image or a placeholder, starts the timer
 * and sizes the sheet. The timer is cancelled on dismiss and on destroy. Screen brightness is
 * raised on resume and turned back off on pause.
 */
package com.welterel.shufoo.android.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.ShufooApp
import com.welterel.shufoo.android.util.AFLogger
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.AndroidUtil
import com.welterel.shufoo.android.util.ImageUtil

/**
 * クーポン確認ダイアログ
 * <p>
 * クーポン使用時のバーコード表示を行う。
 * 10分のカウントダウンタイマーを表示し、10分経過すると、時間切れダイアログを表示する。
 */
class CouponConfirmSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * タイトル
     */
    private lateinit var mTitleView: TextView

    /**
     * タイマー
     */
    private lateinit var mTimerView: TextView

    /**
     * バーコード
     */
    private lateinit var mBarcodeView: ImageView

    /**
     * クローズ
     */
    private lateinit var mCloseView: View

    /**
     * カウントダウンタイマー
     */
    private lateinit var countDownTimer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet restored from saved state closes at once instead of reopening with a fresh
        // ten-minute countdown.
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with screenBrightenOff in onPause, so the raised brightness lasts only while the
        // sheet is in the foreground.
        AndroidUtil.screenBrightUp(activity)
        AnalyticsLogger.sendCouponConfirmScreenLog(activity)
    }

    override fun onPause() {
        super.onPause()
        AndroidUtil.screenBrightenOff(activity)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The timer is only assigned in onViewCreated, so the isInitialized check avoids an
        // UninitializedPropertyAccessException when the sheet closes earlier. onDestroy repeats
        // the cancel for whichever path ends the fragment first.
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_coupon_confirm_sheet_dialog, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // クーポン確認(タイトル)
        mTitleView = view.findViewById<View>(R.id.title) as TextView
        mTitleView.text = getString(R.string.title_coupon_confirm)

        // クーポン確認画面の10分タイマー
        mTimerView = view.findViewById<View>(R.id.couponTimer) as TextView

        // クローズボタン
        mCloseView = view.findViewById<View>(R.id.close)
        mCloseView.setOnClickListener {
            dismiss() // ダイアログを閉じる
        }

        // バーコード
        mBarcodeView = view.findViewById<View>(R.id.barcode) as ImageView
        val barcodeUrl = arguments?.getString(ARG_BARCODE_URL)
        // isEmpty is true for both null and "", so the following !! is only reached with a
        // non-empty URL. The placeholder is also passed in for a failed load.
        if (!TextUtils.isEmpty(barcodeUrl)) {
            // バーコードイメージ読み込み
            ImageUtil.loadImage(mBarcodeView, barcodeUrl!!, R.mipmap.meta_noimage)
        } else {
            // 何もバーコードイメージが取得されていない場合は、代替イメージを表示
            mBarcodeView.setImageResource(R.mipmap.meta_noimage)
        }

        // カウントダウンタイマー
        setCountdownTimer()
        // 10:00表示
        setupTimerText(10, 0)


        // dialog の高さ取り合えず画面いっぱいにしてからその後で 90 %の高さにしたい
        view.post {
            // Runs after layout. The root view is first stretched to the full screen height, and
            // then the peek height is set to 90% of it. For example, a 2000 px screen gives a peek
            // height of 1800 px.
            val params = view.layoutParams
            params.height = view.resources.displayMetrics.heightPixels
            view.layoutParams = params

            // The cast relies on BottomSheetDialogFragment having created a BottomSheetDialog.
            val bottomSheetDialog = dialog as BottomSheetDialog
            val behavior = bottomSheetDialog.behavior
            behavior.peekHeight = (resources.displayMetrics.heightPixels * 0.9).toInt()
        }

    }


    /**
     * カウントダウンタイマー設定。
     */
    private fun setCountdownTimer() {
        // 10分から0分まで
        countDownTimer = object : CountDownTimer(TIMER_10MIN, INTERVAL) {
            // The minutes and seconds come from integer division, so the display rounds down. For
            // example, 599800 ms gives 599 s, which is 9 min and 59 s, shown as "09分59秒". With the
            // 200 ms interval, each displayed second lasts for several ticks.
            override fun onTick(remainMsec: Long) {
                // 残り分
                val remainMin = remainMsec / 1000 / 60
                // 残り秒
                val remainSec = remainMsec / 1000 % 60
                // タイマー表示
                setupTimerText(remainMin, remainSec)
            }

            // activity!! requires the fragment to still be attached when the ten minutes run out.
            // The dialog's close action dismisses both the time-over dialog and this sheet.
            override fun onFinish() {
                Common.showUncancelableCloseLabelDialog(activity!!,
                        getString(R.string.meta_coupon_timeover_dialog_title),
                        getString(R.string.meta_coupon_timeover_dialog_message)
                ) { dialog, which ->
                    // 閉じるでダイアログを閉じる
                    if (dialog != null) {
                        dialog.dismiss()
                        this@CouponConfirmSheetDialogFragment.dismiss()
                    }
                }
                AnalyticsLogger.sendCouponEndExpiredScreenLog(activity)
            }
        }.start()
    }

    /**
     * カウントダウンタイマー表示処理。
     *
     * @param remainMin 残り分
     * @param remainSec 残り秒
     */
    private fun setupTimerText(remainMin: Long, remainSec: Long) {
        // Builds text such as "10分00秒". After each unit character is appended, a span covering
        // only that last character shrinks it to 62.5%. SPAN_EXCLUSIVE_EXCLUSIVE keeps the digits
        // appended later from joining the minute span.
        val builder = SpannableStringBuilder()
        // 残り時間(分)
        var remainMinStr: String? = String.format("%02d", remainMin)

        builder.append(remainMinStr)
        builder.append("分")
        builder.setSpan(RelativeSizeSpan(0.625f), builder.length - 1, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 残り時間(秒)
        var remainSecStr: String? = String.format("%02d", remainSec)

        builder.append(remainSecStr)
        builder.append("秒")
        builder.setSpan(RelativeSizeSpan(0.625f), builder.length - 1, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        mTimerView.text = builder
    }

    companion object {

        /**
         * クーポン確認画面の 10 分 (ミリ秒)
         */
        private val TIMER_10MIN: Long = 600000L

        /**
         * カウントダウンの更新間隔 (ミリ秒)
         */
        private val INTERVAL: Long = 200

        /**
         * バーコードイメージ URL
         */
        private const val ARG_BARCODE_URL = "arg_barcode_url"

        /**
         * クーポン確認のダイアログ生成
         *
         * @param barcodeUrl バーコードイメージ URL
         * @return CouponConfirmSheetDialogFragment
         */
        @JvmStatic
        fun newInstance(barcodeUrl: String): CouponConfirmSheetDialogFragment {
            // Storing the URL in the arguments bundle is how onViewCreated receives it. An empty
            // string ends up showing the placeholder image.
            val bundle = Bundle()
            bundle.putString(ARG_BARCODE_URL, barcodeUrl)
            val frag = CouponConfirmSheetDialogFragment()
            frag.arguments = bundle
            return frag
        }

        @JvmStatic
        fun isExists(fm: FragmentManager) : Boolean {
            // Looks only at fragments held directly by the given manager. It returns true as soon
            // as any instance of this class is found.
            val fragments: List<Fragment> = fm.fragments
            for (fragment in fragments) {
                if (fragment is CouponConfirmSheetDialogFragment) {
                    return true
                }
            }
            return false
        }

        fun show(fragmentManager: FragmentManager, barcodeUrl: String) {
            // Coupon use is logged on every call. This method does not consult isExists, and the
            // sheet is shown with a null tag.
            AFLogger.sendUseCoupon(ShufooApp.getInstance())
            val fragment = newInstance(barcodeUrl)
            fragment.show(fragmentManager, null)
        }
    }
}
