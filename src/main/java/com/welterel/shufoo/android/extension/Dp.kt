package com.welterel.shufoo.android.extension

import android.content.res.Resources

/**
 * dp to px with the screen density, rounded to the nearest pixel.
 */
fun Int.getDp(): Int = Math.round(this * Resources.getSystem().displayMetrics.density)

val Int.dp: Int
    @JvmName("dpValue") get() = getDp()

/** The same conversion called as a plain function, getDp(5), by the view code. */
@JvmName("getDpOf")
fun getDp(value: Int): Int = value.getDp()

/** dp to px for float values such as translations. */
fun getDp(value: Float): Float = value * Resources.getSystem().displayMetrics.density
