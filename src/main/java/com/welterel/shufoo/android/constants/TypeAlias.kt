/*
 * Names the type of a callback that takes no arguments and returns nothing.
 */
package com.welterel.shufoo.android.constants

typealias VoidListener = () -> Unit
