/*
 * Abstracts a camera: takePicture delivers nullable image bytes plus the flash state, flash
 * toggles return a Result, and failures reach onError with an ErrorReason.
 */
package com.welterel.shufoo.android.helper

interface CameraControl {
    enum class Result {
        SUCCESS,
        FLASH_ON_FAIL,
        FLASH_OFF_FAIL,
        FLASH_NO_SUPPORT,
    }
    enum class ErrorReason {
        OPEN_FAIL,
        NO_SIZE,
    }
    fun takePicture(callback: (data: ByteArray?, isFlashOn: Boolean) -> Unit)
    fun flashOn(): Result
    fun flashOff(): Result
    var degree: Int
    val isCameraOpenError: Boolean
    fun release()
    var onError: ((Exception, ErrorReason) -> Unit)?
}
