/*
 * Returns the long under key, or -1 when either lookup yields null.
 */
package app.datastore

import d0.e_2
import t8.y_2

internal suspend fun JavaDataStore.readLong(key: e_2<Long>): Long {
    return y_2.e(dataStore.data)?.c(key) ?: -1L
}
