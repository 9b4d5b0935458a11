/*
 * Provides an abstract base whose subclasses supply a connector, parse an Intent result and give a
 * name, plus a companion of static helpers that keeps no fields of its own. Most helpers move data
 * between org.json trees, android.util.JsonReader and JsonWriter streams, and Bundles:
 * readJsonObject and readJsonArray recurse into each other, writeJsonObject and writeJsonArray do
 * the same, and toJsonString feeds writeValue, which sends maps, lists and wrapped objects into
 * those writers. parseExpires drives dateCharacterOffset to split a cookie date into tokens and
 * builds a UTC time from them. Other helpers compare and case-fold ASCII strings, check AVC
 * decoder performance points, load a UI style config from an asset, map beacon detections to
 * ContentValues, and register or clear SSL certificate message channels.
 */
package app.geo.mapper

import G0.CodecException
import G0.CodecInfoEntry
import G0.CodecQuery
import G0.PerformancePoints
import S2.Connector
import U.EdgeEffectApi31
import U.EdgeEffectCompat
import U6.BinaryMessenger
import U6.MessageCodec
import Z4.ImmutableList
import Z4.RegularImmutableList
import Z6.StandardCodec
import A4.AppUtils
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import android.util.Log
import android.widget.EdgeEffect
import com.google.android.gms.internal.ads.Lq
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringWriter
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import J7.Constants
import J8.DateTimePatterns
import K8.UtcZone
import N3.AdLog
import B7.RichPushStyle
import B7.TermsStyle
import B7.UiConfig
import k7.ExceptionWithCode
import app.geo.util.CommonUtils
import o7.SslCertificateApi
import o7.SslCertificateHandler
import q0.Format
import q0.FormatBuilder
import q0.MimeTypes
import s2.BasicMessageChannel
import u0.StringBuilderExt
import app.geo.model.BeaconDetection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply the connector, the result parsing and the name; the class itself adds only
 * hasConnector, and the static helpers in the companion cannot see any instance.
 */
abstract class JsonUtils {

    constructor()

    /**
     * The marker argument is neither stored nor read, so this constructor behaves like the
     * no-argument one.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(marker: Int)

    /**
     * By default this is true exactly when getConnector returns non-null; it is open, so a
     * subclass may override it and answer differently.
     */
    open fun hasConnector(): Boolean {
        return getConnector() != null
    }

    /**
     * Returning null makes the default hasConnector report false.
     */
    abstract fun getConnector(): Connector?

    abstract fun parseResult(intent: Intent?, resultCode: Int): Any?

    abstract fun getName(): String

    companion object {

        /**
         * Returns the existing child object under key, or creates an empty one and stores it.
         * getJSONObject throws both when the key is missing and when its value is not an object,
         * so a non-object value such as a string is replaced by the new empty object.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getOrCreateJsonObject(key: String, parentJson: JSONObject): JSONObject {
            try {
                return parentJson.getJSONObject(key)
            } catch (e: JSONException) {
                val jsonObject = JSONObject()
                // The new object is stored before it is returned, so later writes through the
                // returned reference show up in parentJson.
                parentJson.put(key, jsonObject)
                return jsonObject
            }
        }

        /**
         * Copies each element of the array as a string, in index order, into out when it is given,
         * or into a new list otherwise. A null array adds nothing, and when out is non-null the
         * returned list is that same instance.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun jsonArrayToStringList(array: JSONArray?, out: ArrayList<String>?): List<String> {
            val result = out ?: ArrayList<String>()
            if (array != null) {
                for (i in 0 until array.length()) {
                    // If getString throws, the elements before it stay in result, which matters
                    // when result is a list the caller passed in.
                    result.add(array.getString(i))
                }
            }
            return result
        }

        /**
         * Returns the JSON text of the given payload, or null when the payload is null or cannot
         * be written.
         */
        @JvmStatic
        fun toJsonString(jsonWritable: Lq?): String? {
            // A null payload gives null, the same result as a write failure, so the caller cannot
            // tell the two cases apart from the return value.
            if (jsonWritable == null) {
                return null
            }
            val stringWriter = StringWriter()
            try {
                val jsonWriter = JsonWriter(stringWriter)
                // For this payload, writeValue hands its d field to writeJsonObject, which turns
                // any unwritable JSON value into an IOException, so that case also ends in the
                // catch below and yields null.
                writeValue(jsonWriter, jsonWritable)
                // close flushes into stringWriter and must run before toString; it also throws
                // IOException when the JSON document is incomplete, and the catch turns that into
                // null.
                jsonWriter.close()
            } catch (e: IOException) {
                AdLog.error("Error when writing JSON.", e)
                return null
            }
            return stringWriter.toString()
        }

        /**
         * Gets the object in the provided `jsonObject` which can be found by following the provided
         * `path`; the last path element is not followed.
         */
        @JvmStatic
        fun getJsonObjectAtPath(jsonObject: JSONObject?, path: Array<String>): JSONObject? {
            var jsonObjectAtPath: JSONObject?
            var tempJsonObject = jsonObject
            // Visits only the first path.size - 1 keys, so for path [a, b, c] the result is the
            // object at a.b and the caller reads c from it. A path of one or zero elements returns
            // jsonObject itself, even when it is null.
            for (i in 0 until path.size - 1) {
                if (tempJsonObject == null) {
                    return null
                }
                // optJSONObject returns null for a missing key or a non-object value; that null is
                // caught on the next pass, or returned directly after the last key.
                jsonObjectAtPath = tempJsonObject.optJSONObject(path[i])
                tempJsonObject = jsonObjectAtPath
            }
            return tempJsonObject
        }

        /**
         * Writes a value to the JSON writer; values of unsupported types are written as null.
         *
         * @param jsonWriter The JSON writer.
         * @param value The value to write.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writeValue(jsonWriter: JsonWriter, value: Any?) {
            // Branch order matters only where types overlap. A Map's non-String keys are skipped
            // silently, and anything outside these types, such as an Array or a Set, is written as
            // JSON null instead of failing.
            if (value == null) {
                jsonWriter.nullValue()
            } else if (value is Number) {
                jsonWriter.value(value as Number)
            } else if (value is Boolean) {
                jsonWriter.value(value as Boolean)
            } else if (value is String) {
                jsonWriter.value(value as String)
            } else if (value is Lq) {
                // The nested JSONObject goes through writeJsonObject, which reports unwritable
                // content to this method's caller as IOException.
                JsonUtils.writeJsonObject(jsonWriter, value.d)
            } else if (value is Map<*, *>) {
                jsonWriter.beginObject()
                for ((k, value1) in value.entries) {
                    if (k is String) {
                        // name() returns the same writer, so the value is written right after its
                        // key; an entry whose value has an unsupported type still writes its key,
                        // followed by null.
                        JsonUtils.writeValue(jsonWriter.name(k), value1)
                    }
                }
                jsonWriter.endObject()
            } else if (value is List<*>) {
                jsonWriter.beginArray()
                for (element in value) {
                    JsonUtils.writeValue(jsonWriter, element)
                }
                jsonWriter.endArray()
            } else {
                jsonWriter.nullValue()
            }
        }

        /**
         * Converts a JSONObject to a Bundle. Boolean, Double, Int, Long, String and JSONObject values
         * are copied, nested objects as nested Bundles; a JSONArray becomes a typed array chosen by its
         * first non-null element. Other values are skipped with a warning.
         *
         * @param json json to convert to Bundle
         * @return the resulting Bundle, including only values of converted types from the source JSON
         */
        @JvmStatic
        fun jsonToBundle(json: JSONObject?): Bundle? {
            // A null input returns null, not an empty Bundle; because nested objects recurse, a
            // null slot inside an object array becomes a null Bundle in that array.
            if (json == null) return null
            val keys: Iterator<*> = json.keys()
            val bundle = Bundle()
            while (keys.hasNext()) {
                val key = keys.next() as String
                val obj = json.opt(key)
                // opt gives Kotlin null only when the key has no mapping. A JSON null is the
                // JSONObject.NULL sentinel, which matches none of the branches below and reaches
                // the unsupported-type warning.
                if (obj == null) {
                    continue
                }
                if (obj is Boolean) {
                    bundle.putBoolean(key, obj as Boolean)
                } else if (obj is Double) {
                    bundle.putDouble(key, obj as Double)
                } else if (obj is Int) {
                    bundle.putInt(key, obj as Int)
                } else if (obj is Long) {
                    bundle.putLong(key, obj as Long)
                } else if (obj is String) {
                    bundle.putString(key, obj as String)
                } else if (obj is JSONArray) {
                    val arr = obj as JSONArray
                    // An empty array is dropped without a warning, so the key is absent from the
                    // Bundle.
                    if (arr.length() == 0) {
                        continue
                    }
                    var firstItem: Any? = null
                    val length = arr.length()
                    var i = 0
                    // Scans for the first non-null slot, which picks the array type; for [null, 3,
                    // 4] the scan stops at index 1 with firstItem 3, so the key becomes a double
                    // array.
                    while (firstItem == null && i < length) {
                        firstItem = if (!arr.isNull(i)) {
                            arr.opt(i)
                        } else {
                            null
                        }
                        i++
                    }
                    if (firstItem == null) {
                        AdLog.warn("Expected JSONArray with " + "at least 1 non-null element for key:" + key)
                        continue
                    }
                    // Each typed array keeps the full length, null slots included. Later elements
                    // are not checked against the first element's type; each branch's opt call
                    // converts them as it can.
                    if (firstItem is JSONObject) {
                        val bundles = arrayOfNulls<Bundle>(length)
                        for (mapIndex in 0 until length) {
                            bundles[mapIndex] =
                                if (!arr.isNull(mapIndex)) jsonToBundle(arr.optJSONObject(mapIndex)) else null
                        }
                        bundle.putParcelableArray(key, bundles)
                    } else if (firstItem is Number) {
                        // optDouble yields NaN for a null slot or a value it cannot read as a
                        // number, so [null, 3, 4] becomes [NaN, 3.0, 4.0].
                        val doubles = DoubleArray(arr.length())
                        for (mapIndex in 0 until length) {
                            doubles[mapIndex] = arr.optDouble(mapIndex)
                        }
                        bundle.putDoubleArray(key, doubles)
                    } else if (firstItem is CharSequence) {
                        val strings = arrayOfNulls<String>(length)
                        for (mapIndex in 0 until length) {
                            strings[mapIndex] =
                                if (!arr.isNull(mapIndex)) arr.optString(mapIndex) else null
                        }
                        bundle.putStringArray(key, strings)
                    } else if (firstItem is Boolean) {
                        // optBoolean yields false for null slots and for values it cannot read as
                        // a boolean, so null and false look the same in the result.
                        val booleans = BooleanArray(length)
                        for (mapIndex in 0 until length) {
                            booleans[mapIndex] = arr.optBoolean(mapIndex)
                        }
                        bundle.putBooleanArray(key, booleans)
                    } else {
                        if (firstItem != null) {
                            AdLog.warn(
                                "JSONArray with unsupported type " + firstItem.javaClass.canonicalName
                                        + " for key:" + key
                            )
                        }
                    }
                } else if (obj is JSONObject) {
                    // Nested objects convert recursively under the same rules; no depth limit is
                    // applied here.
                    bundle.putBundle(key, jsonToBundle(obj as JSONObject?))
                } else {
                    AdLog.warn("Unsupported type for key:$key")
                }
            }
            return bundle
        }

        /** Parses a JSONArray from an input stream reader. */
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun readJsonArray(reader: JsonReader): JSONArray {
            // The reader must stand at the start of an array. Nested arrays and objects recurse
            // through readJsonObject, and on return the reader stands just past the closing
            // bracket.
            val array = JSONArray()
            reader.beginArray()
            while (reader.hasNext()) {
                val type = reader.peek()
                if (JsonToken.BEGIN_ARRAY.equals(type)) {
                    array.put(readJsonArray(reader))
                } else if (JsonToken.BEGIN_OBJECT.equals(type)) {
                    array.put(readJsonObject(reader))
                } else if (JsonToken.BOOLEAN.equals(type)) {
                    array.put(reader.nextBoolean())
                } else if (JsonToken.NUMBER.equals(type)) {
                    // Every number is read as a double, so an integer 7 comes back as 7.0 and a
                    // long beyond 2^53 loses precision.
                    array.put(reader.nextDouble())
                } else if (JsonToken.STRING.equals(type)) {
                    array.put(reader.nextString())
                } else {
                    // NULL and any other token abort with IllegalStateException, which is neither
                    // of the declared exceptions, so a JSON null anywhere in the input fails the
                    // whole parse.
                    throw IllegalStateException("unexpected json token: $type")
                }
            }
            reader.endArray()
            return array
        }

        /** Parses a JSONObject from an input stream reader. */
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun readJsonObject(reader: JsonReader): JSONObject {
            val json = JSONObject()
            reader.beginObject()
            while (reader.hasNext()) {
                // The name is consumed before the value is peeked; the value token then picks the
                // branch under the same rules as readJsonArray.
                val name = reader.nextName()
                val type = reader.peek()
                if (JsonToken.BEGIN_ARRAY.equals(type)) {
                    json.put(name, readJsonArray(reader))
                } else if (JsonToken.BEGIN_OBJECT.equals(type)) {
                    json.put(name, readJsonObject(reader))
                } else if (JsonToken.BOOLEAN.equals(type)) {
                    json.put(name, reader.nextBoolean())
                } else if (JsonToken.NUMBER.equals(type)) {
                    // As in arrays, numbers become doubles; a repeated name is overwritten by put,
                    // so the last value wins.
                    json.put(name, reader.nextDouble())
                } else if (JsonToken.STRING.equals(type)) {
                    json.put(name, reader.nextString())
                } else {
                    throw IllegalStateException("unexpected json token: $type")
                }
            }
            reader.endObject()
            return json
        }

        /** Writes a JSONArray to an output stream writer. */
        @JvmStatic
        @Throws(IOException::class)
        fun writeJsonArray(writer: JsonWriter, value: JSONArray) {
            try {
                writer.beginArray()
                for (i in 0 until value.length()) {
                    // get returns the JSONObject.NULL sentinel for a JSON null, which reaches the
                    // throw below, so any null element makes the whole write fail.
                    val item = value.get(i)
                    if (item is String) {
                        writer.value(item)
                    } else if (item is Number) {
                        writer.value(item)
                    } else if (item is Boolean) {
                        writer.value(item)
                    } else if (item is JSONObject) {
                        writeJsonObject(writer, item)
                    } else if (item is JSONArray) {
                        writeJsonArray(writer, item)
                    } else {
                        throw JSONException("unable to write field: $item")
                    }
                }
                // If an exception is thrown earlier, the array is left open in the writer, and the
                // caller gets an IOException with partial output already written.
                writer.endArray()
            } catch (e: JSONException) {
                // Invalid JSON content is reported to callers as IOException.
                throw IOException(e)
            }
        }

        /** Writes a JSONObject to an output stream writer. */
        @JvmStatic
        @Throws(IOException::class)
        fun writeJsonObject(writer: JsonWriter, value: JSONObject) {
            try {
                writer.beginObject()
                val keys: Iterator<String> = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Keys are written in the order keys() yields them, so output order follows
                    // the JSONObject's own iteration order.
                    val item = value.get(key)
                    if (item is String) {
                        writer.name(key).value(item)
                    } else if (item is Number) {
                        writer.name(key).value(item)
                    } else if (item is Boolean) {
                        writer.name(key).value(item)
                    } else if (item is JSONObject) {
                        writeJsonObject(writer.name(key), item)
                    } else if (item is JSONArray) {
                        writeJsonArray(writer.name(key), item)
                    } else {
                        // Reached for JSONObject.NULL and any other type; whatever was written
                        // before this stays in the writer.
                        throw JSONException("unable to write field: $item")
                    }
                }
                writer.endObject()
            } catch (e: JSONException) {
                // Invalid JSON content is reported to callers as IOException.
                throw IOException(e)
            }
        }

        /**
         * Adds in Long, where the exact sum of two Ints always fits, then narrows; if narrowing
         * changes the value, the Int sum overflowed. For Int.MAX_VALUE + 1 the Long sum 2147483648
         * narrows to -2147483648, the two differ, and ArithmeticException is thrown.
         */
        @JvmStatic
        fun checkedAdd(a: Int, b: Int): Int {
            val result = a.toLong() + b
            val narrowed = result.toInt()
            if (result != narrowed.toLong()) {
                throw ArithmeticException(StringBuilderExt.concat("overflow: checkedAdd(", a, ", ", b, ")"))
            }
            return narrowed
        }

        /**
         * Returns the first index in [pos, limit) holding a date character, or with [invert] a
         * delimiter; [limit] when there is none.
         */
        @JvmStatic
        fun dateCharacterOffset(input: String, pos: Int, limit: Int, invert: Boolean): Int {
            // limit is exclusive and must not exceed input.length; a pos at or past limit returns
            // limit at once.
            var i = pos
            while (i < limit) {
                val c = input[i]
                // Date characters are control characters other than tab, characters from DEL
                // upward, ASCII digits and letters, and ':'; everything else, such as a space, a
                // comma or '-', is a delimiter.
                val dateCharacter = c < ' ' && c != '\t' || c >= '\u007f' || c in '0'..'9' ||
                        c in 'a'..'z' || c in 'A'..'Z' || c == ':'
                // With invert false this stops at the first date character, and with invert true
                // at the first delimiter. For "Ab, 12" it returns 0 when started from 0, and 2,
                // the comma, when started from 1 with invert true.
                if (dateCharacter == !invert) {
                    return i
                }
                i++
            }
            return limit
        }

        /** Compares two strings, ignoring the case of ASCII letters only. */
        @JvmStatic
        fun equalsIgnoreAsciiCase(a: String, b: String): Boolean {
            // Identical references return true before the length check; differing lengths return
            // false without a scan.
            val length = a.length
            if (a === b) {
                return true
            }
            if (length != b.length) {
                return false
            }
            for (i in 0 until length) {
                val c1 = a[i]
                val c2 = b[i]
                if (c1 != c2) {
                    // OR-ing 0x20 folds ASCII upper case onto lower case, and subtracting 97 maps
                    // a to z onto 0 to 25. Cast to Char, a negative result wraps to a large value,
                    // so one check against 26 rejects every non-letter: 'A' and 'a' both give 0
                    // and match, '@' gives -1 and wraps, and '[' gives 26, so neither matches '`'
                    // or '{'.
                    val letterIndex = ((c1.code or 0x20) - 97).toChar()
                    if (letterIndex >= '\u001a' || letterIndex != ((c2.code or 0x20) - 97).toChar()) {
                        return false
                    }
                }
            }
            return true
        }

        /**
         * Returns 2 when an AVC decoder covers the reference performance point, 1 when a decoder
         * reports performance points but none covers it, and 0 otherwise.
         */
        @JvmStatic
        fun getAvcPerformancePointCoverage(secure: Boolean): Int {
            // The Format is built only to get the normalized AVC MIME type and to ask CodecQuery
            // for an alternative type; if the MIME type comes back null, no decoder is queried and
            // the result is 0.
            try {
                val formatBuilder = FormatBuilder()
                formatBuilder.sampleMimeType = MimeTypes.normalizeMimeType("video/avc")
                val format = Format(formatBuilder)
                val mimeType = format.sampleMimeType
                if (mimeType != null) {
                    val decoderInfos = CodecQuery.getDecoderInfos(mimeType, secure, false)
                    val alternativeMimeType = CodecQuery.getAlternativeCodecMimeType(format)
                    // Decoders for the main MIME type come first in the combined list, so they are
                    // checked before decoders of the alternative type.
                    val alternativeDecoderInfos = if (alternativeMimeType == null) {
                        RegularImmutableList.EMPTY
                    } else {
                        CodecQuery.getDecoderInfos(alternativeMimeType, secure, false)
                    }
                    val builder = ImmutableList.builder<Any>()
                    builder.addAll(decoderInfos)
                    builder.addAll(alternativeDecoderInfos)
                    val allDecoderInfos = builder.build()
                    // The first decoder that reports a non-empty list of performance points
                    // decides the result; decoders with no capabilities, no video capabilities or
                    // no points are skipped.
                    for (i in 0 until allDecoderInfos.size) {
                        val capabilities = (allDecoderInfos[i] as CodecInfoEntry).capabilities
                        if (capabilities != null) {
                            val videoCapabilities = capabilities.videoCapabilities
                            if (videoCapabilities != null) {
                                val performancePoints = videoCapabilities.supportedPerformancePoints
                                if (performancePoints != null && performancePoints.isNotEmpty()) {
                                    PerformancePoints.initialize()
                                    val point = PerformancePoints.createPerformancePoint()
                                    for (j in 0 until performancePoints.size) {
                                        if (performancePoints[j].covers(point)) {
                                            return 2
                                        }
                                    }
                                    // Returns 1 without looking at later decoders, even if one of
                                    // them could cover the point.
                                    return 1
                                }
                            }
                        }
                    }
                }
            } catch (e: CodecException) {
                // Decoder lookup failed; report no coverage.
            }
            // Reached when no decoder reports performance points, when the MIME type is null, or
            // when the decoder lookup threw CodecException.
            return 0
        }

        /**
         * Maps each BeaconDetection field to a snake_case key, and those keys act as column names
         * wherever the values are inserted; a field without a line here is not stored.
         */
        @JvmStatic
        fun toContentValues(local: BeaconDetection): ContentValues {
            val values = ContentValues()
            values.put("uuid", local.uuid)
            values.put("major", local.major)
            values.put("minor", local.minor)
            values.put("address", local.address)
            values.put("last_detected", local.lastDetected)
            values.put("rssi", local.rssi)
            values.put("latitude", local.latitude)
            values.put("longitude", local.longitude)
            values.put("altitude", local.altitude)
            values.put("accuracy", local.accuracy)
            values.put("vertical_accuracy", local.verticalAccuracy)
            values.put("timelag", local.timelag)
            values.put("detected_distance", local.detectedDistance)
            values.put("beacon_id", local.beaconId)
            return values
        }

        /**
         * EdgeEffect reports its distance only from API 31; on older releases this returns 0
         * whatever the effect's state.
         */
        @JvmStatic
        fun getEdgeEffectDistance(effect: EdgeEffect): Float {
            if (Build.VERSION.SDK_INT >= 31) {
                return EdgeEffectApi31.getDistance(effect)
            }
            return 0.0f
        }

        /** Wraps the value into the range [0, 65536). */
        @JvmStatic
        fun wrapToUInt16(value: Int): Int {
            // Kotlin's % keeps the sign of the dividend, so a negative value leaves a remainder in
            // (-65536, 0), and adding 65536 lifts it into range. For -1 the remainder is -1 and
            // the result is 65535; for 70000 the result is 4464.
            val remainder = value % 65536
            if (remainder >= 0) {
                return remainder
            }
            return remainder + 65536
        }

        /**
         * On API 31 and up the platform reports how much of the pull it consumed; older releases
         * apply onPull and then report the whole deltaDistance as consumed.
         */
        @JvmStatic
        fun onPullEdgeEffectDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            if (Build.VERSION.SDK_INT >= 31) {
                return EdgeEffectApi31.onPullDistance(effect, deltaDistance, displacement)
            }
            EdgeEffectCompat.onPull(effect, deltaDistance, displacement)
            return deltaDistance
        }

        /** Parses a cookie expiry date from the first [limit] characters of [input]. */
        @JvmStatic
        fun parseExpires(limit: Int, input: String): Long {
            // pos always points at the start of a run of date characters, and each token runs up
            // to the next delimiter; tokens that match no pattern are ignored.
            var pos = dateCharacterOffset(input, 0, limit, false)
            val matcher = DateTimePatterns.TIME_PATTERN.matcher(input)
            var year = -1
            var hour = -1
            var dayOfMonth = -1
            var month = -1
            var minute = -1
            var second = -1
            while (pos < limit) {
                val end = dateCharacterOffset(input, pos + 1, limit, true)
                matcher.region(pos, end)
                // Each field is filled at most once, because its -1 sentinel guards its branch,
                // and patterns are tried in the order time, day of month, month, year; a token
                // goes to the first unfilled field whose pattern matches the whole token.
                if (hour == -1 && matcher.usePattern(DateTimePatterns.TIME_PATTERN).matches()) {
                    hour = matcher.group(1).toInt()
                    minute = matcher.group(2).toInt()
                    second = matcher.group(3).toInt()
                } else if (dayOfMonth == -1 && matcher.usePattern(DateTimePatterns.DAY_OF_MONTH_PATTERN).matches()) {
                    dayOfMonth = matcher.group(1).toInt()
                } else if (month == -1 && matcher.usePattern(DateTimePatterns.MONTH_PATTERN).matches()) {
                    val monthString = matcher.group(1).lowercase(Locale.US)
                    // The month number is the position of the matched lower-cased name within the
                    // month pattern's own text, divided by 4; calendar.set below subtracts 1, so
                    // this value is treated as one-based.
                    month = DateTimePatterns.MONTH_PATTERN.pattern().indexOf(monthString) / 4
                } else if (year == -1 && matcher.usePattern(DateTimePatterns.YEAR_PATTERN).matches()) {
                    year = matcher.group(1).toInt()
                }
                // Skips the delimiter at end and any delimiters after it; when no date character
                // is left, the result is limit and the loop ends.
                pos = dateCharacterOffset(input, end + 1, limit, false)
            }
            // Two-digit years are widened: 70 to 99 gain 1900 and 0 to 69 gain 2000. A missing
            // year stays -1 and fails the first require.
            if (year in 70..99) {
                year += 1900
            }
            if (year in 0..69) {
                year += 2000
            }
            // Each require throws IllegalArgumentException, so a missing or out-of-range field
            // fails the parse instead of producing a time.
            require(year >= 1601)
            require(month != -1)
            require(dayOfMonth in 1..31)
            require(hour in 0..23)
            require(minute in 0..59)
            require(second in 0..59)
            // Fields are set in UTC with milliseconds zeroed, so the result is a whole second in
            // epoch milliseconds.
            val calendar = GregorianCalendar(UtcZone.UTC)
            // In non-lenient mode timeInMillis throws IllegalArgumentException for combinations
            // that passed the range checks but do not exist, such as day 31 in a 30-day month,
            // instead of rolling into the next month.
            calendar.isLenient = false
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month - 1)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, second)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.timeInMillis
        }

        /** Reads the UI style configuration from the bundled asset; null when it cannot be read. */
        @JvmStatic
        fun loadUiConfig(context: Context): UiConfig? {
            // Any failure, from a missing asset through malformed JSON to a missing section, is
            // caught below and returns null, so callers get either a full UiConfig or none.
            val assetManager = context.resources.assets
            try {
                val stream = assetManager.open("bbui.json")
                val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192)
                // use closes the reader, and with it the asset stream, even when reading throws.
                val content = reader.use { it.readText() }
                // The whole asset text is logged at debug level before it is parsed.
                Log.d("UiUtil", "bbui.json:[$content]")
                val json = JSONObject(content)
                // The terms and rich_push sections are both required: getJSONObject throws when
                // either is missing or is not an object.
                val termsJson = json.getJSONObject("terms")
                @Suppress("UNUSED_VARIABLE")
                val tag = Constants.TAG
                val titleBgColor = AppUtils.getStringOrNull("title_bg_color", termsJson)
                val titleTextColor = AppUtils.getStringOrNull("title_text_color", termsJson)
                val titleTextSize = AppUtils.getIntOrNull("title_text_size", termsJson)
                val agreeBgColor = AppUtils.getStringOrNull("agree_bg_color", termsJson)
                val agreeTextColor = AppUtils.getStringOrNull("agree_text_color", termsJson)
                val notAgreeBgColor = AppUtils.getStringOrNull("not_agree_bg_color", termsJson)
                val notAgreeTextColor = AppUtils.getStringOrNull("not_agree_text_color", termsJson)
                val buttonTextSize = AppUtils.getIntOrNull("button_text_size", termsJson)
                val contentBgColor = AppUtils.getStringOrNull("content_bg_color", termsJson)
                val contentTextColor = AppUtils.getStringOrNull("content_text_color", termsJson)
                val contentTextSize = AppUtils.getIntOrNull("content_text_size", termsJson)
                val scrollTextColor = AppUtils.getStringOrNull("scroll_text_color", termsJson)
                val scrollTextBgColor = AppUtils.getStringOrNull("scroll_text_bg_color", termsJson)
                val scrollTextSize = AppUtils.getIntOrNull("scroll_text_size", termsJson)
                val terms = TermsStyle(
                    titleBgColor, titleTextColor, titleTextSize, agreeBgColor, agreeTextColor,
                    notAgreeBgColor, notAgreeTextColor, buttonTextSize, contentBgColor, contentTextColor,
                    contentTextSize, scrollTextColor, scrollTextBgColor, scrollTextSize
                )
                val richPushJson = json.getJSONObject("rich_push")
                val closeBgColor = AppUtils.getStringOrNull("close_bg_color", richPushJson)
                val closeTextColor = AppUtils.getStringOrNull("close_text_color", richPushJson)
                // button_text_size is read from each section separately, so the terms and rich
                // push buttons can have different sizes.
                val richPushButtonTextSize = AppUtils.getIntOrNull("button_text_size", richPushJson)
                val richPush = RichPushStyle(closeBgColor, closeTextColor, richPushButtonTextSize)
                return UiConfig(terms, richPush)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w("UiUtil", "bbui.json ERROR: " + e.message)
                return null
            }
        }

        /** Registers (or, without an api, clears) the SslCertificate message handlers. */
        @JvmStatic
        fun setUpSslCertificateMessageHandlers(binaryMessenger: BinaryMessenger, api: SslCertificateApi?) {
            // The codec comes from the api's registrar when there is one, and is a fresh
            // StandardCodec otherwise, including the null-api case where the channels are only
            // being cleared.
            val registrar = api?.registrar
            val codec: MessageCodec = if (registrar != null) {
                registrar.getCodec()
            } else {
                StandardCodec(4)
            }
            val getIssuedByChannel = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedBy", codec, null, 4
            )
            if (api != null) {
                // The integer passed with api selects which call the handler serves, 0 to 4 in
                // channel order, so it must stay paired with its channel name.
                getIssuedByChannel.setMessageHandler(SslCertificateHandler(api, 0))
            } else {
                // Setting a null handler removes any handler registered earlier on this channel,
                // so a call with a null api undoes an earlier registration.
                getIssuedByChannel.setMessageHandler(null)
            }
            val getIssuedToChannel = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getIssuedTo", codec, null, 4
            )
            if (api != null) {
                getIssuedToChannel.setMessageHandler(SslCertificateHandler(api, 1))
            } else {
                getIssuedToChannel.setMessageHandler(null)
            }
            val getValidNotAfterChannel = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotAfterMsSinceEpoch", codec, null, 4
            )
            if (api != null) {
                getValidNotAfterChannel.setMessageHandler(SslCertificateHandler(api, 2))
            } else {
                getValidNotAfterChannel.setMessageHandler(null)
            }
            val getValidNotBeforeChannel = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getValidNotBeforeMsSinceEpoch", codec, null, 4
            )
            if (api != null) {
                getValidNotBeforeChannel.setMessageHandler(SslCertificateHandler(api, 3))
            } else {
                getValidNotBeforeChannel.setMessageHandler(null)
            }
            val getX509CertificateChannel = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificate.getX509Certificate", codec, null, 4
            )
            if (api != null) {
                getX509CertificateChannel.setMessageHandler(SslCertificateHandler(api, 4))
                // Returns early so the clearing call below runs only for a null api.
                return
            }
            getX509CertificateChannel.setMessageHandler(null)
        }

        /**
         * Scans for the first ASCII capital before copying, so a string with none is returned as
         * the same instance without allocating; characters outside A to Z, including non-ASCII
         * letters, are left alone.
         */
        @JvmStatic
        fun toLowerCaseAscii(s: String): String {
            val length = s.length
            var i = 0
            while (i < length) {
                val c = s[i]
                if (c in 'A'..'Z') {
                    // The copy starts at the first capital and the inner loop continues from that
                    // index, so earlier characters are not checked again.
                    val chars = s.toCharArray()
                    while (i < length) {
                        val current = chars[i]
                        if (current in 'A'..'Z') {
                            // XOR with 0x20 flips an ASCII letter's case bit: 'A' (65) becomes 'a'
                            // (97).
                            chars[i] = (current.code xor 0x20).toChar()
                        }
                        i++
                    }
                    return String(chars)
                }
                i++
            }
            return s
        }

        /**
         * Works like toLowerCaseAscii: returns s itself when it has no ASCII lower-case letter,
         * and otherwise a copy in which only a to z are raised.
         */
        @JvmStatic
        fun toUpperCaseAscii(s: String): String {
            val length = s.length
            var i = 0
            while (i < length) {
                val c = s[i]
                if (c in 'a'..'z') {
                    val chars = s.toCharArray()
                    while (i < length) {
                        val current = chars[i]
                        if (current in 'a'..'z') {
                            // Here XOR with 0x20 clears the case bit: 'a' (97) becomes 'A' (65).
                            chars[i] = (current.code xor 0x20).toChar()
                        }
                        i++
                    }
                    return String(chars)
                }
                i++
            }
            return s
        }

        /** Packs an exception into the [code, message, details] reply list. */
        @JvmStatic
        fun wrapError(exception: Throwable): ArrayList<Any?> {
            // The list always holds three entries, code, message and details, in that order.
            val result = ArrayList<Any?>(3)
            if (exception is ExceptionWithCode) {
                // An ExceptionWithCode supplies its own code and message and gets null details.
                result.add(exception.code)
                result.add(exception.message)
                result.add(null)
                return result
            }
            // Any other throwable uses toString as the code, its simple class name as the message,
            // and its cause plus full stack trace as the details.
            result.add(exception.toString())
            result.add(exception.javaClass.simpleName)
            result.add("Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
            return result
        }

        /**
         * Checks only indices 0 until length and throws for the first null found; a length beyond
         * array.size ends in ArrayIndexOutOfBoundsException once the loop passes the last slot,
         * unless a null comes first.
         */
        @JvmStatic
        fun checkElementsNotNull(length: Int, array: Array<Any?>) {
            for (i in 0 until length) {
                if (array[i] == null) {
                    // Sizes the builder for the nine characters of "at index " plus the index's
                    // digits; for index 12 that is 2 + 9 = 11.
                    val capacity = i.toString().length + 9
                    val message = CommonUtils.joinWithPrefix(i, "at index ", StringBuilder(capacity))
                    throw NullPointerException(message)
                }
            }
        }

        /**
         * The reader must stand at the start of an array and is left just past its end.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readStringList(reader: JsonReader): ArrayList<String> {
            val list = ArrayList<String>()
            reader.beginArray()
            while (reader.hasNext()) {
                // nextString also accepts a number token and returns its text, but a null, an
                // object or a nested array throws IllegalStateException and leaves the reader in
                // the middle of the array.
                list.add(reader.nextString())
            }
            reader.endArray()
            return list
        }
    }
}
