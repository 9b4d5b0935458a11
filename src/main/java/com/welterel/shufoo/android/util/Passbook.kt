/*
 * Enumerates passbook kinds with fixed integer indexes, NONE being -1.
 */
package com.welterel.shufoo.android.util

enum class Passbook(val index: Int) { // index数値指定
    NONE(-1),
    T_SITE(0)
}
