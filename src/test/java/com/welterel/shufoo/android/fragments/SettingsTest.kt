package com.welterel.shufoo.android.fragments

import android.content.ContentValues
import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.ListView
import com.welterel.shufoo.android.LaunchActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.dao.ShufooDBAccessor
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.logic.TodayDeliveryTimeLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.StubServer

/** Settings: the today-flyer notification hour (sent to the push server, then kept) and the full data reset. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun chosenNotificationHourIsRegisteredAndKeptOnBack() {
        // opened over the Favorite tab, as from the settings reached there
        val activity = openShell(2)
        TransitionHelper.addTodayChirashiSettingFragment(activity.supportFragmentManager, R.id.noFooterFragmentRoot)
        waitFor("the hour list") { activity.findViewById<ListView>(R.id.listViewTodayDelivery) != null }
        activity.findViewById<ListView>(R.id.listViewTodayDelivery).performItemClick(null, 2, 2L)   // ７時台

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

        // row 2 is sent as position 3 and stored as hour 3 + 7
        waitFor("the stored hour") { TodayDeliveryTimeLogic().getDeliveryHour(activity)?.deliveryTime == 10 }
        assertTrue(StubServer.requests().any { it.contains("regist_userdata_android") })
    }

    @Test
    fun dataResetDeletesTheDatabaseAndRestartsFromTheSplash() {
        val activity = openShell()
        ShufooDBAccessor.getWritableDatabase().insert(Favorite.TABLE_NAME, null,
            ContentValues().apply { put(Favorite.SHOP_ID, "1001"); put(Favorite.SHOP_NAME, "Green Mart Shinjuku"); put(Favorite.INDEX, 1) })
        activity.supportFragmentManager.beginTransaction().add(R.id.noFooterFragmentRoot, SettingFragment()).commitNow()

        activity.findViewById<android.view.View>(R.id.layoutCacheClear).performClick()
        // "はい" is the dialog's negative button
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        waitFor("the restart") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LaunchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertFalse(activity.getDatabasePath("Shufoo.db").exists())
    }
}
