/*
 * Asks for the camera permission on behalf of an Activity and calls onPermissionOk straight away
 * when the permission is already held. Otherwise the host must pass the system result to
 * permissionResult. That method checks only the first grant entry, because only CAMERA is
 * requested.
 */
package com.welterel.shufoo.android.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.welterel.shufoo.android.R

class CameraPermissionHandler(
    override var controller: Activity?,
    onPermissionOk: (()->Unit)?
) : RuntimePermissionHandler<Activity> {

    override var requestCode: Int = 1

    override var onPermissionOk: (()->Unit)? = onPermissionOk

    override var onPermissionNg: ((String) -> Unit)? = null

    override var rationaleMessageResId: Int = R.string.camera_perm_rationale

    /**
     * Replaces any callback given to the constructor, so the most recent caller's callback is the
     * one invoked.
     */
    fun requestPermission(onPermissionOk: () -> Unit) {
        this.onPermissionOk = onPermissionOk
        requestPermission()
    }

    fun isNotGranted() = !isGranted()

    /**
     * With a null controller this reports false, so isNotGranted reports true.
     */
    fun isGranted() = controller?.let {
        ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }?: false

    override fun requestPermission() {
        // android version依存のコード　6.0未満は何もしないでOKを返す
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onPermissionOk?.invoke()
            return
        }
        // A null controller means no request and no callback.
        controller?.also {
            // permission権限が許可されていたら何もしないでOKを返す
            if (isGranted()) {
                onPermissionOk?.invoke()
                return
            }
            ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.CAMERA), requestCode)
        }
    }

    override fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionOk?.invoke()
            } else {
                // 権限が許可されなかった場合はエラーハンドラを起動する
                controller?.also {
                    onPermissionNg?.invoke(it.getString(rationaleMessageResId))
                }
            }
        }
    }
}
