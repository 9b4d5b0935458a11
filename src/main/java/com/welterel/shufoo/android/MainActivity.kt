package com.welterel.shufoo.android

import app.beacon2.BbManager
import app.observer.BaseActivity
import app.popup.model.ContentInfo
import intents.ExtraCompat
import memodb.DatabaseHelper
import applog.LogCategory

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log

class MainActivity : BaseActivity() {
  companion object {
    const val DEFAULT_VALUE: Int = 0
  }

  var databaseHelper: DatabaseHelper? = null
  
  var pendingUrl: String = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Log.d("MainActivity", "onCreate")
    val helper = DatabaseHelper(
      this,
      "Shufoo.db",
      null,
      46
    )

    // The writable database is stored on the helper before the helper is published to
    // databaseHelper.
    helper.writableDatabase.let {
      helper.database = it
    }
    databaseHelper = helper

    val intent = this.intent

    val beaconId = intent.getLongExtra("BB_BeaconID", -1)
    Log.d("MainActivity", "onCreate beaconId: " + beaconId)
    // -1 is the default for an absent extra, so only intents carrying a beacon id are handled.
    if (beaconId > -1) {
      val content = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
              ExtraCompat.getParcelableContent(intent)
        } else {
              // The safe cast yields null on a type mismatch, which ends onCreate below.
              intent.getParcelableExtra<Parcelable>("BB_Content") as? ContentInfo
        } as ContentInfo?
      if (content == null) return
      content.url.let {
        if (it.isNotEmpty()) {
          // http and https URLs open externally and finish this activity; other non-empty URLs
          // wait in pendingUrl.
          if (it.startsWith("http")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
          } else {
            pendingUrl = it
          }
        }
      }
      // The view is logged whenever content is present, even after finish() was called above.
      val bbManager = BbManager.sharedConfig.getBbManager(applicationContext)
      bbManager.registerContentLog2(
        content.infoId,
        LogCategory.VIEW,
        beaconId,
        content.groupId,
        content.userGroupId,
      )

    }
  }
}
