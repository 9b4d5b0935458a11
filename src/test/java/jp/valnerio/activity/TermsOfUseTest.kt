/*
 * Checks the terms-of-use flow for a key whose server config asks for consent. SdkTest.start
 * authorizes the key, then confirmTermsOfUse starts BbTermsActivity, which Robolectric builds from
 * the intent the shadow application recorded. One test taps the agree button and follows a
 * monitoring request made before the agreement. The other adds a bbui.json to the app's assets
 * through a temporary APK and checks the colour of the terms title bar.
 */
package jp.valnerio.activity

import android.content.res.AssetManager
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.TextView
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.start.Launch
import jp.valnerio.SdkTest
import jp.valnerio.enumurate.ResultStatusCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class TermsOfUseTest {

    @Test
    fun monitoringStartsOnlyOnceTheTermsAreAgreedAndStops() {
        // the stand-in's config for this key asks for the SDK's own consent
        val (manager, delegate) = SdkTest.start(SdkTest.CONSENT_KEY)
        manager.startMonitoring()
        // Before agreement the start request does not take effect, but it is not dropped: the
        // assertion after the tap finds monitoring running without a second startMonitoring call.
        assertFalse(manager.isMonitoring())

        manager.confirmTermsOfUse(isIgnoreIfAgreed = true, isShowNotAgreeBtn = false, isNeedScrollToAgreeBtn = false)
        // nextStartedActivity pops the oldest recorded start, so this is the intent
        // confirmTermsOfUse issued; if nothing was started it is null and the next line throws.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(BbTermsActivity::class.java.name, intent.component!!.className)
        // setup() drives the activity through create, start and resume, so the layout is inflated
        // and the buttons' visibility can be checked.
        val activity = Robolectric.buildActivity(BbTermsActivity::class.java, intent).setup().get()
        // without the reject button: only the agree button is there to tap
        assertFalse(activity.findViewById<Button>(R.id.rejectButton)!!.isShown)
        Launch.tap(activity.findViewById<Button>(R.id.acceptButton)!!)

        assertTrue(manager.isTermsAgreed())
        assertTrue(ResultStatusCode.BB_TERMS_AGREED in delegate.notifications)
        // the start asked for before the agreement goes ahead now
        assertTrue(manager.isMonitoring())

        // Stopping needs no agreement step and takes effect at once, as the next assertion shows.
        manager.stopMonitoring()
        assertFalse(manager.isMonitoring())
    }

    /** A bbui.json among the host app's assets styles the terms screen: the title bar takes its colour. */
    @Test
    fun theTermsScreenTakesItsStyleFromBbuiJson() {
        val (manager, _) = SdkTest.start(SdkTest.CONSENT_KEY)
        // A temporary zip with an assets/bbui.json entry becomes an extra asset source for the
        // app's AssetManager.
        val apk = File.createTempFile("bbui", ".apk")
        ZipOutputStream(FileOutputStream(apk)).use {
            it.putNextEntry(ZipEntry("assets/bbui.json"))
            it.write("{\n  \"terms\": {\"title_bg_color\": \"336699\"}\n}\n".toByteArray())
        }
        // addAssetPath is not public API, so it is reached by reflection; it runs before the
        // activity is built, so the added asset is already there when the screen is set up.
        AssetManager::class.java.getMethod("addAssetPath", String::class.java)
            .invoke(RuntimeEnvironment.getApplication().assets, apk.path)

        manager.confirmTermsOfUse(isIgnoreIfAgreed = true, isShowNotAgreeBtn = false, isNeedScrollToAgreeBtn = false)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(BbTermsActivity::class.java, intent).setup().get()
        val title = activity.findViewById<TextView>(R.id.textTitle)!!
        assertTrue(title.isShown)
        // The JSON gives six hex digits with no alpha; "336699" must come out as the opaque ARGB
        // value 0xFF336699, and the title background must be a ColorDrawable.
        assertEquals(0xFF336699.toInt(), (title.background as ColorDrawable).color)
    }
}
