/*
 * Opens the passbook list for a logged-in member after making sure the separate T membership login
 * is done. openPassbook returns without acting if the fragment has no activity, if its page has
 * not finished loading, or if the member is not logged in. If TLoginStatus already records a
 * login, the passbook opens at once. Otherwise the member ID goes to TSiteManager.callGetTlsc,
 * whose callback stores any token it gets back and then opens the passbook. On an error, a retry
 * dialog runs openPassbook again from the start.
 */
package com.welterel.shufoo.android.state;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.logic.TLoginStatus;
import com.welterel.shufoo.android.util.TSiteManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class ShufooPassBook implements SchemeRunner {

    ShufooBaseWebFragment mFragment;

    public ShufooPassBook(ShufooBaseWebFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        openPassbook();
    }

    private void openPassbook() {
        if ((mFragment.getActivity() == null) || !mFragment.mLoadEnded) {
            return;
        }

        final MyPageLogic              logic  = new MyPageLogic(mFragment.getActivity());
        if (!logic.isLogin()) {
            return;
        }
        final TLoginStatus loginStatus = TLoginStatus.getInstance();

        // T会員のログインを試みる
        // すでにログインしていれば通帳を表示する
        if (loginStatus.hasDone(mFragment.getActivity())) {
            setupPassbook();
            return;
        }

        // ログイン情報が取得できなければ何もしない
        String memberId = logic.getMemberID();
        if (TextUtils.isEmpty(memberId)) {
            return;
        }

        // T会員のログイン
        TSiteManager.callGetTlsc(memberId, new Function2<Exception, String, Unit>() {

            @Override
            public Unit invoke(Exception e, String tlsc) {
                // The callback does nothing once the fragment has no activity, because the steps
                // below need one.
                if (null == mFragment.getActivity()) {
                    return null;
                }

                if (null != e) {
                    Common.showRetry(mFragment.getActivity(), null, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openPassbook();
                        }
                    });
                    return null;
                }

                // An empty token is not recorded, but the passbook is still opened below.
                if (!TextUtils.isEmpty(tlsc)) {
                    loginStatus.succeeded(tlsc, mFragment.getActivity());
                }

                setupPassbook();
                return null;
            }
        });
    }

    private void setupPassbook() {
        // With no fragment manager there is nowhere to add the list, so nothing is shown.
        FragmentManager passbookManager = mFragment.getFragmentManager();
        if (passbookManager == null) {
            return;
        }

        TransitionHelper.addPassbookListFragment(passbookManager,R.id.tabFragmentBase);
    }

    @Override
    public boolean isEnd() {
        return true;
    }

}
