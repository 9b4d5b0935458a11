/*
 * Wraps platform calls that need API level 36 for accessibility node state, back event timing,
 * activity options and the notification builder. Every method forwards to the platform unchanged,
 * and callers must confirm the device runs API 36 or higher first.
 */
package app.compat

import android.app.ActivityOptions
import android.app.Notification
import android.os.Build
import android.view.accessibility.AccessibilityNodeInfo
import android.window.BackEvent
import androidx.annotation.RequiresApi

/** Direct calls to platform APIs added in API level 36. */
object PlatformCompat {

    /**
     * Returns the node's checked state as the Int from getChecked rather than a Boolean, so
     * callers compare it against the state constants.
     */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.BAKLAVA)
    fun isChecked(nodeInfo: AccessibilityNodeInfo): Int {
        return nodeInfo.getChecked()
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.BAKLAVA)
    fun getFrameTimeMillis(backEvent: BackEvent): Long {
        return backEvent.frameTimeMillis
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.BAKLAVA)
    fun getExpandedState(nodeInfo: AccessibilityNodeInfo): Int {
        return nodeInfo.expandedState
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.BAKLAVA)
    fun getSupplementalDescription(nodeInfo: AccessibilityNodeInfo): CharSequence? {
        return nodeInfo.supplementalDescription
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.BAKLAVA)
    fun isFieldRequired(nodeInfo: AccessibilityNodeInfo): Boolean {
        return nodeInfo.isFieldRequired
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.BAKLAVA)
    fun setAllowPassThroughOnTouchOutside(options: ActivityOptions, allowed: Boolean) {
        options.setAllowPassThroughOnTouchOutside(allowed)
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.BAKLAVA)
    fun clearShortCriticalText(builder: Notification.Builder) {
        // Passing null clears short critical text set earlier on the builder.
        builder.setShortCriticalText(null)
    }
}
