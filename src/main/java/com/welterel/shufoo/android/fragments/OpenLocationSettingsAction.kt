/*
 * Callable action that opens the system location source settings screen by starting an intent
 * whose action is ACTION_LOCATION_SOURCE_SETTINGS.
 */
package com.welterel.shufoo.android.fragments

import android.content.Intent
import android.provider.Settings

/**
 * 位置情報設定画面起動アクション。
 */
internal class OpenLocationSettingsAction(private val fragment: ShopSearchFragment) : () -> Unit {
    override fun invoke() {
        val locationSettingsIntent = Intent().apply {
            action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        }
        // The fragment must be attached to an activity here, since Fragment.startActivity throws
        // otherwise.
        fragment.startActivity(locationSettingsIntent)
    }
}
