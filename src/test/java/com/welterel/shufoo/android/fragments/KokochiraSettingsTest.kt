package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ListView
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.dao.PopinfoDao
import com.welterel.shufoo.android.logic.CheckSettingsLogic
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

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

    /** Location always allowed and on, Bluetooth allowed. */
    private fun allowLocationAlwaysAndBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** The controller that runs the shell, for a lifecycle or configuration step of the shell alone. */
    private fun controllerOf(shell: BaseFragmentActivity): ActivityController<BaseFragmentActivity> =
        ReflectionHelpers.getField(shadowOf(shell), "controller")

    private fun logSenderJob() = app.getSystemService(JobScheduler::class.java).getPendingJob(1000)

    @After
    fun tearDown() = Launch.geofencingAtRest()

    /** With location always allowed: "use" runs the device checks, stores the setting and starts geofencing; "don't use" stops it. */
    @Test
    fun turningNoticesOnStartsGeofencingAndOffStopsIt() {
        allowLocationAlwaysAndBluetooth()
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

    /** Location off when "use" is chosen: the device checks lead to the location settings, the user turns it on there, and notices are on. */
    @Test
    fun locationTurnedOnFromTheChecksTurnsNoticesOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val shell = openShell()
        openSettings(shell).performItemClick(null, 1, 1L)
        shell.findViewById<View>(R.id.settingButton).performClick()
        val askBluetooth = shadowOf(shell).nextStartedActivityForResult
        shadowOf(shell).receiveResult(askBluetooth.intent, Activity.RESULT_OK, null)

        // the checks ask to turn location on; the user opens its settings, turns it on and comes back
        Launch.waitFor { shell.supportFragmentManager.fragments.any { it is CheckSettingsLogic.KokochiraDialogFragment && it.dialog != null } }
        val ask = shell.supportFragmentManager.fragments.first { it is CheckSettingsLogic.KokochiraDialogFragment } as CheckSettingsLogic.KokochiraDialogFragment
        Launch.tap((ask.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE))
        Launch.waitFor { shadowOf(shell).peekNextStartedActivityForResult() != null }
        val askLocation = shadowOf(shell).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, askLocation.intent.action)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(shell).receiveResult(askLocation.intent, Activity.RESULT_CANCELED, null)

        Launch.waitFor { !settingsShown(shell) }
        assertTrue(PopinfoDao.getUsingPopinfo(app))
        assertNotNull(logSenderJob())
    }

    /** The window is resized a little in split screen, which the shell takes without being made again: the screen shown still tells why when location is denied. */
    @Test
    fun resizedScreenStillTellsWhyLocationIsDenied() {
        val shell = openShell()
        openSettings(shell)
        val controller = controllerOf(shell)
        val resized = Configuration(shell.resources.configuration).apply { screenWidthDp -= 8 }
        // no size step is crossed, so the system hands the new size to the shell as it is (no change to remake it for)
        controller.configurationChange(resized, shell.resources.displayMetrics, 0)
        assertTrue(texts(shell.window.decorView).contains(app.getString(R.string.popinfoSettingNote)))

        shell.findViewById<ListView>(R.id.listViewPopinfo).performItemClick(null, 1, 1L)
        shell.findViewById<View>(R.id.settingButton).performClick()
        val asked = shadowOf(shell).lastRequestedPermission
        shell.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })

        val why = app.getString(R.string.bg_location_perm_rationale)
        Launch.waitFor { texts(shell.window.decorView).contains(why) }
        assertFalse(PopinfoDao.getUsingPopinfo(app))
        assertTrue(settingsShown(shell))
        // closed, so the next case's message is not kept waiting behind this one
        Launch.tap(shell.findViewById(R.id.snackbar_action))
        Launch.waitFor { !texts(shell.window.decorView).contains(why) }
    }

    /** "Don't use" is saved and the user leaves the app at once, before the screen closes: on return it closes. */
    @Test
    fun leavingBeforeTheScreenClosesClosesItOnReturn() {
        val shell = openShell()
        openSettings(shell)
        shell.findViewById<View>(R.id.settingButton).performClick()
        val controller = controllerOf(shell)
        controller.pause().stop()
        // the close waits 500 ms on a timer of its own
        Thread.sleep(700)
        shadowOf(Looper.getMainLooper()).idle()

        controller.start().resume()
        Launch.waitFor { !settingsShown(shell) }
        assertFalse(PopinfoDao.getUsingPopinfo(app))
    }

    /** The device is turned while Bluetooth is asked for: the answer comes back to the new screen without a crash, and the screen stays for another try. */
    @Test
    fun turningWhileBluetoothIsAskedKeepsTheScreen() {
        allowLocationAlwaysAndBluetooth()
        val shell = openShell()
        openSettings(shell).performItemClick(null, 1, 1L)
        shell.findViewById<View>(R.id.settingButton).performClick()
        val askBluetooth = shadowOf(shell).nextStartedActivityForResult
        val turned = turn(shell)
        Launch.waitFor { settingsShown(turned) }

        shadowOf(turned).callOnActivityResult(askBluetooth.requestCode, Activity.RESULT_OK, null)
        assertTrue(settingsShown(turned))
        assertFalse(PopinfoDao.getUsingPopinfo(app))
    }

    /** "Use" is chosen, the device is turned, then the setting button is tapped: the shown choice is the one taken, so location is asked for. */
    @Test
    fun choiceShownAfterTurningIsTheOneTaken() {
        val shell = openShell()
        openSettings(shell).performItemClick(null, 1, 1L)
        val turned = turn(shell)
        Launch.waitFor { settingsShown(turned) }
        assertEquals(1, turned.findViewById<ListView>(R.id.listViewPopinfo).checkedItemPosition)

        turned.findViewById<View>(R.id.settingButton).performClick()
        assertTrue(shadowOf(turned).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertTrue(settingsShown(turned))
    }
}
