/*
 * Hosts the receipt camera preview on a SurfaceView and exposes it through the CameraControl
 * interface. onCreateView finds the surface, and onActivityCreated wraps it in a CameraView. That
 * call gives CameraView a size chooser and hooks for open failure and open success. onResume
 * starts the camera and onPause releases it, so the camera is held only while the fragment is
 * resumed. Every CameraControl call forwards to mCamera and falls back to a fail result, 0, or no
 * action while mCamera is null.
 */
package com.welterel.shufoo.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.helper.CameraControl
import com.welterel.shufoo.android.util.CameraUtil
import com.welterel.shufoo.android.viewparts.CameraView

/**
 * レシート撮影用のカメラフラグメント
 */
class ReceiptCameraFragment : Fragment(), CameraControl {
    /**
     * 撮影用のカメラ
     */
    private var mCamera: CameraView? = null

    /**
     * カメラを設定するサーフェスビュー
     */
    private lateinit var mCameraSurfaceView: SurfaceView

    /**
     * Reads the current rotation from the camera and returns 0 until the camera exists; the
     * backing field is never read.
     */
    override var degree: Int = 0
        get() = mCamera?.degree ?: 0

    /**
     * Set by the open-error hook, cleared by the open-success hook, and reset on every onResume.
     * It reflects only the most recent attempt to open the camera.
     */
    override var isCameraOpenError: Boolean = false
        private set

    override var onError: ((Exception, CameraControl.ErrorReason) -> Unit)? = null

    override fun release() {
        mCamera?.release()
    }

    override fun flashOn(): CameraControl.Result {
        return mCamera?.flashOn() ?: CameraControl.Result.FLASH_ON_FAIL
    }

    override fun flashOff(): CameraControl.Result {
        return mCamera?.flashOff() ?: CameraControl.Result.FLASH_OFF_FAIL
    }

    override fun takePicture(callback: (ByteArray?, Boolean) -> Unit) {
        // If mCamera is null, callback is never called, so callers must not wait on it.
        mCamera?.takePicture { data, isSuccess -> callback(data, isSuccess) }
    }

    override fun onResume() {
        super.onResume()
        // エラー状態を初期化して復帰
        isCameraOpenError = false
        mCamera?.start()
    }

    override fun onPause() {
        super.onPause()
        // The camera is released on every pause, and onResume starts it again.
        mCamera?.release()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = inflater.inflate(R.layout.fragment_receipt_camera, container, false)

        // This must run before onActivityCreated, which builds CameraView from this lateinit
        // surface.
        mCameraSurfaceView = contentView?.findViewById<View>(R.id.camera_base) as SurfaceView

        return contentView
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The picture size is chosen first, and the preview size is chosen to fit it. The returned
        // pair is (preview, picture).
        mCamera = CameraView(mCameraSurfaceView) { previewSizes, pictureSizes ->
            //　撮影する写真のサイズを決定
            val pictureSize = CameraUtil.getBestReceiptPictureSize(pictureSizes)

            //　画角に応じたプレビューのサイズを取得
            val previewSize = CameraUtil.getBestReceiptPreviewSize(previewSizes, pictureSize)
            Pair(previewSize, pictureSize)
        }

        // The error is recorded before onError is called, so the listener already sees
        // isCameraOpenError as true.
        mCamera?.onOpenError = {
            // カメラのオープンに失敗した場合は保持する
            isCameraOpenError = true
            onError?.invoke(it, CameraControl.ErrorReason.OPEN_FAIL)
        }

        mCamera?.onOpenSuccess = {
            // カメラのオープンに成功した場合はエラーを回復したと看做す
            isCameraOpenError = false
        }
    }

    companion object {
        /**
         * インスタンスを生成する
         *
         * @return インスタンス
         */
        fun newInstance() = ReceiptCameraFragment()
    }
}
