/*
 * Runs UpdateCheck against the published update file and checks how the check ends. Its callback
 * gets the server date, a second value these tests ignore, and a first-run flag. In the second
 * test, the package's versionName is rewritten before the check reads it.
 */
package com.welterel.shufoo.android.helper

import com.welterel.shufoo.android.start.Launch
import androidx.preference.PreferenceManager
import com.welterel.shufoo.android.logic.LogicTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    /** The installed version is the newest published one: the check ends with the server time and no update. */
    @Test
    fun upToDateAppEndsTheCheckWithTheServerTime() {
        val app = LogicTest.app()
        var serverDate: Date? = null
        var ended = false
        var firstRun = true
        // ended is set last, so once the wait passes, the other captured values have already been
        // set.
        UpdateCheck(app) { date, _, first ->
            serverDate = date
            firstRun = first
            ended = true
        }
        Launch.waitFor { ended }

        assertNotNull(serverDate)
        assertFalse(firstRun)
        // The check records the installed version code in the default preferences under
        // "VersionCode".
        assertEquals(110, PreferenceManager.getDefaultSharedPreferences(app).getInt("VersionCode", 0))
        assertTrue(Launch.requested("/contents/update/appli/update_android.xml"))
    }

    /** An installed version of fewer parts ("1.1") is compared with the published 1.0.0 and 1.1.0 as 1.1.0: no update. */
    @Test
    fun shorterInstalledVersionEndsTheCheckWithNoUpdate() {
        val app = LogicTest.app()
        // Changes the versionName the check reads, through the shadow package info.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.1"
        var ended = false
        UpdateCheck(app) { _, _, _ -> ended = true }
        Launch.waitFor { ended }

        // No dialog means no update prompt was shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
