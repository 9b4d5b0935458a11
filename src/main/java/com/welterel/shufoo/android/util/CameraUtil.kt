/*
 * Picks camera settings from the lists a device reports through the old android.hardware.Camera
 * API. Two helpers check package features for flash and autofocus. A preview size is chosen so its
 * area is closest to the chosen picture size, which means getBestReceiptPictureSize is normally
 * called first. The picture size aims at about 1.5 million pixels and no side above 4800. The
 * checkAndGet functions return the requested mode only if the device lists it, and null otherwise.
 */
package com.welterel.shufoo.android.util

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera

class CameraUtil {

    companion object {
        private const val MINIMUM_RECEIPT_PICTURE_SIZE = 1500000 // 1.5M
        private const val MAX_RECEIPT_PICTURE_PIXEL = 4800

        fun hasFlash(context: Context): Boolean {
            return context.packageManager
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        }

        fun hasAutoFocus(context: Context): Boolean {
            return context.packageManager
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)
        }

        fun getBestReceiptPreviewSize(
            previewSizes: List<Camera.Size>,
            pictureSize: Camera.Size
        ): Camera.Size {
            val area = pictureSize.width * pictureSize.height
            // The list must not be empty, since index 0 throws otherwise; on a tie the earlier
            // size wins because the comparison is strict.
            var best = previewSizes[0]
            var diff = Math.abs(previewSizes[0].width * previewSizes[0].height - area)
            for (ps in previewSizes) {
                val compDiff = Math.abs(ps.width * ps.height - area)
                if (compDiff < diff) {
                    diff = compDiff
                    best = ps
                }
            }
            Logger.debug("preview size width: " + best.width + " height: " + best.height)
            return best
        }

        fun getBestReceiptPictureSize(pictureSizes: List<Camera.Size>): Camera.Size {
            // The starting size at index 0 is not checked against the 4800 limit; only later
            // candidates are skipped for it.
            var best = pictureSizes[0]
            for (ps in pictureSizes) {
                if (ps.height > MAX_RECEIPT_PICTURE_PIXEL || ps.width > MAX_RECEIPT_PICTURE_PIXEL) {
                    continue
                }
                val bestDiff = best.height * best.width - MINIMUM_RECEIPT_PICTURE_SIZE
                val compDiff = ps.height * ps.width - MINIMUM_RECEIPT_PICTURE_SIZE
                // Once best has at least 1.5M pixels, smaller candidates are skipped: with best
                // 1600x1200 (diff 420000), 1280x960 (diff -271200) is rejected here.
                if (compDiff < 0 && bestDiff > -1) {
                    continue
                }
                var useSafeBest = true
                // With best 1280x960 (-271200) and candidate 1600x1200 (420000), 271200 < 420000
                // keeps best; ties go to the later candidate.
                if (Math.abs(bestDiff) >= Math.abs(compDiff)) {
                    useSafeBest = false
                }
                if (!useSafeBest) {
                    best = ps
                }
            }
            Logger.debug("picture size width: " + best.width + " height: " + best.height)
            return best
        }

        fun checkAndGetFocusMode(focusModes: List<String>?, focusMode: String): String? {
            if (focusModes == null) {
                return null
            }

            return modeCheck(focusModes, focusMode)
        }

        fun checkAndGetFlashMode(flashModes: List<String>?, flashMode: String): String? {
            if (flashModes == null) {
                return null
            }

            return modeCheck(flashModes, flashMode)
        }

        fun checkAndGetWhiteBalance(whiteBalances: List<String>?, whiteBarance: String): String? {
            if (whiteBalances == null) {
                return null
            }

            return modeCheck(whiteBalances, whiteBarance)
        }

        fun checkAndGetSceneMode(scenes: List<String>?, scene: String): String? {
            if (scenes == null) {
                return null
            }

            return modeCheck(scenes, scene)
        }

        /**
         * Returns the listed element equal to mode, or null when none matches.
         */
        private fun <T> modeCheck(modes: List<T>, mode: T): T? {
            for (m in modes) {
                if (m == mode) {
                    return m
                }
            }

            return null
        }

    }

}
