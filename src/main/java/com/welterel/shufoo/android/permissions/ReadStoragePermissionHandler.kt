/*
 * Asks for read access to external storage on behalf of an Activity and reports the outcome
 * through callbacks. requestPermission runs onPermissionOk at once when the permission is already
 * held; otherwise it starts a system request tagged with requestCode. The Activity must then
 * forward its result to permissionResult, which runs onPermissionOk on grant or passes the
 * rationale string to onPermissionNg on denial.
 */
package com.welterel.shufoo.android.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.welterel.shufoo.android.R

class ReadStoragePermissionHandler(
    override var controller: Activity?,
    override var onPermissionOk: (() -> Unit)?) : RuntimePermissionHandler<Activity> {

    override var onPermissionNg: ((String) -> Unit)? = null

    override var rationaleMessageResId: Int = R.string.storage_perm_rationale

    override var requestCode: Int = RuntimePermissionHandler.REQUEST_STORAGE

    override fun requestPermission() {
        // Below Android 6.0 the permission is granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onPermissionOk?.invoke()
        } else {
            // With a null controller neither the request nor any callback happens.
            controller?.let {
                if (ContextCompat.checkSelfPermission(it, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // 権限許可済みの場合はそのまま許可時の処理を行う
                    onPermissionOk?.invoke()
                } else {
                    // 権限許可されていない場合は権限許可依頼
                    ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
                }
            }
        }
    }

    override fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            // An empty grantResults, as when the request is interrupted, triggers neither
            // callback.
            if (grantResults.isNotEmpty()) {
                // Only the first entry is checked because exactly one permission is requested.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionOk?.invoke()
                } else {
                    // Resolving the message needs the Activity, so a denial with a null controller
                    // is reported to no one.
                    controller?.let {
                        onPermissionNg?.invoke(it.getString(rationaleMessageResId))
                    }
                }
            }
        }
    }
}
