/*
 * On each create, opens the database helper and then, when a beacon id is passed, reads the
 * ContentInfo extra. URLs starting with "http" are opened in an external view activity and the
 * activity finishes, while other non-empty URLs are kept in pendingUrl. A VIEW content log is then
 * registered with BbManager.
 */
package com.welterel.shufoo.android

import com.welterel.shufoo.android.dao.impl.ShufooDB
import jp.valnerio.entities.coordination.ContentInfo
import jp.valnerio.manager.BbManager
import jp.valnerio.enumurate.ContentLogCategory

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log

class MainActivity : ShufooBaseActivity() {
  companion object {
    const val DEFAULT_VALUE: Int = 0
  }

  var databaseHelper: ShufooDB? = null
  
  var pendingUrl: String = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Log.d("MainActivity", "onCreate")
    val helper = ShufooDB(this)

    // The database is opened for writing before the helper is published to databaseHelper.
    helper.writableDatabase
    databaseHelper = helper

    val intent = this.intent

    val beaconId = intent.getLongExtra("BB_BeaconID", -1)
    Log.d("MainActivity", "onCreate beaconId: " + beaconId)
    // -1 is the default for a missing extra, so an id of 0 still passes.
    if (beaconId > -1) {
      val content = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
              intent.getParcelableExtra("BB_Content", ContentInfo::class.java)
        } else {
              // Below API 34 the untyped lookup is cast safely, so an extra of another type yields
              // null.
              intent.getParcelableExtra<Parcelable>("BB_Content") as? ContentInfo
        }
      // Returning here skips the content log.
      if (content == null) return
      content.url.let {
        if (it.isNotEmpty()) {
          // This prefix also matches "https".
          if (it.startsWith("http")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            // finish() does not end this method, so the content log below is still registered.
            finish()
          } else {
            pendingUrl = it
          }
        }
      }
      val bbManager = BbManager.getInstance(applicationContext)
      bbManager.registerContentLog(
        content.id,
        ContentLogCategory.VIEW,
        beaconId,
        content.groupId,
        content.userGroupId,
      )

    }
  }
}
