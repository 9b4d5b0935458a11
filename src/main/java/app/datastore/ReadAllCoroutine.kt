/*
 * Returns every stored entry, or an empty map when y_2.e yields null.
 */
package app.datastore

import d0.e_2
import t8.y_2

internal suspend fun JavaDataStore.readAll(): Map<e_2<*>, Any> {
    return y_2.e(dataStore.data)?.a() ?: emptyMap()
}
