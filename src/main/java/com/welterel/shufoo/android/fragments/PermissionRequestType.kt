/*
 * Defines the two permission request screens, each holding the page URL that
 * PermissionRequestFragment shows. The when blocks map each constant to its permission handler and
 * its analytics screen log. These when blocks cover every constant, so a new constant needs a
 * branch in both before the code compiles.
 */
package com.welterel.shufoo.android.fragments

import android.content.Context
import com.welterel.shufoo.android.permissions.BluetoothPermissionHandler
import com.welterel.shufoo.android.permissions.NotificationPermissionHandler
import com.welterel.shufoo.android.permissions.RuntimePermissionHandler
import com.welterel.shufoo.android.util.AnalyticsLogger

enum class PermissionRequestType(val url: String) {

    Notification("https://www.service.example/contents/appli/v10/notification/index.html"),
    BT("https://www.service.example/contents/appli/v10/bluetooth/index.html");

    fun createPermission(f: PermissionRequestFragment): RuntimePermissionHandler<PermissionRequestFragment> = when (this) {
        Notification -> NotificationPermissionHandler(f)
        BT -> BluetoothPermissionHandler(f)
    }

    fun sendAnalytics(context: Context) {
        when (this) {
            Notification -> AnalyticsLogger.sendNotificationPermissionRequestScreenLog(context)
            BT -> AnalyticsLogger.sendBtPermissionRequestScreenLog(context)
        }
    }
}
