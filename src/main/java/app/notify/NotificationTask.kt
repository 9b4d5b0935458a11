/*
 * Runs one of two jobs chosen by kind, and each public constructor fills only the fields its job
 * reads. The others stay null and are unwrapped with !!, so kind and fields must match. Kind 0
 * builds a notification from contentInfo, adds an image from its URL when one loads, and posts it.
 * Kind 1 runs a serialized store step, then sends logs at once or queues them depending on
 * connectivity, and schedules a retry on a queue failure.
 */
package app.notify

import E.m_2
import E.p_2
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.provider.Settings
import android.webkit.URLUtil
import androidx.core.graphics.drawable.IconCompat
import app.popup.model.ContentInfo
import com.squareup.picasso.Picasso
import o7.WorkAction
import q3.SendContext
import w3.LogSender
import w3.SendLogsEnqueueTask
import x3.SerialTaskQueue
import y3.QueueException

/**
 * Kind 0 shows a notification; kind 1 sends pending logs and then runs [callback].
 * [number] is the notification id for kind 0 and the attempt number for kind 1.
 */
class NotificationTask private constructor(
    val kind: Int,
    val context: Context?,
    val contentIntent: PendingIntent?,
    val contentInfo: ContentInfo?,
    val logSender: LogSender?,
    val sendContext: SendContext?,
    val callback: Runnable?,
    val number: Int
) : Runnable {

    /**
     * Kind 0: the id becomes number, which is passed to notify, so a later post with the same id
     * replaces this one.
     */
    constructor(context: Context, contentIntent: PendingIntent, contentInfo: ContentInfo, NotificationId: Int) :
        this(0, context, contentIntent, contentInfo, null, null, null, NotificationId)

    /**
     * Kind 1: attempt becomes number and is used for the immediate send, the queued send and the
     * retry.
     */
    constructor(logSender: LogSender, sendContext: SendContext, attempt: Int, callback: Runnable) :
        this(1, null, null, null, logSender, sendContext, callback, attempt)

    override fun run() {
        when (kind) {
            0 -> {
                val body = contentInfo!!.message
                val title = contentInfo.title

                val notification = p_2(context!!, "general")
                notification.g = contentIntent
                val notif = notification.G
                notif.icon = 2131165362
                notification.e = p_2.b(title)
                notification.f = p_2.b(body)
                notif.`when` = System.currentTimeMillis()
                notification.c(2)
                // Android vibration pattern: no delay, then three 200 ms pulses separated by 100
                // ms pauses.
                notif.vibrate = longArrayOf(0, 200, 100, 200, 100, 200)
                notification.f(Settings.System.DEFAULT_NOTIFICATION_URI)
                notification.z = context.getColor(2131034278)

                var pictureImage: Bitmap? = null
                var contentImage: Bitmap? = null

                val imageUri = contentInfo.imageUrl

                // Picasso's get() is a blocking load that fails on the main thread; any failure is
                // caught and leaves the image null, so the notification is still posted without
                // it.
                if (URLUtil.isNetworkUrl(imageUri)) {
                    pictureImage = try {
                        Picasso.get().load(imageUri).get()
                    } catch (_: Exception) {
                        null
                    }
                }

                // Loads the same URL a second time, so when both loads succeed the image is used
                // twice: once in the m_2 style and once through e.
                if (URLUtil.isNetworkUrl(imageUri)) {
                    contentImage = try {
                        Picasso.get().load(imageUri).get()
                    } catch (_: Exception) {
                        null
                    }
                }

                if (pictureImage != null) {
                    val bigPictureStyle = m_2()
                    bigPictureStyle.e = IconCompat.d(pictureImage)
                    notification.g(bigPictureStyle)
                }

                if (contentImage != null) {
                    notification.e(contentImage)
                }

                val noti = notification.a()
                noti.flags = 16
                // When the service lookup gives null, nothing is posted.
                val manager = context.getSystemService("notification") as NotificationManager?
                manager?.notify(number, noti)
            }
            else -> {
                val sender = logSender!!
                val target = sendContext!!
                val taskQueue = sender.taskQueue
                try {
                    val store = sender.logStore
                    (taskQueue as SerialTaskQueue).runSerialized(WorkAction(11, store))
                    val activeNetworkInfo = (sender.context.getSystemService("connectivity") as ConnectivityManager)
                        .activeNetworkInfo
                    // When connected, logs are sent now with the same attempt number; otherwise
                    // sending is queued through SendLogsEnqueueTask.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                        sender.send(target, number)
                    } else {
                        (taskQueue as SerialTaskQueue).runSerialized(SendLogsEnqueueTask(sender, target, number))
                    }
                } catch (e: QueueException) {
                    // Retries with the attempt number one higher; for example, attempt 2 is
                    // rescheduled as 3.
                    sender.retryHandler.schedule(target, number + 1, false)
                } finally {
                    // Runs after a send, a queued send or a retry, and also when another exception
                    // escapes, which still propagates after it.
                    callback!!.run()
                }
            }
        }
    }
}
