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
 * Header for the favorites settings screen, with back and edit buttons. Nothing is wired until
 * createHeaderMenu runs with a non-null activity, and before that setTitle does nothing.
 */
class FavoriteEditingHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * 「お気に入り」設定戻るボタン・編集ボタン
     */
    private var mSettingBackButton: ImageView? = null
    private var mSettingEditButton: TextView? = null

    /**
     * 「お気に入り」設定でタイトル表示
     */
    private var mHeaderTitle: TextView? = null

    private var mHeaderMenuListener: HeaderMenuListener? = null

    /**
     * 戻るでやってほしい処理（他にも戻るとしてやってほしい処理があるなら増やしてもOK）
     */
    private var onBackButtonClicked: (() -> Unit)? = null

    /**
     * 編集でやってほしい処理
     */
    private var onEditButtonClicked: ((View) -> Unit)? = null

    // ヘッダーメニューIDs
    private val mHeaderMenuIds = intArrayOf(
        R.id.favSettingBack,
        R.id.favSettingEdit
    )

    fun setTitle(title: String) {
        mHeaderTitle?.text = title
    }

    fun createHeaderMenu(
        activity: FragmentActivity?,
        title: String,
        onBackButtonClicked: (() -> Unit)?,
        onEditButtonClicked: ((View) -> Unit)?
    ) {
        // With no activity, callbacks and views stay unset, so both buttons ignore taps.
        activity ?: return
        this.onBackButtonClicked = onBackButtonClicked
        this.onEditButtonClicked = onEditButtonClicked

        // ボタン類初期化・クリックリスナー
        mSettingBackButton = findViewById(R.id.favSettingBack)
        mSettingEditButton = findViewById(R.id.favSettingEdit)
        mHeaderTitle = findViewById(R.id.favSettingTitle)
        mHeaderTitle?.text = title

        mHeaderMenuListener = HeaderMenuListener(activity)
        // ボタンにリスナーセットしていく
        // 編集ボタン以外は今のところ ImageView なので、 TextView なら findViewById<TextView> に変える
        val textHeaderMenuId = R.id.favSettingEdit
        // The layout must contain every listed id. A missing one makes findViewById return null,
        // and setOnClickListener then throws.
        mHeaderMenuIds.forEach {
            if (it == textHeaderMenuId) {
                findViewById<TextView>(it).setOnClickListener(mHeaderMenuListener)
            } else {
                findViewById<ImageView>(it).setOnClickListener(mHeaderMenuListener)
            }
        }
    }

    private inner class HeaderMenuListener(private val activity: FragmentActivity?) :
        View.OnClickListener {
        override fun onClick(v: View) {
            val activity = activity ?: return
            when {
                // A null button gives a null id, which never equals v.id, so that branch is
                // skipped.
                v.id == mSettingBackButton?.id -> {
                    // 戻るボタン
                    // 特に Activity ごとに処理が変わるなら、（こっちで後進処理作らずに）まずは引数で渡された処理を優先して実行すべき
                    onBackButtonClicked?.invoke() ?: run {
                        // Runs only when no back callback was given. invoke() returns Unit and
                        // never null, so the elvis falls through only on a null callback.
                        activity.supportFragmentManager.popBackStack()
                    }
                }
                v.id == mSettingEditButton?.id -> {
                    // 編集ボタン
                    // 編集ボタンの処理は各Fragmentによって異なるので、クラス呼び出しはFragment側で要実装
                    onEditButtonClicked?.invoke(v)
                }
            }
        }
    }
}
