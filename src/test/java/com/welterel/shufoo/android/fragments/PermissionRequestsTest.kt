/*
 * Checks that runtime permissions are asked only when a step needs them. Each test opens the shell
 * with openShell, finds the permission request in Robolectric's shadow, and replies through
 * onRequestPermissionsResult, because no system dialog runs. If the permissions are granted, the
 * Bluetooth page gives way to Home and its stored flag is cleared. If location is denied, the
 * Kokochira setting stays off and the rationale text is shown.
 */
package com.welterel.shufoo.android.fragments

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.view.View
import android.widget.ListView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.dao.PopinfoDao
import com.welterel.shufoo.android.start.Launch
import com.welterel.shufoo.android.util.ModelUtil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Permission requests: asked when a job needs them; granted, the job goes on; denied, the reason is told. */
@RunWith(RobolectricTestRunner::class)
class PermissionRequestsTest {

    /**
     * This is the Robolectric application that both tests grant permissions on and read stored
     * settings from.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /** After the tour (location and notices allowed), the next launch shows the Bluetooth page; once allowed, Home shows. */
    @Test
    fun bluetoothPageAsksThenHomeShowsOnceGranted() {
        // Location and notices are granted as the tour would leave them, but the Bluetooth
        // permissions are not.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // This flag makes the next launch show the Bluetooth permission page.
        ModelUtil.saveBoolean(app, "key_should_bt_permission_request", true)
        val shell = openShell()
        // The page is added after the shell's first-page delay, so the test waits until it is
        // resumed.
        Launch.waitFor { Launch.find(shell.supportFragmentManager, PermissionRequestFragment::class.java)?.isResumed == true }
        val page = Launch.find(shell.supportFragmentManager, PermissionRequestFragment::class.java)!!
        assertTrue(loadedUrls(page.requireView()).single().endsWith("/contents/appli/v10/bluetooth/index.html"))

        // The page's next button is what triggers the permission request.
        page.requireView().findViewById<View>(R.id.next).performClick()
        val asked = shadowOf(shell).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.BLUETOOTH_SCAN))
        // The grant is also recorded in the shadow, so that later permission checks agree with the
        // result passed in.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        shell.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        // Home appearing in the tab container shows that the flow went on after the grant.
        Launch.waitFor { shell.supportFragmentManager.findFragmentById(R.id.tabFragmentBase) is HomeWebFragment }
        assertNull(Launch.find(shell.supportFragmentManager, PermissionRequestFragment::class.java))
        // readBoolean defaults to true here, so false proves that false was actually stored.
        assertFalse(ModelUtil.readBoolean(app, "key_should_bt_permission_request", true))
    }

    /** Kokochira on without the location permission: it is asked; denied, the reason shows and the setting stays off. */
    @Test
    fun deniedLocationLeavesKokochiraOffAndTellsWhy() {
        val shell = openShell()
        shell.goSetKokoChira()
        Launch.waitFor { shell.findViewById<ListView>(R.id.listViewPopinfo) != null }
        // Row 1 is the "use" choice, which needs location.
        shell.findViewById<ListView>(R.id.listViewPopinfo).performItemClick(null, 1, 1L)
        shell.findViewById<View>(R.id.settingButton).performClick()

        // No location permission was granted in this test, so choosing "use" must ask for it.
        val asked = shadowOf(shell).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shell.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })

        val why = app.getString(R.string.bg_location_perm_rationale)
        // The rationale is searched for anywhere in the window's text, so it does not matter which
        // view shows it.
        Launch.waitFor { texts(shell.window.decorView).contains(why) }
        assertFalse(PopinfoDao.getUsingPopinfo(app))
        // The settings screen stays open after a denial, so the user can try again.
        assertTrue(shell.supportFragmentManager.fragments.any { it is SetKokochiraFragment })
    }
}
