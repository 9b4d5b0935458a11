/*
 * Hands out one shared BeaconDbHelper, creating it on first use while locking
 * BeaconDbHelper.openLock.
 */
package app.storage

import android.content.Context
import app.beacon.BleController

internal class BeaconDbProvider {
  val syncLock = Any()

  companion object Db {
    var appContext: Context? = null
    var instance: BeaconDbProvider? = null
    val dbLock = BleController(13)

    fun getDatabase(provider: BeaconDbProvider): BeaconDbHelper {
      val lock = BeaconDbHelper.openLock
      // appContext must be assigned before the first call, otherwise the !! throws
      // NullPointerException.
      val context = appContext!!
      val existing = synchronized(lock) { BeaconDbHelper.instance }
      if (existing == null) {
        // Double-checked creation of the shared helper
        synchronized(lock) {
          var created = BeaconDbHelper.instance
          if (created == null) {
            // Version 8 here must equal the highest step in onUpgrade.
            created = BeaconDbHelper(context, "baeconbank_sdk.db", null, 8)
            BeaconDbHelper.instance = created
          }
          return created
        }
      }
      return existing
    }
  }
}
