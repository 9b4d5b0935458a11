/*
 * Requests POST_NOTIFICATIONS from an Activity or Fragment on Android 13 and later. Below that
 * version, requestPermission calls onPermissionOk at once and the static isGranted returns true.
 * requestPermission does not check the current state first, so the system request is made even
 * when the permission is already held. The result must be passed to permissionResult.
 */
package com.welterel.shufoo.android.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * 通知権限リクエスト用クラス
 *
 * @property controller 権限をリクエストしたActivityもしくはFragment
 */
class NotificationPermissionHandler<T>(override var controller: T?) : RuntimePermissionHandler<T> {
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else arrayOf()

    override var requestCode: Int = 5
    override var onPermissionOk: (() -> Unit)? = null
    override var onPermissionNg: ((String) -> Unit)? = null
    /**
     * -1 means there is no rationale string, and onPermissionNg receives an empty message.
     */
    override var rationaleMessageResId: Int = -1

    companion object {
        @JvmStatic
        fun isGranted(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    override fun requestPermission() {
        // controller のnullチェック
        val context = controller ?: return

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onPermissionOk?.invoke()
            return
        }
        if (context is Activity) {
            ActivityCompat.requestPermissions(context, permissions, requestCode)
        } else if (context is Fragment) {
            context.requestPermissions(permissions, requestCode)
        }
    }

    override fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Success needs this handler's request code, a non-empty result and every entry granted.
        if (requestCode == this.requestCode && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onPermissionOk?.invoke()
            return
        }
        // Every other case, including a result for a different request code, reaches
        // onPermissionNg with an empty message.
        onPermissionNg?.invoke("")
    }
}
