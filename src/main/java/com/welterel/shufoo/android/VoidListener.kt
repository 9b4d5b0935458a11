/*
 * Callback with one parameterless method, on, for signals carrying no data.
 */
package com.welterel.shufoo.android

interface VoidListener {
    fun on()
}
