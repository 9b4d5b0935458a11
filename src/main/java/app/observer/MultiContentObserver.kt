/*
 * Routes Android content-change notifications to one of several targets, picking the reaction from
 * an integer type fixed at construction. Each secondary constructor pairs a target class with its
 * type, and onChange casts target back to that class, so a mismatched pair fails with
 * ClassCastException. Type values without a case of their own treat the target as a Brightness.
 */
package app.observer

import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import com.google.android.gms.internal.measurement.J1_2
import config.Config
import display.Brightness
import java.util.concurrent.atomic.AtomicBoolean
import widget.CursorAwareReadableDatabase

class MultiContentObserver(
    val target: Any,
    handler: Handler?,
    val type: Int
) : ContentObserver(handler) {
    /**
     * Handler() binds delivery to the constructing thread's Looper, so this constructor needs a
     * thread that has one.
     */
    constructor(database: CursorAwareReadableDatabase) : this(database, Handler(), TYPE_CURSOR)
    /**
     * With a null handler, onChange runs directly on whatever thread dispatches the change.
     */
    constructor(config: Config) : this(config, null, TYPE_CONFIG)
    constructor(loader: J1_2) : this(loader, null, TYPE_LOADER)

    /**
     * Returning true lets the content and cursor observers also receive changes they caused
     * themselves.
     */
    override fun deliverSelfNotifications() = when (type) {
        TYPE_CONTENT, TYPE_CURSOR -> true
        else -> super.deliverSelfNotifications()
    }

    override fun onChange(selfChange: Boolean) {
        when (type) {
            TYPE_CONTENT -> {
                super.onChange(selfChange)
                val c = target as ContentSource
                if(c.pending != null) c.refresh()
            }
            TYPE_CURSOR -> {
                val c = target as CursorAwareReadableDatabase
                // The requery is skipped when the database is disabled or the cursor is missing or
                // closed.
                if (c.isEnabled && c.cursor != null && c.cursor?.isClosed == false) {
                    c.requeryResult = c.cursor!!.requery()
                }
            }
            TYPE_CONFIG -> ((target as Config).flag as AtomicBoolean).set(true)
            TYPE_LOADER -> {
                val loader = target as J1_2
                synchronized(loader.f) {
                    loader.g = null
                    loader.c.run()
                }
                synchronized(loader) {
                    // Any registered listener makes this throw
                    val iterator = loader.h.iterator()
                    if (iterator.hasNext()) {
                        if (iterator.next() == null) throw NullPointerException()
                        throw ClassCastException()
                    }
                }
            }
            // Every other type watches the screen brightness
            else -> {
                super.onChange(selfChange)
                val b = target as Brightness
                b.context?.let {
                    try {
                        // The raw setting is scaled by maxBrightness, so a setting of 128 over 255
                        // gives about 0.50.
                        b.currentBrightness = Settings.System.getInt(it.contentResolver, Settings.System.SCREEN_BRIGHTNESS).toFloat() / b.maxBrightness
                        b.primaryCallback?.listener?.onChanged(b.brightnessLevel())
                        // The fallback callback hears the change only while no pending callback is
                        // set, and a missing setting skips both callbacks.
                        if(b.pendingCallback == null) b.fallbackCallback?.listener?.onChanged(b.brightnessLevel())
                    } catch (e: Settings.SettingNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    companion object {
        private const val TYPE_CONTENT = 0
        private const val TYPE_CURSOR = 1
        private const val TYPE_CONFIG = 2
        private const val TYPE_LOADER = 3
    }
}
