/*
 * Shows the service info screen, whose three rows each open a settings content page through
 * TransitionHelper. One flag blocks repeated taps. The first tap sets it and navigates, and later
 * taps are ignored until the flag is cleared. A back stack change clears it one second later, and
 * onResume clears it at once. The back stack listener is added in onResume and removed in onPause,
 * so it only fires while the screen is resumed.
 */
package com.welterel.shufoo.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler

class ShufooServiceInfoFragment : ShufooBaseFragment(), FragmentManager.OnBackStackChangedListener {

    /**
     * True from a handled tap until it is released by onBackStackChanged or onResume.
     */
    private var mProhibitClick: Boolean = false

    override fun onResume() {
        super.onResume()
        AnalyticsLogger.sendServiceInfoScreenLog(activity)

        activity?.supportFragmentManager?.apply {
            addOnBackStackChangedListener(this@ShufooServiceInfoFragment)
        }
        // Re-enables taps when the screen comes back, even if no back stack change released the
        // flag.
        mProhibitClick = false
    }

    override fun onPause() {
        super.onPause()
        activity?.supportFragmentManager?.apply {
            removeOnBackStackChangedListener(this@ShufooServiceInfoFragment)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shufoo_service_info, container, false)
    }

    override fun setupAppBar(handler: AppBarHandler?) {
        handler?.setupBackCloseAppBar("サービスについて")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.aboutShufoo).setOnClickListener {
            runProhibitChecked {
                TransitionHelper.callSettingContents(this, TransitionHelper.SettingContents.STATEMENT)
            }
        }
        view.findViewById<View>(R.id.aboutShufooPoint).setOnClickListener {
            runProhibitChecked {
                TransitionHelper.callSettingContents(this, TransitionHelper.SettingContents.INTRO)
            }
        }
        view.findViewById<View>(R.id.aboutShufooPointGuideline).setOnClickListener {
            runProhibitChecked {
                TransitionHelper.callSettingContents(this, TransitionHelper.SettingContents.GUIDELINE)
            }
        }
    }

    /**
     * FragmentManager.OnBackStackChangedListener
     */
    override fun onBackStackChanged() {
        if (mProhibitClick) {
            // The delay keeps taps blocked through the transition. If view is null nothing is
            // posted, and the flag stays set until the next onResume.
            view?.postDelayed({ mProhibitClick = false }, 1000L)
        }
    }

    override fun setHierarchy() {
        hierarchy = "second_"
    }

    // 連打防止: 実行中は次のクリックを無視する
    private fun runProhibitChecked(f: () -> Unit) {
        if (mProhibitClick) {
            return
        }
        // Set before f runs, so a tap arriving during the transition is already ignored.
        mProhibitClick = true
        f()
    }

    companion object {
        @JvmStatic
        fun newInstance(): ShufooServiceInfoFragment = ShufooServiceInfoFragment()
    }
}
