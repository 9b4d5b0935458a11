package com.welterel.shufoo.android.viewparts.appbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.helper.TransitionHelper

/**
 * 「その他」=「設定」ヘッダ
 */
class SettingHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * 「その他」-「設定」（メインメニュー）表示
     */
    private var mSettingCloseButton: AppCompatImageButton? = null
    private var mSettingBackButton: AppCompatImageButton? = null

    private var mHeaderMenuListener: HeaderMenuListener? = null
    private var mTitle: TextView? = null

    /**
     * 閉じるでやってほしい処理（他にもアップとしてやってほしい処理が別途あるなら増やしてもOK）
     */
    private var onCloseButtonClicked: (() -> Unit)? = null

    private val mHeaderMenuIds = intArrayOf(
        R.id.settingCloseButton,
        R.id.settingBackButton
    )

    fun setTitle(title: String) {
        mTitle?.text = title
    }

    /**
     * setTitle has no effect until this has run. With a null activity, both buttons are left
     * without listeners.
     */
    fun createHeaderMenu(
        activity: BaseFragmentActivity?,
        title: String,
        onCloseButtonClicked: (() -> Unit)?
    ) {
        activity ?: return
        this.onCloseButtonClicked = onCloseButtonClicked

        mSettingCloseButton = findViewById(R.id.settingCloseButton)
        mSettingBackButton = findViewById(R.id.settingBackButton)
        mTitle = findViewById(R.id.settingMainHeaderTitle)
        mTitle?.text = title

        mHeaderMenuListener = HeaderMenuListener(activity)

        // ボタンにリスナーセットしていく
        mHeaderMenuIds.forEach {
            // Both buttons are AppCompatImageButton, which is an ImageView subclass, so the typed
            // lookup holds. A missing id throws here.
            findViewById<ImageView>(it).setOnClickListener(mHeaderMenuListener)
        }
    }

    private inner class HeaderMenuListener(private val activity: BaseFragmentActivity?) :
        View.OnClickListener {
        override fun onClick(v: View) {
            val activity = activity ?: return

            when {
                // 閉じるボタン
                v.id == mSettingCloseButton?.id -> {
                    // invoke() returns Unit, so the fallback to the fragment root runs only when
                    // no close callback was set.
                    onCloseButtonClicked?.invoke() ?: run {
                        // まずコールバックがあるならこれを呼ぶ。無ければ下位の処理へ行く。
                        TransitionHelper.backToFragmentRoot(activity.supportFragmentManager)
                    }
                }

                // 戻るボタン
                v.id == mSettingBackButton?.id -> {
                    // Back always pops one entry and never uses the close callback.
                    activity.supportFragmentManager.popBackStack()
                }
            }
        }
    }
}
