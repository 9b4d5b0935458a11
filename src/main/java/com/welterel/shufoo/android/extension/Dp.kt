package com.welterel.shufoo.android.extension

import android.content.res.Resources

/**
 * dp to px with the screen density, rounded to the nearest pixel.
 */
fun Int.getDp(): Int = Math.round(this * Resources.getSystem().displayMetrics.density)

val Int.dp: Int
    @JvmName("dpValue") get() = getDp()
