/*
 * Exposes one SharedPreferences Long entry as a delegated property. The key comes from name rather
 * than from the property, and each read queries preferences, falling back to defaultValue.
 */
package jp.valnerio.logic.preference

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * SharedPreferences の Long 値を委譲プロパティとして読み書きする
 */
class LongPreference(
    private val preferences: SharedPreferences,
    private val name: String,
    private val defaultValue: Long = 0L
) : ReadWriteProperty<Any?, Long> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Long =
        preferences.getLong(name, defaultValue)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
        // apply updates memory at once and writes to disk asynchronously.
        preferences.edit().putLong(name, value).apply()
    }
}
