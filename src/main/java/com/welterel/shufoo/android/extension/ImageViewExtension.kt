/*
 * Scales the image to cover the whole view while keeping its aspect ratio, anchored at the
 * top-left so any overflow is cropped on the right and bottom. If any size is null, the view is
 * left unchanged.
 */
package com.welterel.shufoo.android.extension

import android.graphics.Matrix
import android.widget.ImageView

/**
 *    ScaleType.FIT_END との違い
 *    ----------------
 *    |             ||
 *    |             ||
 *    |    Logo     ||
 *    |             ||
 *    ----------------
 *    ----------------
 *    |    Banner   ||
 *    ----------------
 *
 *    ----------------
 *    | Logo        ||
 *    |             ||
 *    ----------------
 *    ----------------
 *    |    Banner   ||
 *    ----------------
 */
fun ImageView.topCrop(viewWidth: Int, imageWidth: Int?, viewHeight: Int?, imageHeight: Int?) {
    if (imageWidth != null && imageHeight != null && viewHeight != null) {
        // MATRIX モードを適用
        scaleType = ImageView.ScaleType.MATRIX

        val matrix = imageMatrix
        val scaleWidth = (viewWidth.toFloat() / imageWidth)
        val scaleHeight = (viewHeight.toFloat() / imageHeight)
        // The larger ratio makes the image cover both dimensions; for example, a 1080x300 view and
        // a 540x200 image give 2.0 and 1.5, so the scale is 2.0 and the 400-pixel-high result is
        // cropped to 300.
        val scale = scaleHeight.coerceAtLeast(scaleWidth)
        // A pivot of 0,0 keeps the top-left corner fixed, and no translation is added.
        matrix.setScale(scale, scale, 0f, 0f)
        imageMatrix = matrix
    }
}
