package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.view.View
import android.widget.ListView
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.dao.PopinfoDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Kokochira settings, opened from the web page's setting link: turning location notices on and off. */
@RunWith(RobolectricTestRunner::class)
class KokochiraSettingsTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun openSettings(shell: BaseFragmentActivity): ListView {
        shell.goSetKokoChira()
        Launch.waitFor { shell.findViewById<ListView>(R.id.listViewPopinfo) != null }
        return shell.findViewById(R.id.listViewPopinfo)
    }

    private fun settingsShown(shell: BaseFragmentActivity) =
        shell.supportFragmentManager.fragments.any { it is SetKokochiraFragment }

    private fun logSenderJob() = app.getSystemService(JobScheduler::class.java).getPendingJob(1000)

    @After
    fun tearDown() = Launch.geofencingAtRest()

    /** With location always allowed: "use" runs the device checks, stores the setting and starts geofencing; "don't use" stops it. */
    @Test
    fun turningNoticesOnStartsGeofencingAndOffStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val shell = openShell()
        val list = openSettings(shell)
        assertEquals(0, list.checkedItemPosition)
        list.performItemClick(null, 1, 1L)
        shell.findViewById<View>(R.id.settingButton).performClick()

        // the device checks first ask to turn Bluetooth on; the user agrees
        val askBluetooth = shadowOf(shell).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, askBluetooth.intent.action)
        shadowOf(shell).receiveResult(askBluetooth.intent, Activity.RESULT_OK, null)

        Launch.waitFor { !settingsShown(shell) }
        assertTrue(PopinfoDao.getUsingPopinfo(app))
        assertNotNull(logSenderJob())

        val again = openSettings(shell)
        assertEquals(1, again.checkedItemPosition)
        again.performItemClick(null, 0, 0L)
        shell.findViewById<View>(R.id.settingButton).performClick()
        Launch.waitFor { !settingsShown(shell) }
        assertFalse(PopinfoDao.getUsingPopinfo(app))
        assertNull(logSenderJob())
    }
}
