package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import android.view.KeyEvent
import android.content.Context
import android.widget.ListView
import android.widget.TextView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.logic.TodayDeliveryTimeLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings: the today-flyer notification hour (sent to the push server, then kept); the data reset is in start/MainShellJobsTest. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun chosenNotificationHourIsRegisteredAndKeptOnBack() {
        // opened over the Favorite tab, as from the settings reached there
        val activity = openShell(2)
        TransitionHelper.addTodayChirashiSettingFragment(activity.supportFragmentManager, R.id.noFooterFragmentRoot)
        Launch.waitFor { activity.findViewById<ListView>(R.id.listViewTodayDelivery) != null }
        activity.findViewById<ListView>(R.id.listViewTodayDelivery).performItemClick(null, 2, 2L)   // ７時台

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

        // row 2 is sent as position 3 and stored as hour 3 + 7
        Launch.waitFor { TodayDeliveryTimeLogic().getDeliveryHour(activity)?.deliveryTime == 10 }
        assertTrue(Launch.requested("regist_userdata_android"))
    }

    /** A user of the old version whose setting kept no hour: the notification settings open on おまかせ. */
    @Test
    fun notificationSettingsOpenForAnHourMigratedFromTheOldVersion() {
        val activity = openShell(2)
        activity.getSharedPreferences(AllNoticeSettingFragment.PushMigration.KEY_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(AllNoticeSettingFragment.PushMigration.KEY_LEAVE_FLAG, false).commit()
        TransitionHelper.callNoticeSettingFragment(activity, null)
        Launch.waitFor { activity.findViewById<TextView>(R.id.todayDeliveryTime) != null }
        assertEquals("おまかせ", activity.findViewById<TextView>(R.id.todayDeliveryTime).text.toString())
    }
}
