/*
 * Bundles many small callback and factory roles in one open class, and all of it is stateless
 * except the type passed to the constructor. Three subtitle methods share the same nine MIME
 * types: supportsFormat answers for any format, while getCueReplacementBehavior and createParser
 * throw on every other type, so callers should check support first. select gets its two numbers
 * from the VersionSource it is given. The companion holds two process-wide instance slots and a
 * file-copy helper. Several members do nothing, or discard or rethrow what they receive.
 */
package media.core

import A4.OpenHelperCallback
import A4.OpenHelperConfiguration

import O1.VersionSelection

import P.TaggedText

import T1.OpenHelper
import T1.OpenHelperFactory

import T6.MethodReply

import U1.FrameworkOpenHelper

import U6.MethodHandler
import U6.MethodInvocation
import U6.MethodResult

import V0.DiscardingTrack
import V0.SeekIndex
import V0.TrackSink
import V0.TrackTarget

import Z.CorruptionCallback
import Z.DataCorruptionException

import a2.BbManager

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Bundle
import android.util.Base64
import android.util.Log

import androidx.lifecycle.Y
import androidx.lifecycle.b0_2

import com.google.android.gms.internal.ads.Kc
import com.google.android.gms.internal.ads.g2_2
import com.google.firebase.perf.session.SessionManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.nio.channels.FileChannel

import n4.ModuleVersions
import n4.VersionChooser
import n4.VersionSource

import o0.BasicModel

import org.maplibre.android.offline.OfflineManager

import p5.Creator

import q0.Format

import q7.InstanceProvider

import r9.VariantParser

import s1.SubtitleParser
import s1.SubtitleParserFactory

import s2.g_2

import t4.Checks
import t4.DefaultEntry
import t4.EventLogger
import t4.SharedSource
import t4.SharedSources
import t4.SourceWrapper

import u1.DvbSubtitleParser

import u5.Logger2

import w1.SsaSubtitleParser

import x1.SubripSubtitleParser

import y1.TtmlSubtitleParser

// Implements several small factory and callback interfaces; [type] selects the variant where it matters.
open class MediaFactory(@JvmField val type: Int) : MethodHandler, OpenHelperFactory, TrackSink, InstanceProvider,
    CorruptionCallback, VersionSource, VersionChooser, b0_2, Creator, SubtitleParserFactory, EventLogger {

    /**
     * Ignores the Kc argument and fixes type to 4, so create() takes its non-28 branch.
     */
    constructor(kc: Kc) : this(4)

    companion object {
        // Static and null until assigned; every reader shares it and must handle null.
        @JvmField
        var sharedInstance: MediaFactory? = null

        @JvmField
        var alternateInstance: MediaFactory? = null

        // Replaces the destination's contents with a full copy of the source through file
        // channels.
        @JvmStatic
        @Throws(IOException::class)
        fun copyDatabaseFile(source: File, destination: File) {
            val companion = OfflineManager.d
            // An existing destination skips creation, and FileOutputStream then truncates it
            // before the copy.
            if (!destination.exists() && !destination.createNewFile()) {
                throw IOException("Unable to copy database file for merge.")
            }
            var sourceChannel: FileChannel? = null
            var targetChannel: FileChannel? = null
            try {
                val input = FileInputStream(source).channel
                sourceChannel = input
                val output = FileOutputStream(destination).channel
                targetChannel = output
                // A single call asks for input.size() bytes, starting at destination position 0.
                output.transferFrom(input, 0L, input.size())
            } catch (e: Throwable) {
                sourceChannel?.close()
                targetChannel?.close()
                if (e is IOException) {
                    throw IOException(String.format("Unable to copy database file for merge. %s", e.message))
                }
                throw e
            }
            // This is the success path, and both channels are non-null here.
            sourceChannel?.close()
            targetChannel?.close()
        }
    }

    /**
     * These TrackSink callbacks ignore their input.
     */
    override fun endTracks() {}

    override fun seekMap(seekIndex: SeekIndex) {}

    /**
     * Every track id gets a new DiscardingTrack, so its samples are dropped.
     */
    override fun track(id: Int, trackType: Int): TrackTarget = DiscardingTrack()

    /**
     * Returns a new BasicModel for any requested class.
     */
    override fun a(modelClass: Class<*>): Y = BasicModel()

    /**
     * Type 28 yields a new DefaultEntry. Every other type, for example 4 from the Kc constructor,
     * wraps SharedSources.shared after Checks.checkNotNull.
     */
    override fun create(): Any = when (type) {
        28 -> DefaultEntry()
        else -> {
            val shared: SharedSource = SharedSources.shared
            Checks.checkNotNull(shared)
            SourceWrapper(shared)
        }
    }

    override fun remoteVersion(context: Context, moduleId: String, forceStaging: Boolean): Int =
        ModuleVersions.remoteVersion(context, moduleId, forceStaging)

    /**
     * Returns 2 for dvbsubs, pgs, x-mp4-vtt, tx3g and vobsub, and 1 for vtt, ssa, subrip and ttml.
     */
    override fun getCueReplacementBehavior(format: Format): Int {
        val mimeType = format.sampleMimeType
        if (mimeType != null) {
            when (mimeType) {
                "application/dvbsubs", "application/pgs", "application/x-mp4-vtt" -> return 2
                "text/vtt" -> return 1
                "application/x-quicktime-tx3g" -> return 2
                "text/x-ssa" -> return 1
                "application/vobsub" -> return 2
                "application/x-subrip", "application/ttml+xml" -> return 1
            }
        }
        // A null MIME type also lands here, and the message then reads "null".
        throw IllegalArgumentException("Unsupported MIME type: $mimeType")
    }

    override fun localVersion(context: Context, moduleId: String): Int = ModuleVersions.localVersion(context, moduleId)

    /**
     * Examples: local 3 and remote 5 give 1, local 5 and remote 5 give -1, and both 0 give 0.
     * Local 0 and remote 2 give 1. The remote version is always queried with forceStaging set to
     * true.
     */
    override fun select(context: Context, moduleId: String, versions: VersionSource): VersionSelection {
        val selection = VersionSelection()
        selection.localVersion = versions.localVersion(context, moduleId)
        val remote = versions.remoteVersion(context, moduleId, true)
        selection.remoteVersion = remote
        val local = selection.localVersion
        selection.selection = if (local == 0 && remote == 0) 0 else if (local >= remote) -1 else 1
        return selection
    }

    /**
     * Each field is cast to a non-null type, so a null or mistyped context, name or callback
     * throws here.
     */
    override fun create(configuration: OpenHelperConfiguration): OpenHelper = FrameworkOpenHelper(
        configuration.context as Context,
        configuration.name as String,
        configuration.callback as OpenHelperCallback,
        configuration.useNoBackupDirectory
    )

    /**
     * Passes the SessionManager singleton through Logger2.checkNotNull before returning it.
     */
    override fun get(): Any {
        val instance = SessionManager.getInstance()
        Logger2.checkNotNull(instance)
        return instance
    }

    /**
     * Never returns: the callback's caller receives the same exception it reported.
     */
    override fun onCorruption(exception: DataCorruptionException): Any = throw exception

    /**
     * Only the dvbsubs, tx3g, ssa and vobsub parsers receive the format's initializationData, and
     * the others are built without it.
     */
    override fun createParser(format: Format): SubtitleParser {
        val mimeType = format.sampleMimeType
        val initializationData = format.initializationData
        if (mimeType != null) {
            when (mimeType) {
                "application/dvbsubs" -> return DvbSubtitleParser(initializationData)
                "application/pgs" -> return g_2(23)
                "application/x-mp4-vtt" -> return BbManager(5)
                "text/vtt" -> return VariantParser(4)
                "application/x-quicktime-tx3g" -> return g2_2(initializationData, 1)
                "text/x-ssa" -> return SsaSubtitleParser(initializationData)
                "application/vobsub" -> return com.google.firebase.messaging.s_2(initializationData, 1)
                "application/x-subrip" -> return SubripSubtitleParser()
                "application/ttml+xml" -> return TtmlSubtitleParser()
            }
        }
        throw IllegalArgumentException("Unsupported MIME type: $mimeType")
    }

    // Serializes the list with Java serialization and returns it Base64-encoded.
    fun encodeList(list: List<*>): String {
        // Every element must be Serializable, or writeObject fails with an IOException that is
        // rethrown as RuntimeException. The flush pushes buffered object data into the byte stream
        // before it is read, and Base64.DEFAULT output contains line breaks.
        try {
            val stream = ByteArrayOutputStream()
            val objectStream = ObjectOutputStream(stream)
            objectStream.writeObject(list)
            objectStream.flush()
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Creates the shared OfflineManager.e lazily, under this instance's lock. After the first call
     * the context argument is unused.
     */
    @Synchronized
    fun getOfflineManager(context: Context): OfflineManager {
        if (OfflineManager.e == null) {
            OfflineManager.e = OfflineManager(context)
        }
        return OfflineManager.e!!
    }

    /**
     * Throws NameNotFoundException when the package is unknown. The returned array may be null.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(manager: PackageManager, packageName: String): Array<Signature>? =
        manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures

    /**
     * A null sequence gives false.
     */
    fun isTaggedText(sequence: CharSequence?): Boolean = sequence is TaggedText

    /**
     * Answers every call with a null reply. A result that is not a MethodReply throws
     * ClassCastException.
     */
    override fun onMethodCall(call: MethodInvocation, result: MethodResult) {
        (result as MethodReply).reply(null)
    }

    /**
     * A null MIME type gives false, so this is the check to make before the two methods that
     * throw.
     */
    override fun supportsFormat(format: Format): Boolean {
        val mimeType = format.sampleMimeType
        return mimeType == "text/x-ssa" || mimeType == "text/vtt" ||
            mimeType == "application/x-mp4-vtt" || mimeType == "application/x-subrip" ||
            mimeType == "application/x-quicktime-tx3g" || mimeType == "application/pgs" ||
            mimeType == "application/vobsub" || mimeType == "application/dvbsubs" ||
            mimeType == "application/ttml+xml"
    }

    /**
     * params is never read. A message is written only when DEBUG (3) logging is enabled for the
     * tag.
     */
    override fun logEvent(params: Bundle) {
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Skipping logging Crashlytics event to Firebase, no Firebase Analytics", null)
        }
    }
}
