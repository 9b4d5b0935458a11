/*
 * Backs a Kotlin delegated String property with one SharedPreferences entry: reads fall back to
 * defaultValue, and writes go through an editor.
 */
package jp.valnerio.logic.preference

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * SharedPreferences の文字列値を委譲プロパティとして読み書きする
 */
class StringPreference(
    private val preferences: SharedPreferences,
    private val name: String,
    private val defaultValue: String = ""
) : ReadWriteProperty<Any?, String> {
    /**
     * A stored null is also replaced by defaultValue, so the property stays non-null.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): String =
        preferences.getString(name, defaultValue) ?: defaultValue

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        preferences.edit().putString(name, value).apply()
    }
}
