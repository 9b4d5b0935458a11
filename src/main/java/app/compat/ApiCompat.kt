/*
 * Gathers thin wrappers around platform calls that need API level 26. They cover file moves,
 * location accuracy values, notification channels and builders, remote input, adaptive icons, menu
 * item attributes and scroll factors. Each wrapper is a static companion method that forwards its
 * arguments unchanged, except a few that fix one argument. Callers must check that the device runs
 * API 26 or higher before calling any of them, since the class performs no version check itself.
 */
package app.compat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Icon
import android.location.Location
import android.os.Build
import android.view.MenuItem
import android.view.ViewConfiguration
import androidx.annotation.RequiresApi
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Direct calls to platform APIs added in API level 26. */
class ApiCompat private constructor() {

    companion object {

        // region FileUtils系
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun moveFile(srcFile: File, dstFile: File): Boolean {
            // Returns false on an IOException, such as a missing source or an unwritable
            // destination; unchecked exceptions such as SecurityException are not caught and reach
            // the caller.
            return try {
                // REPLACE_EXISTING overwrites an existing destination file instead of failing,
                // though the move still fails if the destination is a non-empty directory.
                Files.move(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                true
            } catch (e: IOException) {
                false
            }
        }
        // endregion

        // region Location系
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun hasVerticalAccuracy(location: Location): Boolean {
            // Check this before calling getVerticalAccuracy, whose value is meaningful only when
            // this returns true.
            return location.hasVerticalAccuracy()
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun getVerticalAccuracy(location: Location): Float {
            return location.verticalAccuracyMeters
        }
        // endregion

        // region Location系(速度・方位の精度)
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun hasSpeedAccuracy(location: Location): Boolean {
            // The speed and bearing accuracy pairs below follow the same rule: check the has
            // method before reading the matching getter.
            return location.hasSpeedAccuracy()
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun getSpeedAccuracy(location: Location): Float {
            return location.speedAccuracyMetersPerSecond
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun hasBearingAccuracy(location: Location): Boolean {
            return location.hasBearingAccuracy()
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun getBearingAccuracy(location: Location): Float {
            return location.bearingAccuracyDegrees
        }
        // endregion

        // NotificationChannel系
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun createChannel(notificationManager: NotificationManager, channel: NotificationChannel) {
            // Creating a channel whose id already exists does not add a second channel with that
            // id.
            notificationManager.createNotificationChannel(channel)
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun getChannels(notificationManager: NotificationManager): MutableList<NotificationChannel> {
            // Returns the channels this app has created through the manager.
            return notificationManager.notificationChannels
        }

        // Notification.Builder・RemoteInput.Builder系
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setAllowDataType(builder: RemoteInput.Builder, mimeType: String) {
            // Always passes true, so this can only allow the MIME type and never remove a type
            // allowed earlier.
            builder.setAllowDataType(mimeType, true)
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun newBuilder(context: Context, channelId: String): Notification.Builder {
            // Notifications from this builder go to channelId, which must already exist, for
            // example through createChannel, or API 26 and later will not show them.
            return Notification.Builder(context, channelId)
        }

        // region Notification系(NotificationBuilder)API26以降
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setGroupAlertBehavior(builder: Notification.Builder, behavior: Int) {
            // behavior should be one of the GROUP_ALERT constants of Notification and is passed
            // through without checking.
            builder.setGroupAlertBehavior(behavior)
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setColorized(builder: Notification.Builder, colorize: Boolean) {
            builder.setColorized(colorize)
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun clearSettingsText(builder: Notification.Builder) {
            // Passing null clears any settings text set earlier on the builder.
            builder.setSettingsText(null)
        }
        // endregion

        // region Notification系(NotificationBuilder)API26以降
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setBadgeIconNone(builder: Notification.Builder) {
            // Always sets BADGE_ICON_NONE; no other badge type can be chosen through this method.
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setShortcutId(builder: Notification.Builder, shortcutId: String?) {
            builder.setShortcutId(shortcutId)
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setTimeoutAfter(builder: Notification.Builder, durationMs: Long) {
            // durationMs is in milliseconds, after which the platform cancels the notification if
            // it is still shown.
            builder.setTimeoutAfter(durationMs)
        }
        // endregion

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun createAdaptiveIcon(bitmap: Bitmap): Icon {
            // The platform masks an adaptive bitmap to the launcher's icon shape, so content near
            // the edges can be cropped.
            return Icon.createWithAdaptiveBitmap(bitmap)
        }

        /**
         * Sets the tooltip text of [menuItem].
         */
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setTooltipText(menuItem: MenuItem, tooltipText: CharSequence) {
            menuItem.setTooltipText(tooltipText)
        }

        /**
         * Sets the numeric shortcut of [menuItem].
         *
         * @param numericChar the numeric character for the shortcut
         * @param mode the meta key flags for the shortcut
         */
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setNumericShortcut(menuItem: MenuItem, numericChar: Char, mode: Int) {
            menuItem.setNumericShortcut(numericChar, mode)
        }

        /**
         * Sets the alphabetic shortcut of [menuItem].
         *
         * @param alphaChar the alphabetic character for the shortcut
         * @param mode the meta key flags for the shortcut
         */
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setAlphabeticShortcut(menuItem: MenuItem, alphaChar: Char, mode: Int) {
            menuItem.setAlphabeticShortcut(alphaChar, mode)
        }

        /**
         * Sets the content description of [menuItem].
         */
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setContentDescription(menuItem: MenuItem, contentDescription: CharSequence) {
            menuItem.setContentDescription(contentDescription)
        }

        /**
         * Sets the icon tint list of [menuItem].
         */
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setIconTintList(menuItem: MenuItem, tint: ColorStateList?) {
            menuItem.setIconTintList(tint)
        }

        /**
         * Sets the icon tint mode of [menuItem].
         */
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun setIconTintMode(menuItem: MenuItem, tintMode: PorterDuff.Mode?) {
            menuItem.setIconTintMode(tintMode)
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun getHorizontalScrollFactor(viewConfig: ViewConfiguration): Float {
            // Returns the scaled number of pixels per unit of horizontal scroll; the vertical
            // method below works the same way.
            return viewConfig.scaledHorizontalScrollFactor
        }

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.O)
        fun getVerticalScrollFactor(viewConfig: ViewConfiguration): Float {
            return viewConfig.scaledVerticalScrollFactor
        }
    }
}
