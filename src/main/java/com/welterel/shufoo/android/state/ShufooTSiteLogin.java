/*
 * Starts the T membership login and handles its result in a web view. run passes the member ID
 * from MyPageLogic to TSiteManager.openLogin when one exists. The static handleTLogin takes the
 * pending status from TLoginStatus.popStatus. Status 2 shows the stored message in a dialog that
 * closes itself. A completed login loads the completion page, and bakeTCookies writes the token
 * and a new-coupon count of 0 into cookies.
 */
package com.welterel.shufoo.android.state;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.logic.TLoginStatus;
import com.welterel.shufoo.android.util.TSiteManager;

public class ShufooTSiteLogin implements SchemeRunner {

    private ShufooBaseWebFragment mFragment;

    public ShufooTSiteLogin(ShufooBaseWebFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        MyPageLogic              logic    = new MyPageLogic(mFragment.getActivity());
        String memberID = logic.getMemberID();
        // 会員IDを取得できた際には、APIへ渡す
        if(memberID != null){
            TSiteManager.Companion.openLogin(mFragment, memberID);
        }
    }

    public static void handleTLogin(Activity activity, WebView webView) {
        if (activity == null) {
            return;
        }

        // A status other than 2 with no completed login leaves the web view untouched.
        TLoginStatus tlogin = TLoginStatus.getInstance();
        // 2: ログイン失敗
        if (2 == tlogin.popStatus()) {
            Common.showCloseLabelDialog(activity,
                    null,
                    tlogin.getMessage(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
            );
        } else if (tlogin.hasDone(activity)) {
            // 連携完了ページへ遷移
            webView.loadUrl("https://www.flyer-app.example/t/appwv/partners/tpoint/connect_comp/");
            // 新着クーポン数連携を立てる
            bakeTCookies(activity, 0);
        }
    }

    // T会員連携のcookieを設定する
    private static void bakeTCookies(Activity activity, int newArrivalCount) {
		if (activity == null) {
			return;
		}
		TLoginStatus loginStatus = TLoginStatus.getInstance();
		// The cookie token comes from TLoginStatus for this activity, the same status that
		// handleTLogin just found completed.
		CookieHelper.setTlsc(loginStatus.getTlsc(activity));

        // 新着クーポン数をcookie[tpoint_new_arrival_coupon]に連携
        CookieHelper.setTpointNewArrivalCoupon(newArrivalCount);
	}

    @Override
    public boolean isEnd() {
        return true;
    }

}
