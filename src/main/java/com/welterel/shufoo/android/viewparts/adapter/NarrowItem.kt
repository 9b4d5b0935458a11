/*
 * Serializable list entry: optional icon resource id, title, mutable checked flag.
 */
package com.welterel.shufoo.android.viewparts.adapter

import java.io.Serializable

open class NarrowItem(val iconResId: Int?, val title: String, var isChecked: Boolean = false): Serializable
