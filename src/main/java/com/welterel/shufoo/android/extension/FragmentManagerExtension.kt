/*
 * Returns the last fragment in this manager's fragments list, or null when the list is empty.
 */
package com.welterel.shufoo.android.extension

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * トップ画面にあるフラグメントを取得可能にする
 */
fun FragmentManager.getCurrentTopFragment(): Fragment? {
    // 現在のフラグメントが格納されているリストを取得します
    val tag = fragments.lastOrNull()
    return tag
}
