/*
 * Gathers unrelated static helpers: suspending on a Task, turning a host string into a canonical
 * ASCII form, parsing IPv6 literals, mapping a JSONObject onto ContentInfo, fetching an
 * AudioManager, parsing a JSON document, and decoding a bitmap rotated by its EXIF orientation.
 * canonicalizeHost hands any host containing a colon to parseIpv6Address and then re-renders the
 * 16 bytes with the longest zero run compressed. parseJson delegates the actual read to
 * readJsonElement, which relaxes reader strictness only for that read. The companion also holds
 * mutable shared state, notably audioManager, which getAudioManager updates under its lock.
 */
package app.common

import tasks.Task
import viewtag.ViewTagValue
import errors.DebugException
import checks.Assertions
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.AudioManager
import android.os.Looper
import android.view.View
import app.beacon.AppUtils
import com.google.gson.JsonElement
import prefs.Key
import exif.ExifReader
import exif.ExifTag
import constants.Constants
import netutil.UtcZone
import content.ContentInfo
import runnables.ContextRunnable
import org.json.JSONObject
import jsoncore.JsonParseError
import jsoncore.ReaderStrictness
import exceptions.ExceptionHelper
import jsonbind.JsonElementReader
import concurrent.Logger2
import concurrent.Waiter
import buffers.AddressBuilder
import listeners.CompletionListener
import jsonstream.JsonSyntaxError
import jsonstream.JsonTokenReader
import jsonstream.JsonTokenType
import executors.TaskExecutors
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.StringReader
import java.lang.reflect.Field
import java.net.IDN
import java.net.InetAddress
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

// note 공통 모음 로직
abstract class CommonUtils(@JvmField val kind: Int) {

    /**
     * With kind 1, the hash comes from the simple class name, so every instance of one subclass
     * with kind 1 hashes the same; any other kind keeps identity hashing.
     */
    override fun hashCode(): Int {
        return when (kind) {
            1 -> toString().hashCode()
            else -> super.hashCode()
        }
    }

    /**
     * For kind 1 the simple name is used; the !! throws for classes without a simple name, such as
     * anonymous objects.
     */
    override fun toString(): String {
        return when (kind) {
            1 -> this::class.simpleName!!
            else -> super.toString()
        }
    }

    abstract fun resolve(key: String, values: List<*>): List<*>

    abstract fun update(bytes: ByteArray, offset: Int, length: Int)

    companion object{
        @JvmField
        var defaultString: String = ""
        @JvmField
        var reflectedField: Field? = null
        @JvmField
        var reflectedFieldFetched: Boolean = false
        @JvmField
        var reflectedClass: Class<*>? = null
        @JvmField
        var reflectedClassFetched: Boolean = false
        @JvmField
        var secondReflectedField: Field? = null
        @JvmField
        var secondReflectedFieldFetched: Boolean = false
        @JvmField
        var thirdReflectedField: Field? = null
        @JvmField
        var thirdReflectedFieldFetched: Boolean = false

        // 완료된 작업은 바로 결과를 돌려주고, 아니면 완료될 때까지 중단한다
        @JvmStatic
        suspend fun awaitTask(task: Task): Any? {
            // For a task that has already finished, a stored exception wins over cancellation, and
            // cancellation wins over the result, so a failed task never yields a value.
            if (task.isComplete()) {
                val exception = task.getException()
                if (exception != null) {
                    throw exception
                }
                if (task.canceled) {
                    throw CancellationException("Task $task was cancelled normally.")
                }
                return task.getResult()
            }
            // An unfinished task suspends the caller; the continuation goes to a
            // CompletionListener registered on TaskExecutors.DIRECT, so the callback runs on
            // whichever thread completes the task.
            return suspendCancellableCoroutine { continuation ->
                task.addOnCompleteListener(TaskExecutors.DIRECT, CompletionListener(continuation))
            }
        }
        // All four key factories in this companion, this one included, build a Key from the name
        // in exactly the same way.
        @JvmStatic
        fun createIdentifierKey(name: String): Key {
            return Key(name)
        }
        @JvmStatic
        fun createNamedKey(name: String): Key {
            return Key(name)
        }
        @JvmStatic
        fun createStringKey(name: String): Key {
            return Key(name)
        }
        @JvmStatic
        fun canonicalizeHost(host: String): String? {
            // A colon can only appear in an IPv6 literal here, so the text (minus surrounding
            // brackets) goes to the IPv6 parser instead of IDN conversion.
            if (host.contains(":")) {
                // 콜론이 있으면 IPv6 등 :가 여러 개 생김
                // [::] 혹은 ::
                val inetAddress: InetAddress? =
                    if (host.startsWith("[") && host.endsWith("]")) {
                        parseIpv6Address(1, host.length - 1, host)
                    } else {
                        parseIpv6Address(0, host.length, host)
                    }
                // A malformed literal yields null rather than an exception.
                if (inetAddress == null) {
                    return null
                }
                val address = inetAddress.address // ipv6는 길이 16
                // The first loop finds the longest run of 16-bit zero groups; a run must cover at
                // least 4 bytes (two groups), so a single zero group is never compressed, and
                // because the comparison is strict the earliest of equally long runs wins.
                if (address.size == 16) {
                    // 0인 인덱스가 몇개인지 조사해서 얼만큼 압축할지 찾아냄
                    var longestIndex =
                        -1 // :0:0: 에서 :의 위치를 나타냄
                    var longestSize = 0
                    var i = 0
                    while (i < address.size) {
                        var lastIndex = i
                        // Both bytes of a group must be zero; lastIndex is always even, so
                        // lastIndex + 1 stays within the 16 bytes.
                        while (lastIndex < 16 && address[lastIndex].toInt() == 0 && address[lastIndex + 1].toInt() == 0) {
                            lastIndex += 2
                        }
                        if (lastIndex - i > longestSize && lastIndex - i >= 4) {
                            longestIndex = i
                            longestSize = lastIndex - i
                        }
                        // Jumps past the zero run plus the nonzero group that ended it, keeping
                        // the scan on group boundaries.
                        i = lastIndex + 2
                    }

                    // Example: bytes of 2001:db8:0:0:0:0:0:1 give longestIndex 4 and longestSize
                    // 10, so groups 0 and 1 are written, then '::' stands for bytes 4 to 13, then
                    // group 7 follows.
                    val buffer: AddressBuilder = AddressBuilder()
                    i = 0
                    while (i < address.size) {
                        if (i == longestIndex) {
                            buffer.appendChar(':'.code)
                            i += longestSize
                            // A zero run reaching the end needs a second colon so the text ends in
                            // '::'; an all-zero address becomes just '::'.
                            if (i == 16) {
                                buffer.appendChar(':'.code)
                            }
                        } else {
                            if (i > 0) {
                                buffer.appendChar(':'.code)
                            }
                            // Each group is rebuilt big-endian from its two bytes before being
                            // appended as hex.
                            buffer.appendHex(
                                0xffff and
                                        ((address[i].toInt() and 0xff) shl 8 or (address.get(i + 1)
                                            .toInt() and 0xff))
                            )
                            i += 2
                        }
                    }
                    return buffer.build()
                } else if (address.size == 4) {
                    // InetAddress.getByAddress turns an IPv4-mapped IPv6 address into a 4-byte
                    // Inet4Address, so such input comes back in dotted IPv4 form.
                    return inetAddress.hostAddress // IPv4 형식으로 변환
                } else {
                    throw AssertionError("Invalid IPv6 address: '$host'")
                }
            }

            try {
                // IDN.toASCII converts Unicode labels to their ASCII form and throws
                // IllegalArgumentException on invalid labels, caught below; Locale.US keeps
                // lowercasing free of locale-specific rules such as Turkish dotted i.
                val result = IDN.toASCII(host).lowercase(Locale.US) // 한글 => 영문
                if (result.isEmpty()) {
                    return null
                }
                // URL에 쓰지말아야 할 글자
                for (i in 0 until result.length) {
                    val c = result[i]
                    // Rejects control characters, DEL and anything non-ASCII, plus characters that
                    // delimit parts of a URL.
                    if (c.code <= 0x1f || c.code >= 0x7f
                        || " #%/:?@[\\]".indexOf(c) != -1
                    ) {
                        return null // 실패
                    }
                }
                return result // 성공
            } catch (e: IllegalArgumentException) {
                return null
            }
        }
        /**
         * Parses an IPV6 address. Returns null if the address is malformed.
         */
        @JvmStatic
        fun parseIpv6Address(pos: Int, limit: Int, input: String): InetAddress? {
            var pos = pos

            // b is the next byte to write, compress the byte offset where the '::' gap begins (-1
            // if none), and groupOffset the input index where the last hex group started, needed
            // if that group turns out to be IPv4.
            val address = ByteArray(16)
            var b = 0
            var compress = -1
            var groupOffset = -1

            while (pos < limit) {
                // A ninth group would overflow the 16 bytes.
                if (b == address.size) return null

                // Read a delimiter.
                if (pos + 2 <= limit && input.startsWith("::", pos)) {
                    // Compression "::" delimiter, which is anywhere in the input, including its
                    // prefix.
                    if (compress != -1) return null // Multiple "::" delimiters.
                    // b advances by 2 before compress is set, so '::' always stands for at least
                    // one zero group; '::1' writes 0001 at bytes 2 to 3, which are later moved to
                    // bytes 14 to 15.
                    pos += 2
                    b += 2
                    compress = b
                    // A trailing '::' ends the input with no group after it.
                    if (pos == limit) break
                } else if (b != 0) {
                    // Group separator ":" delimiter.
                    if (input.startsWith(":", pos)) {
                        // After the first group, every group must be preceded by ':'; at the very
                        // start (b == 0) no delimiter is read.
                        pos++
                    } else if (input.startsWith(".", pos)) {
                        // An embedded IPv4 address replaces the last group read.
                        var addressOffset = b - 2
                        val startOffset = addressOffset
                        var dotPos = groupOffset
                        while (dotPos < limit) {
                            if (addressOffset == address.size) return null
                            if (addressOffset != startOffset) {
                                if (input[dotPos] != '.') return null
                                dotPos++
                            }
                            var octet = 0
                            var digitPos = dotPos
                            while (digitPos < limit) {
                                val c = input[digitPos]
                                if (c < '0' || c > '9') break
                                // A zero octet followed by further digits is rejected, so '0' is
                                // allowed but '01' is not.
                                if (octet == 0 && dotPos != digitPos) return null // Leading zero.
                                octet = octet * 10 + (c - '0')
                                if (octet > 255) return null
                                digitPos++
                            }
                            if (digitPos - dotPos == 0) return null
                            address[addressOffset++] = octet.toByte()
                            dotPos = digitPos
                        }
                        // Exactly four octets must have been written, and the IPv4 part must end
                        // the address, hence the break below.
                        if (addressOffset != b + 2) return null
                        b += 2
                        break
                    } else {
                        return null
                    }
                }

                // Read a group, one to four hex digits.
                var groupValue = 0
                groupOffset = pos
                while (pos < limit) {
                    // 16진수 1 -> 10진수 1 success
                    // 16진수 A -> 10진수 10
                    // 16진수 F -> 10진수 15
                    // 16진수 Z -> 10진수 -1 fail
                    val hexDigit: Int = UtcZone.hexDigitValue(input[pos])
                    // hexDigitValue gives -1 for a non-hex character, which ends the group.
                    if (hexDigit == -1) break
                    // groupValue의 비트를 4번 쉬프트한 다음(0.. 10.. 01...) hexDigit 더함
                    groupValue = (groupValue shl 4) + hexDigit
                    pos++
                }
                val groupLength = pos - groupOffset
                // A group needs one to four hex digits; five digits could not fit in 16 bits.
                if (groupLength == 0 || groupLength > 4) return null // Group is the wrong size.

                // We've successfully read a group. Assign its value to our byte array.
                address[b++] = (0xff and (groupValue ushr 8)).toByte()
                address[b++] = (0xff and groupValue).toByte()
            }

            // All done. If compression happened, we need to move bytes to the right place in the
            // address.
            if (b != address.size) {
                // Fewer than 16 bytes is only legal when '::' supplies the missing groups.
                if (compress == -1) return null // Address didn't have compression or enough groups.
                // Example '1::2': bytes 0 to 1 hold 0001, compress is 4, bytes 4 to 5 hold 0002
                // and b is 6; the two bytes after compress move to 14 to 15, and bytes 4 to 13 are
                // zeroed.
                System.arraycopy(
                    address,
                    compress,
                    address,
                    address.size - (b - compress),
                    b - compress
                )
                Arrays.fill(
                    address,
                    compress,
                    compress + (address.size - b),
                    0.toByte()
                )
            }

            // getByAddress with a raw byte array performs no DNS lookup.
            return InetAddress.getByAddress(address)
        }
        @JvmStatic
        fun parseContentInfo(jsonObject: JSONObject?): ContentInfo? {
            // A null object gives null without touching the other helpers.
            if (jsonObject == null) {
                return null
            }
            try {
                val tag = Constants.TAG
                // Each field is read through the AppUtils opt helpers by its JSON name, taking the
                // '_android' variants of the URL and thumbnail fields.
                val contentId = AppUtils.optLong("content_id", jsonObject)
                val contentUrl = AppUtils.optString("content_url_android", jsonObject)
                val contentRichUrl = AppUtils.optString("content_rich_url_android", jsonObject)
                val contentImageUrl = AppUtils.optString("content_img_url_android", jsonObject)
                val title = AppUtils.optString("content_title", jsonObject)
                val contentMessage = AppUtils.optString("content_msg", jsonObject)
                val thumbnailIntent = AppUtils.optString("content_thumbnail_rect_android", jsonObject)
                val sendCategory = AppUtils.optInt("content_send_category", jsonObject)
                val sendDatetime = AppUtils.optString("content_send_datetime", jsonObject)
                val popupInterval = AppUtils.optInt("content_popup_interval", jsonObject)
                val userdeviceId = AppUtils.optLong("userdevice_id", jsonObject)
                val extra1 = AppUtils.optString("extra1", jsonObject)
                val extra2 = AppUtils.optString("extra2", jsonObject)
                val result: ContentInfo = ContentInfo(contentId, title, contentMessage, contentUrl, contentRichUrl, contentImageUrl, thumbnailIntent, sendCategory, sendDatetime, popupInterval, userdeviceId, extra1, extra2)
                return result
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
        @JvmField
        var audioManager: AudioManager? = null
        @JvmStatic
        @Synchronized
        fun getAudioManager(context: Context): AudioManager {
            val applicationContext = context.applicationContext
            if (applicationContext != null) {
                audioManager = null
            }
            if (audioManager == null) {
                // 루퍼가 없거나 메인 루퍼면 바로 가져오고, 그 외 루퍼 스레드에서는 백그라운드 실행기에서 가져와 기다린다
                var topologyThread = true
                val selfLooper = Looper.myLooper()
                if (selfLooper != null) {
                    val mainLooper = Looper.getMainLooper()
                    if (selfLooper !== mainLooper) {
                        topologyThread = false
                    }
                }
                if (topologyThread) {
                    audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                } else {
                    // The caller blocks on the waiter while still holding this method's lock; the
                    // return below needs audioManager to have been assigned before the waiter is
                    // released, or the !! throws.
                    val waiter: Waiter = Waiter()
                    val runnable = ContextRunnable(8, applicationContext, waiter)
                    Logger2.backgroundExecutor().execute(runnable)
                    waiter.await()
                }
            }
            return audioManager!!
        }
        @JvmStatic
        fun setViewTag(view: View, tag: ViewTagValue?) {
            // Using a resource id as the key keeps this value apart from the view's plain tag;
            // passing null stores null under that key.
            view.setTag(R.id.metadata_view_tag, tag)
        }
        @JvmStatic
        fun interleave(a: String, b: String): String {
            // a must be as long as b or exactly one character longer; for example 'ace' and 'bd'
            // give 'abcde'.
            val lengthDiff = a.length - b.length
            if (lengthDiff < 0 || lengthDiff > 1)
                throw IllegalArgumentException("Invalid input received")
            val sb = StringBuilder(a.length + b.length)
            for (i in 0 until a.length) {
                sb.append(a[i])
                if (b.length > i) {
                    sb.append(b[i])
                }
            }
            return sb.toString()
        }
        @JvmStatic
        @Throws(JsonParseError::class)
        fun parseJson(json: String) : JsonElement {
            var element: JsonElement
            var jsonReader = StringReader(json)
            try {
                var reader = JsonTokenReader(jsonReader)
                element = CommonUtils.readJsonElement(reader)
                // One element is read, and anything left after it, as in '1 2', is rejected,
                // unless the element is JSON null.
                if (!element.isJsonNull() && reader.peek() != JsonTokenType.END_DOCUMENT) {
                    throw JsonParseError("Did not consume the entire document.")
                }
            } catch (e5: JsonSyntaxError) {
                throw JsonParseError(e5)
            } catch (e6: IOException) {
                throw JsonParseError(e6)
            } catch (e7: NumberFormatException) {
                throw JsonParseError(e7)
            }
            return element
        }
        @JvmStatic
        fun readJsonElement(jsonReader: JsonTokenReader): JsonElement {
            val oldStrictness: ReaderStrictness = jsonReader.strictness
            // LEGACY_STRICT is relaxed to LENIENT only for this read; the finally block restores
            // the caller's strictness even when reading fails.
            if (oldStrictness == ReaderStrictness.LEGACY_STRICT) {
                jsonReader.setStrictness(ReaderStrictness.LENIENT)
            }
            try {
                return JsonElementReader.read(jsonReader)
            } catch (e4: StackOverflowError) {
                throw DebugException("Failed parsing JSON source: " + jsonReader + " to Json", e4)
            } catch (e5: OutOfMemoryError) {
                throw DebugException("Failed parsing JSON source: " + jsonReader + " to Json", e5)
            } finally {
                jsonReader.setStrictness(oldStrictness)
            }
        }
        @JvmStatic
        fun toByteChecked(value: Long): Byte {
            // The arithmetic shift keeps the sign, so only 0 to 255 passes; then 200 becomes the
            // byte -56.
            Assertions.checkRange("out of range: %s", value, (value shr 8) == 0L)
            // java 에서는 (byte) 값
            return value.toByte()
        }
        @JvmStatic
        @Throws(IOException::class)
        fun decodeBitmapWithOrientation(bytes: ByteArray, length: Int, maxResolution: Int): Bitmap {
            var decodeOpts: BitmapFactory.Options? = null
            // -1 means no size limit, so decodeOpts stays null and the full-size image is decoded.
            if (maxResolution != -1) {
                decodeOpts = BitmapFactory.Options()
                // The first pass reads only the dimensions, without allocating pixels.
                decodeOpts.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bytes, 0, length, decodeOpts)
                var maxDimension: Int = Math.max(decodeOpts.outWidth, decodeOpts.outHeight)
                decodeOpts.inJustDecodeBounds = false
                decodeOpts.inSampleSize = 1
                // The sample size doubles until the longer side fits; a 4000 px side with limit
                // 1024 gives 2000, then 1000, so inSampleSize is 4.
                while (maxDimension > maxResolution) {
                    decodeOpts.inSampleSize *= 2
                    maxDimension /= 2
                }
            }
            var bitmap: Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, length, decodeOpts)
            decodeOpts?.inSampleSize = 1
            if (bitmap == null) {
                throw ExceptionHelper.withMessage(IllegalStateException(), "Could not decode image data")
            }
            // 1 is the normal EXIF orientation, kept when the tag is missing or unreadable.
            var orientation = 1
            ByteArrayInputStream(bytes).use { stream ->
                val exifReader: ExifReader = ExifReader(stream)
                val orientationTag: ExifTag? = exifReader.getTag("Orientation")
                if (orientationTag != null) {
                    try {
                        orientation = orientationTag.getIntValue(exifReader.byteOrder)
                    } catch (ex: NumberFormatException) {
                        // Invalid orientation parameter.
                    }
                }
            }
            var rotDegree = 0
            // Orientations 3 and 4 rotate by 180, 5 and 8 by 270, and 6 and 7 by 90; any other
            // value, 1 and 2 included, leaves the bitmap as decoded.
            rotDegree = when (orientation) {
                3,
                4 -> 180
                5,
                8 -> 270
                6,
                7 -> 90
                else -> 0
            }
            if (rotDegree == 0) {
                return bitmap
            } else {
                // 반전되어있는 사진을 존재하는 방향성대로 뒤집는다
                val mat = Matrix()
                mat.postRotate(rotDegree.toFloat())
                // The rotation is applied by copying the pixels into a new bitmap through the
                // matrix, without filtering.
                return Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    mat,
                    false
                )
            }
        }
        @JvmStatic
        fun createLookupKey(name: String): Key {
            return Key(name)
        }
    }
}
