/*
 * Rebuilds the contents of a single Toolbar for whichever screen is showing. Each setup variant
 * first makes the bar visible and removes all of its child views. It then inflates one header
 * layout into the bar and passes the activity and title to that header's createHeaderMenu. setup
 * picks the variant: with an empty back stack it builds the tab header, and otherwise it asks the
 * top back-stack fragment to call back into this handler. initialSetup saves today's date and, on
 * a new day, sets the notice and recipe badge flags before calling setup. Each setup method
 * returns early, or returns null, when the activity is null.
 */
package com.welterel.shufoo.android.viewparts.appbar

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.fragments.ShufooBaseFragment
import com.welterel.shufoo.android.util.DateUtil
import com.welterel.shufoo.android.util.Logger
import com.welterel.shufoo.android.util.ModelUtil

class AppBarHandler(private val activity: BaseFragmentActivity?, private val appBar: Toolbar) {
    companion object {
        @JvmStatic
        fun newInstance(activity: BaseFragmentActivity?, appBar: Toolbar): AppBarHandler = AppBarHandler(activity, appBar)
    }

    /**
     * Turns the notice and recipe badges on when the last login day differs from today,
     * then sets up the app bar.
     */
    fun initialSetup() {
        val today: String = DateUtil.getTodaysDate()
        // The "-1" default is read when no day has been saved yet. The check is plain string
        // inequality, so any change in the date string turns both badges on.
        if (today != ModelUtil.readString(activity, "key_last_login_day", "-1")) {
            ModelUtil.saveBoolean(activity, "key_notice_badge_on", true)
            ModelUtil.saveBoolean(activity, "key_recipe_badge_on", true)
        }
        // The day is saved after the comparison, so later calls on the same day leave the badge
        // flags as they are.
        ModelUtil.saveString(activity, "key_last_login_day", today)
        setup()
    }

    /**
     * Unlike setup, this builds the tab header whatever the back stack holds.
     */
    fun forceSetupTabAppBar() {
        activity?.run {
            setupTabAppBar()
        }
    }

    /**
     * Sets up the app bar for the fragment at the top of the back stack.
     */
    fun setup() {
        val nonNullActivity = activity ?: return
        val fm: FragmentManager = nonNullActivity.supportFragmentManager ?: return
        // Snag the last fragment in the fragment manager's stack
        val fragmentCount = fm.backStackEntryCount
        // An empty back stack means the root screen is showing, which always uses the tab header.
        if (fragmentCount == 0) {
            // It's the root
            setupTabAppBar()
            return
        }
        // The top entry is at index count - 1. Its name is then used as a fragment tag, so the
        // fragment must have been added with a tag equal to its back-stack name, or the lookup
        // gives null and the bar stays unchanged.
        val backStackEntry = fm.getBackStackEntryAt(fragmentCount - 1) ?: return
        val f = fm.findFragmentByTag(backStackEntry.name)
        // A fragment that is not a ShufooBaseFragment leaves the current bar untouched.
        if (f is ShufooBaseFragment) {
            Logger.debug("change AppBar on ${f.javaClass.simpleName}")
            // The fragment picks one of the setup methods below by calling back into this handler.
            f.setupAppBar(this)
        }
    }

    /**
     * Only GONE counts as no header; a bar that is INVISIBLE still reports a header.
     */
    fun isNoHeader(): Boolean {
        return appBar.visibility == View.GONE
    }

    fun setupNoHeader() {
        setAppBarVisibility(View.GONE)
    }

    fun reloadTabHeaderContent() {
        // When another header is showing, the tab header is not a child, the lookup gives null and
        // nothing is reloaded.
        val tabHeader: TabScreenHeader = appBar.findViewById(R.id.app_main_header) ?: return
        // reloadHeaderContent returns the visibility to apply, so it can hide or show the whole
        // bar.
        setAppBarVisibility(tabHeader.reloadHeaderContent(activity))
    }

    /**
     * Setting app bar.
     * @param title header title.
     */
    fun setupBackAppBar(title: String) {
        if (activity == null) {
            return
        }
        preSetupAppBar()
        // The layout is inflated without a parent and added as the only child, because
        // preSetupAppBar has just removed the previous header.
        appBar.addView(View.inflate(activity, R.layout.header_back, null))
        // header_back must be an id inside the inflated layout, because the lookup result is used
        // without a null check.
        appBar.findViewById<BackHeader>(R.id.header_back).createHeaderMenu(activity, title)
    }

    fun setupTabAppBar(): TabScreenHeader? {
        if (activity == null) {
            return null
        }
        preSetupAppBar()
        appBar.addView(View.inflate(activity, R.layout.app_main_header, null))
        val tabHeader: TabScreenHeader = appBar.findViewById(R.id.app_main_header)
        // The tab header's createHeaderMenu decides the final visibility, replacing the VISIBLE
        // set by preSetupAppBar.
        setAppBarVisibility(tabHeader.createHeaderMenu(activity))
        return tabHeader
    }

    fun setupBackCloseAppBar(title: String): BackCloseHeader? {
        if (activity == null) {
            return null
        }
        preSetupAppBar()
        appBar.addView(View.inflate(activity, R.layout.header_back_close, null))
        // This lookup is nullable, so a missing id returns null instead of configuring anything.
        val backCloseHeader: BackCloseHeader? = appBar.findViewById(R.id.header)
        backCloseHeader?.apply {
            createHeaderMenu(activity, title)
        }
        return backCloseHeader
    }

    /**
     * Setting app bar.
     * @param title header title.
     */
    fun setupCloseAppBar(title: String) {
        // Passes no close callback to SettingHeader.
        setupCloseAppBar(title, null)
    }

    fun setupCloseAppBar(title: String,
                         onCloseButtonClicked: (() -> Unit)?) {
        if (activity == null) {
            return
        }
        preSetupAppBar()
        appBar.addView(View.inflate(activity, R.layout.header_setting, null))
        appBar.findViewById<SettingHeader>(R.id.settingMainHeader)
                .createHeaderMenu(activity, title, onCloseButtonClicked)
    }

    /**
     * Setting app bar.
     * @param title header title.
     */
    fun setupFavoriteEditingAppBar(title: String,
                                   onBackButtonClicked: (() -> Unit)?,
                                   onEditButtonClicked: ((View) -> Unit)?): FavoriteEditingHeader? {
        if (activity == null) {
            return null
        }
        preSetupAppBar()
        appBar.addView(View.inflate(activity, R.layout.fav_setting_header, null))
        // The callbacks are forwarded as given, so null leaves the header's own handling in place.
        val favoriteSettingsHeader: FavoriteEditingHeader? = appBar.findViewById(R.id.favoriteEditingHeader)
        favoriteSettingsHeader?.apply {
            createHeaderMenu(activity, title, onBackButtonClicked, onEditButtonClicked)
        }
        return favoriteSettingsHeader
    }

    /**
     * setup my page header.
     * @param title header title
     */
    fun setupMyPageAppBar(title: String, onBackButtonClicked: (() -> Unit)?): WebPageHeader? {
        if (activity == null) {
            return null
        }
        preSetupAppBar()
        appBar.addView(View.inflate(activity, R.layout.my_page_header, null))
        val myPageHeader: WebPageHeader? = appBar.findViewById(R.id.mypageHeader)
        myPageHeader?.apply {
            createHeaderMenu(activity, title, onBackButtonClicked)
        }
        return myPageHeader
    }

    /**
     * before setup app bar.
     * remove all views and set visibility.
     */
    private fun preSetupAppBar() {
        // Every header is shown, including after setupNoHeader or a tab header that hid the bar.
        setAppBarVisibility(View.VISIBLE)
        // Removing every child drops the previous header together with the listeners it held.
        appBar.removeAllViews()
    }

    /**
     * Set appbar visibility.
     * @param visibility visibility to set.
     */
    private fun setAppBarVisibility(visibility: Int) {
        appBar.visibility = visibility
    }
}
