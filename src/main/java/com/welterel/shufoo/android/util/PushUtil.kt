/*
 * Builds and posts the app's notifications on one channel. setupChannel must create that channel
 * on Android 8.0 and later. Each push function starts from one shared builder that sets the title,
 * text, tap intent, icon, vibration, sound and brand colour. Some push functions then add images
 * downloaded from network URLs, and all of them post the result under the caller's id.
 * createKokochiraServiceNotification only builds a resident notification and leaves posting it to
 * the caller.
 */
package com.welterel.shufoo.android.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.webkit.URLUtil
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.Picasso
import com.welterel.shufoo.android.R

import java.io.IOException

import jp.valnerio.entities.coordination.ContentInfo

/**
 * Every builder here uses this id. On Android 8.0 and later, a notification posted to a channel
 * that setupChannel has not created is not shown.
 */
private const val CHANNEL_ID = "general"

fun setupChannel(context: Context?) {
    if (context == null) return
    // Channels exist only from API 26, so older versions need no setup. Re-creating an existing
    // channel id keeps any settings the user has changed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager?
        if (manager == null) return
        val channel = NotificationChannel(CHANNEL_ID, "共通", NotificationManager.IMPORTANCE_DEFAULT).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannel(channel)
    }
}

/**
 * コッチラモード用常駐Notification作成
 * ChannelIdを直接使う関数なので同じファイル内で作成
 */
fun createKokochiraServiceNotification(context: Context?): Notification? {
    if (context == null) return null
    val builder = NotificationCompat.Builder(context, CHANNEL_ID).apply {
        setContentTitle(context.getString(R.string.app_name))
        setContentText(context.getString(R.string.kokochira_service_notification_title))
        setSmallIcon(R.drawable.notify_icon)
        color = ContextCompat.getColor(context, R.color.shufooBrandColor)
    }
    val notification = builder.build()
    // The ongoing flag is added after build() so the user cannot swipe the resident notification
    // away.
    @Suppress("DEPRECATION")
    notification.flags = notification.flags.or(Notification.FLAG_ONGOING_EVENT)
    return notification
}

fun push(ctx: Context, pIntent: PendingIntent, message: String, notificationId: Int, title: String) {
    val notification = ctx.shufooCommonBuilder(pIntent, message, title).build()
    ctx.send(notificationId, notification)
}

fun pushWithImageForInfo(
    ctx: Context,
    pIntent: PendingIntent,
    message: String,
    title: String,
    notificationId: Int,
    imageUrl: String?,
    imageThumUrl: String?
) {
    val builder = ctx.shufooCommonBuilder(pIntent, message, title)
    // Both images are downloaded one after the other on the calling thread. Either one may come
    // back null, and it is then left out on its own.
    val image = ctx.loadNotificationImage(imageUrl)
    val imageThum = ctx.loadNotificationImage(imageThumUrl)

    if (image != null) {
        builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(image))
    }

    if (imageThum != null) {
        builder.setLargeIcon(imageThum)
    }
    ctx.send(notificationId, builder.build())
}

fun pushWithImageForAllNotify(
    ctx: Context,
    pIntent: PendingIntent,
    message: String,
    notificationId: Int,
    imageUrl: String,
    title: String
) {
    val builder = ctx.shufooCommonBuilder(pIntent, message, title)
    val image = ctx.loadNotificationImage(imageUrl)
    if (image != null) {
        // The custom expanded layout is used only when an image loaded. The message is set again
        // here because the custom view replaces the standard expanded text.
        val rv = ctx.notificationLayoutWithImage()
        rv.setImageViewBitmap(R.id.notification_image, image)
        rv.setTextViewText(R.id.notification_message, message)
        builder.setCustomBigContentView(rv)
    }
    ctx.send(notificationId, builder.build())
}

fun pushWithImageForValneRio(
    ctx: Context,
    pIntent: PendingIntent,
    content: ContentInfo,
    notificationId: Int) {
    val builder = ctx.shufooCommonBuilder(pIntent, content.message, content.title)
    val image = ctx.loadNotificationImage(content.imageUrl)
    val imageThum = ctx.loadNotificationImage(content.imageUrl)

    if (image != null) {
        builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(image))
    }

    if (imageThum != null) {
        builder.setLargeIcon(imageThum)
    }

    val notification = builder.build()
    // タップで Notification を消す
    notification.flags = Notification.FLAG_AUTO_CANCEL

    ctx.send(notificationId, notification)
}

/**
 * Example: a missing extra or an extra of "" gives defaultValue, while "abc" gives "abc".
 */
fun getMessage(intent: Intent, name: String, defaultValue: String?) = if (!TextUtils.isEmpty(intent.getStringExtra(name))) {
    intent.getStringExtra(name)
} else {
    defaultValue
}

fun RemoteMessage.getMessage(name: String, defaultValue: String?) = if (!TextUtils.isEmpty(data[name])) {
    data[name]
} else {
    defaultValue
}

/**
 * If the service is unavailable, nothing is posted. Posting again with the same id replaces the
 * earlier notification.
 */
private fun Context.send(notificationId: Int, notification: Notification) {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    manager?.notify(notificationId, notification)
}

private fun Context.shufooCommonBuilder(
    pIntent: PendingIntent,
    message: String,
    title: String
): NotificationCompat.Builder {
    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
    builder.setContentIntent(pIntent)
    builder.setSmallIcon(R.drawable.notify_icon)
    builder.setContentTitle(title)
    builder.setContentText(message)
    builder.setWhen(System.currentTimeMillis())
    // On API 26 and later the channel decides sound and vibration, so these settings take effect
    // only on older versions. The pattern waits 0 ms, then vibrates for 200 ms three times with
    // 100 ms pauses.
    builder.setDefaults(Notification.DEFAULT_VIBRATE)
    builder.setVibrate(longArrayOf(0, 200, 100, 200, 100, 200))
    builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
    builder.color = ContextCompat.getColor(this, R.color.shufooBrandColor)
    return builder
}

private fun Context.notificationLayoutWithImage(): RemoteViews {
    return RemoteViews(
        packageName,
        R.layout.image_notification_view
    )
}

private fun Context.loadNotificationImage(imageUrl: String?): Bitmap? {

    // A null, empty or non-http(s) URL returns null without making a request.
    if (!URLUtil.isNetworkUrl(imageUrl)) return null
    var bitmap: Bitmap? = null

    try {
        // Picasso's get() blocks and throws if it is called on the main thread. Only IOException
        // is caught here, and it leaves the result null.
        bitmap = Picasso.get().load(imageUrl).get()
    } catch (ignored: IOException) {
    }

    return bitmap
}
