/*
 * Shared helpers for number conversion, range checks, a lenient string formatter, a decimal
 * parser, JSON parsing of groups and config payloads, a cursor-to-map reader and scroll metrics
 * for a layout manager. Several helpers keep lazily filled caches in companion fields: the
 * UI-thread flag, which must be set before checkOnMainThread runs, the perf logcat flag, the
 * reflected trace method with its tag value, and an instant-app result tied to one application
 * context. The JSON parsers print the stack trace and return null on any exception, and the trace
 * check sends reflection failures through logReflectionError.
 */
package app.util

import app.beacon.AppUtils
import app.beacon.OrientationHelper
import app.content.model.Content
import app.content.model.Group
import app.content.model.Usergroup

import recycler.LayoutManager
import recycler.LayoutParams
import recycler.RecyclerState

import debug.DebugException

import source.DataSource

import download.model.DownloadGroup
import download.model.ResponseData

import primitives.DigitLookup
import primitives.IntArrayList

import com.google.android.gms.internal.measurement.N1_2
import com.google.android.gms.internal.measurement.i2_2

import network.HttpClient

import errors.ThrowableUtils
import tracing.TraceCompat
import logging.AppLogger
import checks.Assertions
import compat.BuildCompat
import visibility.VisibilityKey

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Looper
import android.os.Trace
import android.provider.BaseColumns
import android.util.Log
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView

import java.io.Closeable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Arrays
import java.util.Collections
import java.util.logging.Level
import java.util.logging.Logger

import org.json.JSONObject

/**
 * Every member shown sits in the companion object, so callers use these helpers without an
 * instance.
 */
abstract class MiscUtils : DataSource {
    companion object {
        /**
         * Null means not yet initialised, and checkOnMainThread then throws; false turns the
         * thread check off.
         */
        var uiThreadCheckEnabled: Boolean? = null

        /**
         * Holds a value only together with cachedContext, and is reused only while the same
         * application context is passed in.
         */
        var instantAppCache: Boolean? = null

        var cachedContext: Context? = null

        /**
         * Filled on the first call of isTraceTagEnabled below API 29, then reused so the lookup by
         * reflection happens once.
         */
        var isTagEnabledMethod: Method? = null
        var sectionMethod: Method? = null
        var traceFlagMethod: Method? = null
        /**
         * Value of Trace.TRACE_TAG_APP, read together with isTagEnabledMethod and passed to it on
         * each call.
         */
        var traceTagAppValue: Long = 0

        /**
         * Set only after the manifest metadata was read; on failure it stays null, so the next
         * call tries again.
         */
        var logcatEnabledCache: Boolean? = null

        /**
         * With no arguments the shared empty list is returned; otherwise the array is wrapped as
         * an IntArrayList covering indices 0 until its size.
         */
        fun intsToList(vararg ints: Int): List<Int> {
            return when(ints.size) {
                0 -> Collections.emptyList()
                else -> IntArrayList(0, ints.size, ints);
            }
        }

        /**
         * The flag is copied into a local first so the null check and the boolean test read the
         * same value.
         */
        fun checkOnMainThread(context: String) {
            val uiThreadCheckEnabled = uiThreadCheckEnabled

            if (uiThreadCheckEnabled == null) {
                throw IllegalStateException("ThreadUtils isn't correctly initialised")
            } else if (uiThreadCheckEnabled && Looper.myLooper() != Looper.getMainLooper()) {
                throw DebugException("$context interactions should happen on the UI thread.", 0)
            }
        }

        // Closes the closeable; a failure while closing is attached to the pending exception
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            // With no pending exception, an exception from close propagates to the caller; with
            // one, it is attached to that cause as suppressed and not thrown.
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (closeException: Throwable) {
                    ThrowableUtils.addSuppressed(cause, closeException)
                }
            }
        }

        /**
         * A round trip through Int detects overflow: 2147483648L becomes -2147483648, which
         * differs from the input, so the check fails.
         */
        fun checkedLongToInt(value: Long): Int {
            val int = value.toInt()
            Assertions.checkArgument("Out of range: %s", value, int.toLong() == value)
            return int
        }

        fun computeScrollExtent(state: RecyclerState, helper: OrientationHelper, startChild: View?, endChild: View?,
                                layoutManager: LayoutManager, smoothScrollbarEnabled: Boolean): Int {
            // Returns 0 when there are no children, no items, or either edge child is missing.
            if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    // Always fails on this path
                    startChild.layoutParams as LayoutParams
                    throw NullPointerException()
                }
                // The extent runs from the start child's decorated start to the end child's
                // decorated end, capped by the total space: start 100 and end 900 with 600 space
                // gives 600.
                val extent = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild)
                return Math.min(helper.getTotalSpace(), extent)
            }
            return 0
        }

        fun computeScrollRange(state: RecyclerState, helper: OrientationHelper, startChild: View?, endChild: View?,
                               layoutManager: LayoutManager, smoothScrollbarEnabled: Boolean): Int {
            // Returns 0 under the same conditions as computeScrollExtent; otherwise, without the
            // smooth scrollbar, the range is the item count.
            if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
                if (smoothScrollbarEnabled) {
                    helper.getDecoratedEnd(endChild)
                    helper.getDecoratedStart(startChild)
                    // Always fails on this path
                    startChild.layoutParams as LayoutParams
                    throw NullPointerException()
                }
                return state.getItemCount()
            }
            return 0
        }

        /**
         * Big-endian assembly: the first byte lands in the top 8 bits. Masking with 0xFF stops
         * sign extension, so a byte of -1 adds 0xFF instead of setting every bit; 0x01, 0x02,
         * 0x03, 0x04 gives 0x01020304.
         */
        fun bytesToInt(b1: Byte, b2: Byte, b3: Byte, b4: Byte): Int {
            return ((b1.toInt() and 0xFF) shl 24) or
                    ((b2.toInt() and 0xFF) shl 16) or
                    ((b3.toInt() and 0xFF) shl 8) or
                    (b4.toInt() and 0xFF)
        }

        /**
         * A null input gives null; any exception while reading a field is printed and also gives
         * null.
         */
        fun parseGroupInfo(json: JSONObject?): Group? {
            json ?: return null
            try {
                return Group(AppUtils.getLong("group_id", json), AppUtils.getString("name", json), AppUtils.getInt("group_type", json), AppUtils.getString("extra_info", json),
                    AppUtils.getString("content_ids", json), AppUtils.getString("conditional_content_ids", json), AppUtils.getString("usergroup_ids", json))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return null
        }

        /**
         * Each of the three arrays is optional: a missing or JSON null key leaves its list empty,
         * and elements whose parser returns null are skipped.
         */
        fun parseConfigPayload(json: JSONObject?): ResponseData? {
            json ?: return null
            try {
                val group = arrayListOf<DownloadGroup>()
                val userGroup = arrayListOf<Usergroup>()
                val contents = arrayListOf<Content>()

                if (!json.isNull("contents")) {
                    val contentsJA = json.getJSONArray("contents")
                    // For an empty array the range is 0..-1, so the loop body does not run.
                    for (i in 0..contentsJA!!.length() - 1) {
                        val cParser = contentsJA.getJSONObject(i)
                        val content = N1_2.k(cParser)
                        if (content != null) {
                            contents.add(content)
                        }
                    }
                }

                if (!json.isNull("usergroups")) {
                    val userGroupJA = json.getJSONArray("usergroups")
                    for (i in 0..userGroupJA!!.length() - 1) {
                        val ugParser = userGroupJA.getJSONObject(i)
                        val ug = HttpClient.parseUsergroup(ugParser)
                        if (ug != null) {
                            userGroup.add(ug)
                        }
                    }
                }

                if (!json.isNull("groups")) {
                    val groupsJA = json.getJSONArray("groups")
                    for (i in 0..groupsJA!!.length() - 1) {
                        val gParser = groupsJA.getJSONObject(i)
                        val g = i2_2.g(gParser)
                        if (g != null) {
                            group.add(g)
                        }
                    }
                }

                // Any exception, even after some lists are filled, discards the partial result and
                // returns null.
                return ResponseData (group, userGroup, contents, AppUtils.getLong("expires", json))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return null
        }

        /**
         * Reflection wrapper errors are unwrapped: a RuntimeException cause is rethrown as is, any
         * other cause is wrapped in a RuntimeException, and every other exception, including null,
         * is only logged at verbose level.
         */
        fun logReflectionError(str: String, e: Exception?) {
            when (e) {
                is InvocationTargetException -> {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                }
                else -> Log.v("Trace", "Unable to call $str via reflection", e)
            }
        }

        fun createVisibilityDescriptor(s: String) = VisibilityKey(s, "visibility")

        /**
         * The list holds three entries in order: the exception's string form, its simple class
         * name, then its cause with the full stack trace.
         */
        fun exceptionDetails(e: Throwable): ArrayList<String> {
            val description = ArrayList<String>(3).apply {
                add(e.toString())
                add(e::class.java.simpleName)
                add("Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}")
            }

            return description
        }

        /**
         * Reads from the cursor's current position to its end, one LinkedHashMap per row so keys
         * keep this insertion order; the cursor is not closed here.
         */
        fun cursorToMapList(cursor: Cursor) : ArrayList<LinkedHashMap<String, Any?>> {
            val cacheList = arrayListOf<LinkedHashMap<String, Any?>>()
            while (cursor.moveToNext()) {
                val row = linkedMapOf<String, Any?>()
                row["id"] = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))
                row["shortIndex"] = cursor.getInt(cursor.getColumnIndex("shortIndex_"))
                row["deleteFlg"] = cursor.getInt(cursor.getColumnIndex("deleteFlg_"))
                row["metaId"] = cursor.getString(cursor.getColumnIndex("metaId_"))
                row["shopId"] = cursor.getString(cursor.getColumnIndex("shopId_"))
                row["name"] = cursor.getString(cursor.getColumnIndex("name"))
                row["price"] = cursor.getString(cursor.getColumnIndex("price"))
                row["taxIncluded"] = cursor.getString(cursor.getColumnIndex("taxIncluded"))
                row["shopName"] = cursor.getString(cursor.getColumnIndex("shopName_"))
                // The key is named contentsId although the column is contentId_.
                row["contentsId"] = cursor.getString(cursor.getColumnIndex("contentId_"))
                row["trimIndex"] = cursor.getString(cursor.getColumnIndex("trimIndex_"))
                // Slashes in the time strings become dashes, so "a/b/c" is stored as "a-b-c".
                row["startTime"] = cursor.getString(cursor.getColumnIndex("startTime_")).replace("/", "-")
                row["endTime"] = cursor.getString(cursor.getColumnIndex("endTime_")).replace("/", "-")
                row["netShopFlg"] = cursor.getInt(cursor.getColumnIndex("netShopFlg_"))

                cacheList.add(row)
            }

            return cacheList
        }

        /**
         * Searches start inclusive to end exclusive and returns the first matching index, or -1
         * when the value is absent or the range is empty.
         */
        fun indexOfInRange(ints: IntArray, value: Int, start: Int, end: Int): Int {
            for (i in start until end) {
                if (ints[i] == value) {
                    return i
                }
            }
            return -1
        }

        /**
         * Returns the cached flag when a previous call read the metadata successfully.
         */
        fun isPerfLogcatEnabled(context: Context): Boolean {
            val isEnabled = logcatEnabledCache
            if (isEnabled != null) {
                return isEnabled
            }

            var isEnabled1 = false
            try {
                val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
                // A missing metaData bundle makes this line throw NullPointerException, which the
                // catch below turns into false without caching.
                isEnabled1 = metaData.getBoolean("firebase_performance_logcat_enabled", false)
                logcatEnabledCache = isEnabled1
            } catch (ex: PackageManager.NameNotFoundException) {
                AppLogger.getInstance().log("No perf logcat meta data found ${ex.message}")
            } catch (ex: NullPointerException) {
                AppLogger.getInstance().log("No perf logcat meta data found ${ex.message}")
            }
            return isEnabled1
        }

        fun isTraceTagEnabled(): Boolean {
            // From API 29 the answer comes from TraceCompat without reflection.
            if (Build.VERSION.SDK_INT >= 29) {
                return TraceCompat.isEnabled()
            }
            try {
                if (isTagEnabledMethod == null) {
                    traceTagAppValue = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
                }
                // The cached method is static, so it is invoked with a null receiver and the app
                // trace tag.
                return (isTagEnabledMethod!!.invoke(null, traceTagAppValue) as Boolean)
            } catch (e: Exception) {
                // An InvocationTargetException is rethrown by logReflectionError, so false is
                // returned only for the other reflection failures.
                logReflectionError("isTagEnabled", e)
                return false
            }
        }

        /**
         * Synchronized so that the check of the cache pair and its update happen together.
         */
        @Synchronized
        fun isInstantApp2(context: Context): Boolean {
            val applicationContext = context.applicationContext
            if (instantAppCache != null && cachedContext != null) {
                // Identity comparison: a different application context forces a fresh check.
                if (applicationContext === cachedContext) {
                    return instantAppCache!!
                }
            }
            instantAppCache = null
            if (BuildCompat.isAtLeastO()) {
                instantAppCache = applicationContext.packageManager.isInstantApp
            } else {
                // Before Android O, the presence of the instant apps runtime class on the class
                // loader decides the result.
                try {
                    context.classLoader.loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime")
                    instantAppCache = true
                } catch (ignored: ClassNotFoundException) {
                    instantAppCache = false
                }
            }
            cachedContext = applicationContext
            return instantAppCache!!
        }

        /**
         * Does nothing when there is no input connection.
         */
        fun walkToRootView(editorInfo: EditorInfo, inputConnection: InputConnection?, view: TextView) {
            if (inputConnection == null) return

            if (editorInfo.hintText == null) {
                // Walks up the view hierarchy without acting on it
                var parent: ViewParent? = view.parent
                // The loop stops at the first parent that is not a View, such as the hierarchy
                // root or null.
                while (parent is View) {
                    parent = parent.parent
                }
            }
        }

        /**
         * Only Int and Long are converted; any other type, including Short, and null give null.
         */
        fun toLongValue(value: Any?): Long? {
            if (value is Int) {
                return value.toLong()
            } else if (value is Long) {
                return value
            }
            return null
        }

        /**
         * Saturates instead of wrapping: 3000000000L gives Int.MAX_VALUE, where toInt alone would
         * give a negative number.
         */
        fun clampLongToInt(value: Long): Int {
            if (value > Int.MAX_VALUE) {
                return Int.MAX_VALUE
            }
            if (value < Int.MIN_VALUE) {
                return Int.MIN_VALUE
            }
            return value.toInt()
        }

        /**
         * Gives the same results as clampLongToInt, written as a when expression.
         */
        fun saturatedLongToInt(value: Long): Int {
            return when {
                value > Int.MAX_VALUE -> return Int.MAX_VALUE
                value < Int.MIN_VALUE -> return Int.MIN_VALUE
                else -> value.toInt()
            }
        }

        fun toIntArray(collection: Collection<*>): IntArray {
            // For an IntArrayList only its start until end slice of the backing array is copied.
            return if (collection is IntArrayList) {
                Arrays.copyOfRange(collection.array, collection.start, collection.end)
            } else {
                // Elements of any other collection must be Numbers, otherwise the cast throws
                // ClassCastException; Long values are narrowed by toInt.
                val toTypedArray = collection.toTypedArray()
                val copy = IntArray(toTypedArray.size)
                for (i in copy.indices) {
                    copy[i] = (toTypedArray[i] as Number).toInt()
                }
                copy
            }
        }

        /**
         * Keeps at most the first 127 characters: a 200-character string is cut to 127, shorter
         * strings are returned unchanged.
         */
        fun truncateToMaxLength(s: String): String {
            return if (s.length <= 127) {
                s
            } else {
                s.substring(0, 127)
            }
        }

        /**
         * Returns null for an empty string, a lone minus sign, any character outside the ASCII
         * range or whose table value is not between 0 and 9, and any value outside the Int range.
         */
        fun String.toIntOrNullV2(): Int? {
            // Parses a decimal long first, then keeps it only if it fits into an Int
            val value: Long? = run parse@{
                if (isEmpty()) {
                    return@parse null
                }
                // Only a leading minus sign is accepted
                val negative = get(0) == '-'
                var index = if (negative) 1 else 0
                if (index == length) {
                    return@parse null
                }
                val first = get(index++)
                val firstDigit = if (first < '\u0080') DigitLookup.digitTable[first.code].toInt() else -1
                if (firstDigit < 0 || firstDigit >= 10) {
                    return@parse null
                }
                val radix = 10L
                // Multiplying a result below multmin by 10 would overflow, so such a result ends
                // the parse with null.
                val multmin = Long.MIN_VALUE / radix
                // Accumulating negatively avoids surprises near Long.MAX_VALUE
                var result = -firstDigit.toLong()
                while (index < length) {
                    val c = get(index++)
                    val digit = if (c < '\u0080') DigitLookup.digitTable[c.code].toInt() else -1
                    if (digit < 0 || digit >= 10 || result < multmin) {
                        return@parse null
                    }
                    result *= radix
                    // Checks that subtracting the next digit stays at or above Long.MIN_VALUE
                    // before doing it.
                    if (result < digit + Long.MIN_VALUE) {
                        return@parse null
                    }
                    result -= digit
                }
                when {
                    // For digits with values 1, 2 and 3 the result moves through -1, -12 and -123,
                    // and the sign flip gives 123 unless the input was negative.
                    negative -> result
                    result == Long.MIN_VALUE -> null // the positive value does not fit into a Long
                    else -> -result
                }
            }
            // A Long that does not survive the round trip through Int is rejected, so a 10-digit
            // value above 2147483647 gives null.
            return if (value != null && value == value.toInt().toLong()) value.toInt() else null
        }

        fun lenientFormat(template: String, vararg args: Any?): String {
            // The arguments are replaced in place by their string forms
            @Suppress("UNCHECKED_CAST")
            val values = args as Array<Any?>
            // A null argument becomes the text "null", and a toString that throws becomes a marker
            // with the class name, identity hash and exception class, after a warning is logged.
            for (index in values.indices) {
                val arg = values[index]
                values[index] = if (arg == null) {
                    "null"
                } else {
                    try {
                        arg.toString()
                    } catch (e: Exception) {
                        val objectToString = arg.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(arg))
                        Logger.getLogger("com.google.common.base.Strings")
                            .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                                "Exception during lenientFormat for $objectToString", e)
                        "<" + objectToString + " threw " + e.javaClass.name + ">"
                    }
                }
            }

            // The capacity guesses 16 characters per argument; the builder grows when that is too
            // small.
            val builder = StringBuilder(template.length + 16 * values.size)
            var templateStart = 0
            var i = 0
            while (i < values.size) {
                // Each %s takes the next argument in order; placeholders left over once the
                // arguments run out stay in the output as literal %s.
                val placeholderStart = template.indexOf("%s", templateStart)
                if (placeholderStart == -1) {
                    break
                }
                builder.append(template, templateStart, placeholderStart)
                builder.append(values[i++])
                templateStart = placeholderStart + 2
            }
            // Copies the rest of the template after the last substituted placeholder, so "a %s b
            // %s" with one argument 1 gives "a 1 b %s".
            builder.append(template, templateStart, template.length)

            // Arguments without a placeholder are appended in square brackets
            if (i < values.size) {
                // Extra arguments follow in brackets: "x %s" with 1, 2 and 3 gives "x 1 [2, 3]".
                builder.append(" [")
                builder.append(values[i++])
                while (i < values.size) {
                    builder.append(", ")
                    builder.append(values[i++])
                }
                builder.append(']')
            }
            return builder.toString()
        }
    }
}
