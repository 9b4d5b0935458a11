/*
 * Runs a back-camera preview on a SurfaceView through the legacy Camera API and takes still
 * pictures. start registers this object as the surface holder callback. surfaceCreated then opens
 * the camera and sets display orientation and the focus, flash, white balance and scene defaults.
 * surfaceChanged applies the preview and picture sizes picked by the choose function, and
 * surfaceDestroyed or release frees the camera. mCamera is the shared state: while it is null,
 * takePicture and the flash methods report failure without touching hardware, and mTaking keeps
 * captures from overlapping.
 */
package com.welterel.shufoo.android.viewparts

import android.content.Context
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import com.welterel.shufoo.android.helper.CameraControl
import com.welterel.shufoo.android.util.CameraUtil
import com.welterel.shufoo.android.util.Logger

class CameraView(
    private val cameraSurfaceView: SurfaceView,
    private val choose: (previews: List<Camera.Size>, pictures: List<Camera.Size>) -> Pair<Camera.Size, Camera.Size>
) :
    SurfaceHolder.Callback {
    /**
     * Adapts a Kotlin lambda to Camera.PictureCallback so takePicture can pass a closure as the
     * JPEG callback.
     */
    class PictureCallback(private val callback: (data: ByteArray?, camera: Camera?) -> Unit) :
        Camera.PictureCallback {
        @Deprecated("Deprecated in Java")
        override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
            callback(data, camera)
        }
    }

    /**
     * Chained autofocus step: once focusing finishes, it takes the picture with the wrapped
     * callback whether or not focus succeeded.
     */
    class AutoFocusCallback(
        private val callback: PictureCallback
    ) : Camera.AutoFocusCallback {
        @Deprecated("Deprecated in Java")
        override fun onAutoFocus(success: Boolean, camera: Camera?) {
            camera?.autoFocus(null)
            camera?.takePicture(null, null, callback)
        }
    }

    private var mCamera: Camera? = null
    private var mFocusMode: String? = null
    /**
     * Set when Camera.open throws and cleared on a successful open; passed to every takePicture
     * callback so callers can tell an open failure from a capture that simply returned no data.
     */
    internal var mErrorOccurred: Boolean = false
    var onOpenSuccess: (() -> Unit)? = null
    var onOpenError: ((e: RuntimeException) -> Unit)? = null

    private var mDegree: Int = 0
    /**
     * Rotation last applied to the preview, from 0 to 359 degrees, computed in
     * setCameraDisplayOrientation; it stays 0 until a surface has been created.
     */
    val degree: Int
        get() = mDegree

    /**
     * True from the start of a capture until its picture callback runs.
     */
    internal var mTaking: Boolean = false

    /**
     * Every call is null-safe, so repeated calls or calls before start leave the camera untouched
     * and only hide the surface.
     */
    fun release() {
        mCamera?.stopPreview()
        mCamera?.setPreviewCallback(null)
        mCamera?.lock()
        mCamera?.release()
        mCamera = null
        cameraSurfaceView.visibility = View.GONE
    }

    fun start() {
        // Any camera already open is freed first so that surfaceCreated can open it again.
        release()
        // Showing the surface lets it be created, which is what triggers surfaceCreated and opens
        // the camera.
        cameraSurfaceView.visibility = View.VISIBLE
        // Removing before adding keeps the holder from calling this object twice when start runs
        // repeatedly.
        cameraSurfaceView.holder.removeCallback(this)
        cameraSurfaceView.holder.addCallback(this)
    }

    fun flashOn(): CameraControl.Result {
        return changeFlash(true)
    }

    fun flashOff(): CameraControl.Result {
        return changeFlash(false)
    }

    fun takePicture(callback: (data: ByteArray?, errorOccurred: Boolean) -> Unit) {
        // Copied into a local so the checks and calls below work on one value even if the field is
        // cleared meanwhile.
        val mCamera = mCamera
        if (mCamera == null) {
            // cameraオブジェクトがnullの場合は撮影せずにコールバックする
            callback(null, mErrorOccurred)
            return
        }
        if (!mTaking && mCamera != null) {
            // Set before the capture starts, so a second call arriving before the picture callback
            // falls into the else branch and gets null data.
            mTaking = true
            val pictureCallback = PictureCallback { data, camera ->
                callback(data, mErrorOccurred)
                mTaking = false
                // The camera stops its preview after a capture, so it is restarted here; mTaking
                // is cleared only after the caller's callback has run.
                camera?.startPreview()
            }
            when {
                // 既に連続フォーカスが設定されている場合、再度フォーカスを設定しない
                mFocusMode != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE &&
                    CameraUtil.hasAutoFocus(cameraSurfaceView.context) ->
                    mCamera.autoFocus(AutoFocusCallback(pictureCallback))
                else ->
                    mCamera.takePicture(null, null, pictureCallback)
            }
        } else {
            // Reached while a capture is still running; the caller gets no data and no second
            // capture starts.
            callback(null, mErrorOccurred)
        }
    }

    /**
     * Preview is stopped before the sizes change. The first element of choose's pair becomes the
     * preview size and the second the picture size.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        mCamera?.let {
            it.stopPreview()
            val p = it.parameters
            val previews = p.supportedPreviewSizes
            val pictures = p.supportedPictureSizes
            val (preview, picture) = choose(previews, pictures)
            p.setPreviewSize(preview.width, preview.height)
            p.setPictureSize(picture.width, picture.height)
            // The edited parameters take effect only once assigned back to the camera, before the
            // preview restarts.
            it.parameters = p
            it.startPreview()
        }
    }

    /**
     * Unlike release, this leaves the surface visible and the holder callback registered, so a
     * recreated surface opens the camera again.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mCamera?.stopPreview()
        mCamera?.release()
        mCamera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // Camera.open with no argument opens the first back-facing camera and throws
            // RuntimeException when it is busy or unavailable.
            mCamera = Camera.open()
        } catch (e: RuntimeException) {
            // onOpenError runs before mErrorOccurred is set, so code it calls still sees the
            // previous flag value.
            onOpenError?.invoke(e)
            mErrorOccurred = true
            Logger.debug("camera open error")
            return
        }
        mErrorOccurred = false
        onOpenSuccess?.invoke()

        mCamera?.let {
            // 端末回転時に自動的にカメラ回転方向を変更する
            setCameraDisplayOrientation(it, Camera.CameraInfo.CAMERA_FACING_BACK)
            it.setPreviewDisplay(holder)
            // The same Parameters object is reused for every setting below and written back after
            // each one, so each write carries the settings applied before it. Any default the
            // device lacks is skipped when the CameraUtil check returns null.
            val p = it.parameters
            val modes = p.supportedFocusModes
            val flashModes = p.supportedFlashModes
            val whiteBalances = p.supportedWhiteBalance
            val sceneModes = p.supportedSceneModes
            // 連続フォーカスがサポートされている場合、再フォーカスしない
            CameraUtil.checkAndGetFocusMode(
                modes,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            )?.let { mode ->
                mFocusMode = mode
                // mFocusMode is recorded so takePicture skips its extra autofocus pass when
                // continuous-picture focus is active.
                p.focusMode = mode
                it.parameters = p
            }
            // フラッシュ機能が搭載されている場合のみフラッシュモードを設定
            if (CameraUtil.hasFlash(cameraSurfaceView.context)) {
                CameraUtil.checkAndGetFlashMode(flashModes, Camera.Parameters.FLASH_MODE_OFF)
                    ?.let { flash ->
                        p.flashMode = flash
                        it.parameters = p
                    }
            }
            // ホワイトバランスを設定
            CameraUtil.checkAndGetWhiteBalance(
                whiteBalances,
                Camera.Parameters.WHITE_BALANCE_AUTO
            )?.let { whiteBalance ->
                p.whiteBalance = whiteBalance
                it.parameters = p
            }
            // シーンモードを設定
            CameraUtil.checkAndGetSceneMode(
                sceneModes,
                Camera.Parameters.SCENE_MODE_AUTO
            )?.let { sceneMode ->
                p.sceneMode = sceneMode
                it.parameters = p
            }
        }
    }

    @Suppress("SameParameterValue")
    private fun setCameraDisplayOrientation(camera: Camera?, cameraId: Int) {
        // カメラの向きと画面の向きの角度を取得します
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val wm = cameraSurfaceView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = wm.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        // カメラの向きと画面の向きの角度を算出します
        mDegree = when (info.facing) {
            // Front cameras mirror the preview, so the sum is negated; for example, orientation
            // 270 with the display at 0 gives (360 - 270) % 360 = 90. Back cameras subtract the
            // display rotation: orientation 90 with the display at 90 gives (90 - 90 + 360) % 360
            // = 0.
            Camera.CameraInfo.CAMERA_FACING_FRONT -> (360 - (info.orientation + degrees) % 360) % 360
            else -> (info.orientation - degrees + 360) % 360
        }
        camera?.setDisplayOrientation(mDegree)
    }

    private fun changeFlash(on: Boolean): CameraControl.Result {
        // フラッシュがサポートされていないのに「ON / OFF」は通常ありえない
        if (!CameraUtil.hasFlash(cameraSurfaceView.context)) {
            return CameraControl.Result.FLASH_NO_SUPPORT
        }
        // The failure result matches the requested direction, so callers can tell a failed turn-on
        // from a failed turn-off.
        val failResult: CameraControl.Result =
            if (on) CameraControl.Result.FLASH_ON_FAIL else CameraControl.Result.FLASH_OFF_FAIL
        val camera = mCamera
        // カメラの取得に失敗した場合
        if (camera != null) {
            val p = camera.parameters
            val supportedModes = p.supportedFlashModes
            val expectedMode: String = if (on) {
                // Turning on uses torch mode, which keeps the light lit continuously rather than
                // firing only during a capture.
                Camera.Parameters.FLASH_MODE_TORCH
            } else {
                Camera.Parameters.FLASH_MODE_OFF
            }
            // If the device does not list the wanted mode, the camera is left unchanged and the
            // failure result is returned.
            val mode = supportedModes.find { it == expectedMode } ?: return failResult
            p.flashMode = mode
            camera.parameters = p
        } else {
            return failResult
        }
        // Reached only after the requested mode has been written to the camera.
        return CameraControl.Result.SUCCESS
    }
}
