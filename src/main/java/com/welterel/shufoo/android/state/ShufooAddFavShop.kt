/*
 * Opens the favorite-shop registration fragment with a value taken from path, after setting the
 * fragment's channel to a settings-change label.
 */
package com.welterel.shufoo.android.state

import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment
import com.welterel.shufoo.android.helper.TransitionHelper

/**
 * お気に入り店舗登録画面を開く
 */
class ShufooAddFavShop(val fragment: ShufooBaseWebFragment?, val path: String) : SchemeRunner {

    override fun run() {
        fragment?.let {
            it.mChannel = "設定変更"
            val activity = (it.getActivity()) as BaseFragmentActivity
            // Takes the text between the first and second '=': "shop=123" gives "123", "a=b=c"
            // gives "b", and a path without '=' throws.
            TransitionHelper.addFavoriteRegisterFragment(it.parentFragmentManager, path.split("=")[1])
        }
    }

    override fun isEnd(): Boolean {
        return true
    }
}
