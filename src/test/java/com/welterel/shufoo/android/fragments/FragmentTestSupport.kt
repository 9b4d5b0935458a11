package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.welterel.shufoo.android.BaseFragmentActivity
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.welterel.shufoo.android.util.RemoteConfigManager
import androidx.preference.PreferenceManager
import com.welterel.shufoo.android.logic.LogicTest
import com.welterel.shufoo.android.entities.MyArea
import com.welterel.shufoo.android.logic.MyAreaLogic
import com.welterel.shufoo.android.services.MyFirebaseMessagingService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the stand-in server, gives this test's app a new process's state (LogicTest.app), then opens
 * the main shell as the app does, with the "Activity" extra that picks the first page.
 */
internal fun openShell(activityExtra: Int? = null, extras: Intent.() -> Unit = {}): BaseFragmentActivity {
    LogicTest.app()
    // LaunchActivity, which comes before the shell, makes the Remote Config manager of this process: it sets
    // the defaults (R.xml.remote_config_defaults) that the screens read, in the background
    RemoteConfigManager.shared = RemoteConfigManager()
    Launch.waitFor { Firebase.remoteConfig.getString("home_content_tab").isNotEmpty() }
    // a returning user (no first-run tour) whose device has a push token and a my area
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("key_7_2_2_first_running_", false).commit()
    MyFirebaseMessagingService.saveToken(RuntimeEnvironment.getApplication(), "token-1")
    MyAreaLogic().updateMyArea(RuntimeEnvironment.getApplication(), MyArea().apply { lat = 35.6896; lng = 139.7006 })
    val intent = Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity::class.java)
    // LaunchActivity always names the page; 0 is none of the special pages, so Home shows
    intent.putExtra("Activity", activityExtra ?: 0)
    intent.extras()
    return Robolectric.buildActivity(BaseFragmentActivity::class.java, intent).setup().get()
}

/** Every text shown under the view, in layout order. */
internal fun texts(view: android.view.View): List<String> = when (view) {
    is android.widget.TextView -> listOf(view.text.toString())
    is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The URLs last loaded by the web views under the view. */
internal fun loadedUrls(view: android.view.View): List<String> = when (view) {
    is android.webkit.WebView -> listOfNotNull(org.robolectric.Shadows.shadowOf(view).lastLoadedUrl)
    is android.view.ViewGroup -> (0 until view.childCount).flatMap { loadedUrls(view.getChildAt(it)) }
    else -> emptyList()
}

/** Turns the device: the shell is made again, as the system does on a rotation. */
internal fun turn(activity: BaseFragmentActivity): BaseFragmentActivity {
    val controller: ActivityController<BaseFragmentActivity> = ReflectionHelpers.getField(shadowOf(activity), "controller")
    return controller.recreate().get()
}
