/*
 * Delivers one value of type T to an implementer through onChanged.
 */
package com.welterel.shufoo.android

interface ValueChanged<T> {
    fun onChanged(value: T)
}
