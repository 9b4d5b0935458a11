/*
 * Writes one long value through u0_2.i and returns that call's result.
 */
package app.datastore

import d0.b_2
import d0.e_2
import u5.u0_2

internal suspend fun JavaDataStore.updateLong(key: e_2<Long>, value: Long): b_2 {
    return u0_2.i(dataStore) {
        it[key] = value
    }
}
