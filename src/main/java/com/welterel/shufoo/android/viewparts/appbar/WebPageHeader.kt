package com.welterel.shufoo.android.viewparts.appbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.welterel.shufoo.android.R

/**
 * Web表示ページのヘッダ
 */
class WebPageHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * 戻るボタン・タイトル
     */
    private var mMyPageBackButton: ImageView? = null
    private var mMyPageHeaderTitle: TextView? = null

    private var mHeaderMenuListener: HeaderMenuListener? = null

    /**
     * 戻るでやってほしい処理（他にもアップとしてやってほしい処理が別途あるなら増やしてもOK）
     */
    private var onBackButtonClicked: (() -> Unit)? = null

    private val mHeaderMenuIds = intArrayOf(
        R.id.mypageHeaderBack
    )

    fun setTitle(title: String) {
        mMyPageHeaderTitle?.text = title
    }

    /**
     * INVISIBLE keeps the title's position, and clearing the listener stops taps.
     */
    fun hideBackButton() {
        mMyPageBackButton?.visibility = View.INVISIBLE
        mMyPageBackButton?.setOnClickListener(null)
    }

    fun showBackButton() {
        mMyPageBackButton?.visibility = View.VISIBLE
        // Replaces the listener from createHeaderMenu. This one has no popBackStack fallback, so
        // with a null callback a tap does nothing.
        mMyPageBackButton?.setOnClickListener {
            onBackButtonClicked?.invoke()
        }
    }

    /**
     * Before this runs, showBackButton, hideBackButton and setTitle do nothing because the views
     * are still null.
     */
    fun createHeaderMenu(
        activity: FragmentActivity?,
        title: String,
        onBackButtonClicked: (() -> Unit)?
    ) {
        activity ?: return
        this.onBackButtonClicked = onBackButtonClicked

        mMyPageBackButton = findViewById(R.id.mypageHeaderBack)
        mMyPageHeaderTitle = findViewById(R.id.mypageHeaderTitle)
        mMyPageHeaderTitle?.text = title

        mHeaderMenuListener = HeaderMenuListener(activity)

        // ボタンにリスナーセットしていく
        mHeaderMenuIds.forEach {
            findViewById<ImageView>(it).setOnClickListener(mHeaderMenuListener)
        }
    }

    private inner class HeaderMenuListener(private val activity: FragmentActivity?) :
        View.OnClickListener {
        override fun onClick(v: View) {
            val activity = activity ?: return

            when {
                // 戻るボタン
                v.id == mMyPageBackButton?.id -> {
                    // invoke() returns Unit, so popBackStack runs only when no callback was set.
                    onBackButtonClicked?.invoke() ?: run {
                        // まずコールバックがあるならこれを呼ぶ。無ければ下位の処理へ行く。
                        activity.supportFragmentManager.popBackStack()
                    }
                }
            }
        }
    }
}
