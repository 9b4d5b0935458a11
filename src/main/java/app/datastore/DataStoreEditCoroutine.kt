/*
 * Runs the edit through u0_2.i on dataStore while editing is true, and refuses to start while it
 * is already true, returning what u0_2.i returns.
 */
package app.datastore

import d0.b_2
import u5.u0_2

/**
 * Applies [logs] to the stored preferences, refusing nested edits on the same thread.
 */
internal suspend fun JavaDataStore.dataStoreEdit(logs: (b_2) -> Unit): b_2 {
    if (editing.get() == true) {
        throw IllegalStateException(
            "Don't call JavaDataStorage.edit() from within an existing edit() callback.\n"
                    + "This causes deadlocks, and is generally indicative of a code smell.\n"
                    + "Instead, either pass around the initial `MutablePreferences` instance, or don't "
                    + "do everything in a single callback. "
        )
    }

    editing.set(true)
    return try {
        u0_2.i(dataStore) { logs(it) }
    } finally {
        // Cleared in finally so that a failed edit still allows later edits; without it every
        // later call would throw.
        editing.set(false)
    }
}
