/*
 * Builds the settings menu screen: onCreateView inflates the layout and wires each menu row to a
 * TransitionHelper call, hides the member-info row for logged-out users and shows the app version
 * at the bottom. As a second-level screen it gets a back/close app bar titled from a string
 * resource, and each onResume sends a menu screen analytics log.
 */
package com.welterel.shufoo.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;

public class SettingRootFragment extends ShufooBaseFragment {
	
	/**
	 * Root view inflated in onCreateView; setupContents looks up every row from it, so it must be
	 * assigned before setupView runs.
	 */
	View mView;

	@Override
	public void setupAppBar(AppBarHandler appBarHandler) {
		super.setupAppBar(appBarHandler);
		// Guards against a null handler, since getAppBarHandler in the base class returns null
		// when no AppBarHolder is attached.
		if (appBarHandler != null) {
			appBarHandler.setupBackCloseAppBar(getString(R.string.setting_header_main));
		}
	}

	@Override
	protected void setHierarchy() {
		hierarchy = HIERARCHY.SECOND;
	}

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsLogger.sendMenuScreenLog(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, container, savedInstanceState);

		mView = layoutInflater.inflate(R.layout.setting_main_view, container, false);

		setupView();

		return mView;
	}
	
	
	private void setupView() {
		setupContents();
	}

	private void setupContents() {
		View iv = mView.findViewById(R.id.editMemberInfoButton);
		// Login state is read only once, at view creation, so the row stays hidden even if the
		// user logs in while this view exists.
		if(new MyPageLogic(getActivity()).isLogin()){
			iv.setOnClickListener(v -> goMemberInfoSetting());
		} else {
			iv.setVisibility(View.GONE);
		}

		mView.findViewById(R.id.settingButton).setOnClickListener(v -> TransitionHelper.callSettingFragment(SettingRootFragment.this));
		
		mView.findViewById(R.id.menuFAQ).setOnClickListener(v -> TransitionHelper.callSettingContents(SettingRootFragment.this, TransitionHelper.SettingContents.HELP));

		mView.findViewById(R.id.menuContact).setOnClickListener(v -> TransitionHelper.callSettingContents(SettingRootFragment.this, TransitionHelper.SettingContents.CONTACT));

		mView.findViewById(R.id.menuAboutService).setOnClickListener(v -> TransitionHelper.callShufooServiceInfoFragment(SettingRootFragment.this));

		mView.findViewById(R.id.menuAgree).setOnClickListener(v -> TransitionHelper.callSettingContents(SettingRootFragment.this, TransitionHelper.SettingContents.AGREEMENT));
		
		String version = Common.getAppVer(getActivity());
		// On a test-server build the version text gets a prefix, so a version string v is shown as
		// "TestServer v".
		if (Constants.environmentFlag) {
			version = "TestServer " + version;	
		}
		TextView tv = (TextView) mView.findViewById(R.id.version);
		tv.setText(version);
	}

	private void goMemberInfoSetting() {
		TransitionHelper.callSettingContents(SettingRootFragment.this, TransitionHelper.SettingContents.MYMEMMODIFY);
	}

}
