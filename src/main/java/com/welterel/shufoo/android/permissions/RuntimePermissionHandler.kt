/*
 * Defines the contract for permission helpers tied to a controller of type T. Each helper holds a
 * request code, success and failure callbacks and a rationale string resource. It offers a request
 * step and a result step that is called afterwards.
 */
package com.welterel.shufoo.android.permissions

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment

interface RuntimePermissionHandler<T> {

    /**
     * These distinct codes let a result be matched to the request that produced it.
     */
    companion object {
        const val REQUEST_CAMERA = 1
        const val REQUEST_STORAGE = 2
        const val REQUEST_LOCATION = 3
        const val REQUEST_BLUETOOTH = 4
        const val REQUEST_NOTIFICATION = 5
    }

    var controller: T?

    var requestCode: Int

    var onPermissionOk: (() -> Unit)?

    var onPermissionNg: ((String) -> Unit)?

    var rationaleMessageResId: Int

    /**
     * ActivityやFragmentに権限ダイアログを表示させる
     */
    fun requestPermission()

    /**
     * 権限ダイアログの結果を受け取る
     */
    fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)

    /**
     * A Fragment yields its context, which is null while detached.
     */
    fun getContext(controller: T): Context? = when (controller) {
        is Activity -> controller
        is Fragment -> controller.context
        else -> null
    }
}
