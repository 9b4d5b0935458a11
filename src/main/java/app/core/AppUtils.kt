/*
 * Collects helpers used across the app, plus an abstract base whose work-enqueue methods treat the
 * instance itself as a WorkManager. The two enqueue methods each put one request in a list and
 * start it through WorkContinuationImpl. The companion's helpers are independent of each other:
 * data store setup, debug-gated rethrows, an ad debug logging toggle, lenient formatting,
 * content-type parsing, geofence row mapping, transport-stream PCR reading, message channel
 * wiring, animator padding, channel construction and a metadata table lookup. The only shared
 * mutable state is the volatile debugChecksEnabled flag, which both rethrow helpers read, and no
 * call order between the helpers is required.
 */
package app.core

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.ContentValues
import android.content.Context
import android.provider.Settings
import app.adconfig.AdDebugSettings
import app.ads.AdDebugState
import app.ads.AdLog
import app.channels.BufferOverflow
import app.channels.BufferedChannel
import app.channels.ChannelConstants
import app.channels.OverflowChannel
import app.codec.StandardCodec
import app.coroutines.CoroutineJob
import app.coroutines.CoroutineScopeFactory
import app.datastore.DataStoreImpl
import app.datastore.DefaultMigrations
import app.debug.DebugException
import app.geo.model.LocalGeofenceInfo
import app.media.ParsableByteArray
import app.mediatype.MediaType
import app.messagechannel.BasicMessageChannel
import app.messaging.BinaryMessenger
import app.messaging.MessageCodec
import app.metadata.MetadataBuffer
import app.scheduling.IoDispatcher
import app.storage.CorruptionHandler
import app.webview.ChromeClientHandler
import app.webview.WebChromeClientApi
import app.work.ExistingWorkPolicy
import app.work.OneTimeWorkRequest
import app.work.WorkRequest
import app.workmanager.WorkContinuationImpl
import app.workmanager.WorkManager
import com.google.android.gms.internal.ads.U7_2
import com.google.android.gms.internal.ads.p7_2
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger
import java.util.regex.Matcher

/**
 * Subclasses must implement setFlag; the other members have defaults, and the enqueue methods need
 * the concrete instance to also be a WorkManager.
 */
abstract class AppUtils {

    /**
     * Returns null unless a subclass overrides it.
     */
    open fun getTag(): String? {
        return null
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    open fun getLabel(): String? {
        return null
    }

    /**
     * Enqueues the provided [workRequests].
     *
     * @param workRequests The [WorkRequest] to enqueue.
     */
    open fun enqueue(workRequests: WorkRequest?) {
        val requests = listOf(workRequests)
        // The cast throws ClassCastException when the subclass is not a WorkManager, so only
        // WorkManager subclasses may call this.
        val manager = this as WorkManager
        if (requests.isEmpty()) {
            throw IllegalArgumentException("enqueue needs at least one WorkRequest.")
        }
        // No unique name is given, so the work is enqueued as an unnamed continuation under the
        // KEEP policy.
        WorkContinuationImpl(manager, null, ExistingWorkPolicy.KEEP, requests, 0).enqueue()
    }

    /**
     * Enqueues the provided [workRequests] as a single element in a list using the specified unique work sequence name, and
     * [existingWorkPolicy] which determines how the new work sequence interacts with existing
     * pending or running work that have the same name.
     *
     * @param uniqueWorkName      A unique name which represents this chain of work.
     * @param existingWorkPolicy  The [ExistingWorkPolicy] for this chain of work
     *                            in case there is existing pending or running work with the same
     *                            `uniqueWorkName`.
     * @param workRequests The work to enqueue.
     * @see enqueue
     */
    open fun enqueueUnique(
        uniqueWorkName: String?,
        existingWorkPolicy: ExistingWorkPolicy?,
        workRequests: OneTimeWorkRequest?,
    ) {
        // Wraps the single request in a list so it goes down the same WorkContinuationImpl path as
        // a chain; the policy is passed through unchanged, including null.
        val requests = listOf(workRequests)
        WorkContinuationImpl(
            this as WorkManager,
            uniqueWorkName,
            existingWorkPolicy,
            requests,
            0
        ).enqueue()
    }

    // Does nothing by default.
    open fun setEnabled(isEnabled: Boolean) {}

    /**
     * Each concrete subclass must supply this; the base class never calls it itself.
     */
    abstract fun setFlag(flag: Boolean)

    companion object {

        // Volatile so that a change made on one thread is seen by the rethrow helpers on any other
        // thread; while it is false, both helpers do nothing.
        @Volatile
        @JvmField
        var debugChecksEnabled = false

        /**
         * Creates a data store delegate for [name] whose work runs on the IO dispatcher in a scope
         * with its own job.
         */
        @JvmStatic
        fun createDataStore(
            name: String,
            corruptionHandler: CorruptionHandler? = null,
            produceMigrations: Function1<*, *> = DefaultMigrations,
        ): DataStoreImpl {
            // Each call builds a new scope from the IO dispatcher plus a fresh CoroutineJob, so
            // stores created by separate calls don't share a job.
            val scope = CoroutineScopeFactory.createScope(IoDispatcher + CoroutineJob())
            return DataStoreImpl(
                name,
                corruptionHandler,
                produceMigrations,
                scope
            )
        }

        // Compares signed bytes: 0xBF becomes -65, so 0x00–0x7F and 0xC0–0xFF return true, while
        // 0x80–0xBF (−128 to −65) return false.
        @JvmStatic
        fun isNotUtf8Continuation(b: Byte) = b > 0xBF.toByte()

        @JvmStatic
        fun rethrowIfDebug(e: Exception?) {
            // When checks are off, the exception is silently swallowed; when on, only its string
            // form is carried into DebugException, and a null e shows as "null".
            if (debugChecksEnabled) {
                throw DebugException(String.format("%s", e))
            }
        }

        @JvmStatic
        fun rethrowIfDebugWithMessage(msg: String?, e: Throwable?) {
            // Same gate as rethrowIfDebug, with the message and the throwable joined as "msg - e".
            if (debugChecksEnabled) {
                throw DebugException(String.format("%s - %s", msg, e))
            }
        }

        @JvmStatic
        fun updateAdDebugLogEnablement(context: Context) {
            // Returns at once unless U7_2.a.p() yields true.
            if (!(U7_2.a.p() as Boolean)) {
                return
            }

            // Reads the global developer-options setting, defaulting to 0 (off) when it is absent;
            // any failure is logged and ends the call without changing anything.
            val isDevelopmentModeEnabled: Boolean = try {
                Settings.Global.getInt(
                    context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0
                ) != 0
            } catch (e: Exception) {
                AdLog.logError("Fail to determine debug setting.", e)
                return
            }

            if (isDevelopmentModeEnabled) {
                var isLoggingEnabled: Boolean
                // Reads the current logging state under AdDebugState.lock so it isn't read halfway
                // through another thread's update.
                synchronized(AdDebugState.lock) {
                    isLoggingEnabled =
                        AdDebugState.loggingEnabled
                }

                // Only requests an update when logging is not already on, so repeated calls with
                // development mode on do nothing once logging is enabled.
                if (!isLoggingEnabled) {
                    val settings = AdDebugSettings(context).requestUpdate()
                    AdLog.logInfo("Updating ad debug logging enablement.")
                    p7_2.o(
                        settings,
                        "AdDebugLogUpdater.updateEnablement"
                    )
                }
            }
        }

        @JvmStatic
        fun logHttpRequest(level: Int, message: String?) {
            // Forwards the level and message to the MapLibre logger under the fixed tag
            // "Mbgl-HttpRequest".
            org.maplibre.android.log.Logger.log(level, "Mbgl-HttpRequest", message)
        }

        // Each "%s" in the template takes the next argument in turn, and arguments left over are
        // appended in brackets; for example, "a %s b %s" with 1, 2, 3 gives "a 1 b 2 [3]", and "x"
        // with no arguments gives "x".
        @JvmStatic
        fun lenientFormat(
            template: String,
            vararg args: Any?,
        ): String {
            // the arguments are replaced by their string forms in place
            @Suppress("UNCHECKED_CAST")
            val args = args as Array<Any?>
            // Converts every argument first, so an argument whose toString throws becomes a
            // placeholder text rather than aborting the format.
            for (i in args.indices) {
                args[i] = lenientToString(args[i])
            }

            // start substituting the arguments into the '%s' placeholders
            val builder = StringBuilder(template.length + 16 * args.size)
            // templateStart marks how much of the template has been copied; i counts the arguments
            // used so far.
            var templateStart = 0
            var i = 0
            while (i < args.size) {
                val placeholderStart = template.indexOf("%s", templateStart)
                // With no placeholder left, the loop stops and the remaining arguments fall
                // through to the bracketed list below.
                if (placeholderStart == -1) {
                    break
                }
                builder.append(template, templateStart, placeholderStart)
                builder.append(args[i++])
                // Skips the two characters of "%s" so the next search starts after this
                // placeholder.
                templateStart = placeholderStart + 2
            }
            // Copies whatever follows the last placeholder used, including any "%s" that had no
            // argument left.
            builder.append(template, templateStart, template.length)

            // if we run out of placeholders, append the extra args in square braces
            if (i < args.size) {
                // Reached only when there were more arguments than placeholders.
                builder.append(" [")
                builder.append(args[i++])
                while (i < args.size) {
                    builder.append(", ")
                    builder.append(args[i++])
                }
                builder.append(']')
            }

            return builder.toString()
        }

        // Never throws: null becomes "null", and a failing toString becomes "<ClassName@hash threw
        // ExceptionClass>".
        private fun lenientToString(o: Any?): String? {
            return if (o == null) {
                "null"
            } else {
                try {
                    o.toString()
                } catch (e: Exception) {
                    // Default toString() behavior - see Object.toString()
                    val objectToString =
                        (o.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(o)))
                    // The failure is also logged at WARNING under the logger name
                    // "com.google.common.base.Strings" before the placeholder is returned.
                    Logger.getLogger("com.google.common.base.Strings")
                        .log(
                            Level.WARNING, "Exception during lenientFormat for $objectToString", e
                        )
                    "<$objectToString threw ${e.javaClass.name}>"
                }
            }
        }

        @JvmStatic
        fun parseContentType(contentType: String): MediaType {
            val typeSubtype: Matcher = MediaType.TYPE_SUBTYPE.matcher(contentType)
            // lookingAt only needs the type/subtype match at the start of the string; a string
            // such as "text" with no subtype fails here.
            if (!typeSubtype.lookingAt()) {
                throw IllegalArgumentException("No subtype found for: \"$contentType\"")
            }
            // Lowercases with Locale.US so the result doesn't depend on the device's default
            // locale.
            val type = typeSubtype.group(1).lowercase(Locale.US)
            val subtype = typeSubtype.group(2).lowercase(Locale.US)
            val parameters: MutableList<String?> = ArrayList<String?>()
            val parameter: Matcher = MediaType.PARAMETER.matcher(contentType)
            // Parameters are scanned from just past the type/subtype match, one regex match at a
            // time, until the end of the string.
            var s = typeSubtype.end()
            while (s < contentType.length) {
                parameter.region(s, contentType.length)
                // Any text that doesn't match the parameter pattern at the current position makes
                // the whole string invalid.
                if (!parameter.lookingAt()) {
                    throw IllegalArgumentException(
                        "Parameter is not formatted correctly: \"" + contentType.substring(s) + "\" for: \"" + contentType + "\""
                    )
                }
                val name: String? = parameter.group(1)
                // A match with no name group only moves the cursor forward.
                if (name == null) {
                    s = parameter.end()
                    continue
                }
                var value: String? = parameter.group(2)
                if (value == null) {
                    // Value is either a token or a quoted string
                    value = parameter.group(3)
                } else if (value.startsWith("'") && value.endsWith("'") && value.length > 2) {
                    // Remove single quotes from around value.
                    value = value.substring(1, value.length - 1)
                }
                parameters.add(name)
                parameters.add(value)
                s = parameter.end()
            }
            parameters.toTypedArray()
            // The MediaType is built from the original content-type string.
            return MediaType(
                contentType
            )
        }

        @JvmStatic
        fun toContentValues(local: LocalGeofenceInfo): ContentValues {
            val values = ContentValues()

            // Maps each field to its fixed column key, with the id stored under "_id".
            values.put("_id", local.id)
            values.put("name", local.name)
            values.put("latitude", local.latitude)
            values.put("longitude", local.longitude)
            values.put("altitude", local.altitude)
            values.put("address", local.address)
            values.put("proximity", local.proximity)
            values.put("last_detected", local.lastDetected)
            values.put("priority", local.priority)
            values.put("target_beacon", local.targetBeacon)
            values.put("group_ids", local.groupIds)

            return values
        }

        /**
         * Parse a PCR value from bytes 6-11 of a packet.
         * Returns -9223372036854775807 when no PCR is found.
         */
        @JvmStatic
        fun readPcrTimestamp(bytes: ParsableByteArray, packetStartOffset: Int, pcrPid: Int): Long {
            // Reads from the packet start, so the packet must lie inside the array and the array's
            // read position is moved as a side effect.
            bytes.setPosition(packetStartOffset)

            if (bytes.bytesLeft() < 5) {
                return -9223372036854775807L
            }

            // Reads the first four bytes of the packet as one big-endian header word.
            val header = bytes.readInt()

            // A header with bit 0x800000 set is treated as having no PCR.
            if (header and 0x800000 != 0) {
                return -9223372036854775807L
            }

            // Takes the 13 bits under mask 0x1fff00; for example, a header of 0x47010030 gives
            // 0x010000 >> 8 = 256.
            val pid = (header and 0x1fff00) shr 8 // 13 bits

            /**
             * if found pid matches expected pcr pid value
             * it means we found the packet
             */
            if (pid != pcrPid) {
                return -9223372036854775807L
            }

            val adaptationFieldControl = (header and 0x20) // set when an adaptation field follows
            // Needs the adaptation-field flag bit, a length byte of at least 7, and at least 7
            // bytes left after that length byte, before the flags byte and the six PCR bytes are
            // read.
            if (adaptationFieldControl != 0
                && bytes.readUnsignedByte() >= 7
                && bytes.bytesLeft() >= 7
            ) {
                // bit 4 of the adaptation field flags marks a present PCR
                val adaptationFieldOptions = bytes.readUnsignedByte()
                if ((adaptationFieldOptions and 0x10) == 0x10) {
                    val pcrBytes = ByteArray(6)
                    bytes.readBytes(pcrBytes, 0, pcrBytes.size)
                    // Joins the first 33 bits of the six bytes; for example, bytes 00 00 00 01 80
                    // give (1 << 1) | (0x80 >> 7) = 3.
                    val pcr = ((pcrBytes[0].toLong() and 0xFF) shl 25) or
                        ((pcrBytes[1].toLong() and 0xFF) shl 17) or
                        ((pcrBytes[2].toLong() and 0xFF) shl 9) or
                        ((pcrBytes[3].toLong() and 0xFF) shl 1) or
                        ((pcrBytes[4].toLong() and 0xFF) shr 7)
                    return pcr
                }
            }

            return -9223372036854775807L
        }

        @JvmStatic
        fun setUpWebChromeClientChannels(binaryMessenger: BinaryMessenger, api: WebChromeClientApi?) {

            // Uses the api's registrar codec when there is one, and otherwise a new
            // StandardCodec(4).
            val codec: MessageCodec<Any?> = api?.registrar?.codec ?: StandardCodec(4)
            val channel: BasicMessageChannel<Any?> =
                BasicMessageChannel(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.pigeon_defaultConstructor", codec
                )
            // Each channel gets a ChromeClientHandler whose index (0 to 5) matches its channel
            // name; a null api clears the handlers on all six channels instead.
            if (api != null) {
                channel.setMessageHandler(ChromeClientHandler(api, 0))
            } else {
                channel.setMessageHandler(null)
            }
            val channel2: BasicMessageChannel<Any?> =
                BasicMessageChannel(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnShowFileChooser", codec
                )
            if (api != null) {
                channel2.setMessageHandler(ChromeClientHandler(api, 1))
            } else {
                channel2.setMessageHandler(null)
            }
            val channel3: BasicMessageChannel<Any?> =
                BasicMessageChannel(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnConsoleMessage", codec
                )
            if (api != null) {
                channel3.setMessageHandler(ChromeClientHandler(api, 2))
            } else {
                channel3.setMessageHandler(null)
            }
            val channel4: BasicMessageChannel<Any?> =
                BasicMessageChannel(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsAlert", codec
                )
            if (api != null) {
                channel4.setMessageHandler(ChromeClientHandler(api, 3))
            } else {
                channel4.setMessageHandler(null)
            }
            val channel5: BasicMessageChannel<Any?> =
                BasicMessageChannel(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsConfirm", codec
                )
            if (api != null) {
                channel5.setMessageHandler(ChromeClientHandler(api, 4))
            } else {
                channel5.setMessageHandler(null)
            }
            val channel6: BasicMessageChannel<Any?> =
                BasicMessageChannel(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsPrompt", codec
                )
            if (api != null) {
                channel6.setMessageHandler(ChromeClientHandler(api, 5))
            } else {
                channel6.setMessageHandler(null)
            }
        }

        @JvmStatic
        fun playTogetherWithFinalPause(set: AnimatorSet, animatorsList: ArrayList<Animator>) {
            // Finds the latest end time over all animators, measured as start delay plus duration.
            var maxEndDelay: Long = 0
            for (a in animatorsList) {
                maxEndDelay = Math.max(maxEndDelay, a.startDelay + a.duration)
            }
            // A 0→0 animator that changes no value serves only as a pause of that length; for
            // example, animators of (delay 100, duration 300) and (delay 0, duration 500) give a
            // pause of 500.
            val finalPause: Animator = ValueAnimator.ofInt(0, 0)
            finalPause.duration = maxEndDelay
            // Inserts the pause at the front of the caller's list, so the passed list is changed
            // by this call.
            animatorsList.add(0, finalPause)
            set.playTogether(animatorsList)
        }

        @JvmStatic
        fun createChannel(
            capacity: Int,
            onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
        ): BufferedChannel<Any?> = when (capacity) {
            -1 -> { // conflated
                // Conflated keeps only the newest element, which is why it refuses any overflow
                // strategy other than the default.
                require(onBufferOverflow == BufferOverflow.SUSPEND) { "CONFLATED capacity cannot be used with non-default onBufferOverflow" }
                OverflowChannel(1, BufferOverflow.DROP_OLDEST)
            }
            // An Int.MAX_VALUE capacity gives an unbounded channel no matter which overflow
            // strategy is passed.
            Int.MAX_VALUE -> BufferedChannel(Int.MAX_VALUE) // unlimited, ignores onBufferOverflow
            0 -> { // rendezvous
                // With the default strategy, a capacity of 0 is a true rendezvous; for example, 0
                // with DROP_OLDEST gives OverflowChannel(1, DROP_OLDEST).
                if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(0)
                // with another overflow strategy, use a channel with 1 capacity
                else OverflowChannel(1, onBufferOverflow)
            }
            -2 -> { // buffered with the default capacity
                // -2 uses ChannelConstants.DEFAULT_CAPACITY only under SUSPEND; any other strategy
                // gives capacity 1.
                if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(ChannelConstants.DEFAULT_CAPACITY)
                else OverflowChannel(1, onBufferOverflow)
            }
            else -> {
                // Any other capacity is used as given; for example, 5 with DROP_LATEST gives
                // OverflowChannel(5, DROP_LATEST).
                if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(capacity)
                else OverflowChannel(capacity, onBufferOverflow)
            }
        }

        /**
         * Looks up the metadata table in [buf] and returns a reader positioned at its root,
         * or throws [IOException] when none is found.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readMetadata(buf: MappedByteBuffer): MetadataBuffer {
            // Works on a duplicate, so the caller's buffer keeps its own position and byte order
            // while this one is moved and switched to little-endian below.
            val b = buf.duplicate()

            b.order(ByteOrder.BIG_ENDIAN)
            (b as Buffer).position(b.position() + 4)
            // The count is read as an unsigned 16-bit value, so 0xFFFF gives 65535 rather than -1.
            val numTables = b.short.toInt() and 0xFFFF

            // More than 100 tables is treated as an unreadable file.
            if (numTables > 100) {
                throw IOException("Cannot read metadata.")
            }
            (b as Buffer).position(b.position() + 6)

            var offset = -1L
            var i = 0
            // Each table record is 16 bytes: the tag, 4 skipped bytes, a 32-bit unsigned offset,
            // and 4 more skipped bytes.
            while (i < numTables) {
                val tag1 = b.int
                (b as Buffer).position(b.position() + 4)
                offset = b.int.toLong() and 0xffffffffL
                (b as Buffer).position(b.position() + 4)

                if (1835365473 == tag1) { // 'meta'
                    break
                }
                i++
            }
            // no table carried the tag
            if (i >= numTables) {
                offset = -1L
            }

            if (offset != -1L) {
                (b as Buffer).position(b.position() + (offset - b.position()).toInt())

                (b as Buffer).position(b.position() + 12)
                // Skips 12 bytes of the table header, then reads the entry count as unsigned
                // 32-bit.
                val numLocalizations = b.int.toLong() and 0xffffffffL

                i = 0
                while (i < numLocalizations) {
                    val tag = b.int
                    // Each entry is 12 bytes: the tag, a length, and 4 skipped bytes.
                    val length = b.int.toLong() and 0xffffffffL
                    (b as Buffer).position(b.position() + 4)

                    if ((1164798569 == tag || 1701669481 == tag)) { // 'Emji' or 'emji'
                        (b as Buffer).position((offset + length).toInt())

                        val metaBuf = MetadataBuffer()

                        // Everything from here on is read little-endian; the buffer assigned to
                        // metaBuf keeps this order.
                        b.order(ByteOrder.LITTLE_ENDIAN)
                        // The root offset is relative to where it is stored, so adding the current
                        // position turns it into an absolute index.
                        val tableOffset = b.getInt(b.position()) + b.position()
                        metaBuf.buffer = b
                        metaBuf.position = tableOffset

                        // The root's first int is the signed distance back to its vtable, and the
                        // vtable's first short gives its size.
                        val vtableOffset = tableOffset - b.getInt(tableOffset)
                        metaBuf.vtableStart = vtableOffset
                        metaBuf.vtableSize = (metaBuf.buffer as ByteBuffer).getShort(metaBuf.vtableStart).toInt()

                        return metaBuf
                    }
                    i++
                }
            }

            // Reached when no tagged table is found, or when the table holds no matching entry.
            throw IOException("Cannot read metadata.")
        }
    }
}
