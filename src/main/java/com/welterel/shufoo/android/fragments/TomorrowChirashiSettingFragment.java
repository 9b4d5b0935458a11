/*
 * Lets the user choose when the next day's flyer notification arrives: おまかせ, 20, 21 or 22 o'clock,
 * or オフ. init turns the stored TomorrowDeliveryTime into a checked row and keeps it in
 * mInitialPosition and mCheckedPosition, while list taps only update mCheckedPosition. Leaving
 * through the app bar back or close buttons or the hardware back button calls runTomorrowDelivery.
 * It sends a changed choice with PushDeliveryLogic.pushTomorrowDelivery, updates the stored
 * setting on success, and then runs the navigation passed as onEnd; an unchanged choice navigates
 * at once.
 */
package com.welterel.shufoo.android.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.entities.TomorrowDeliveryTime;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.logic.PushDeliveryLogic;
import com.welterel.shufoo.android.logic.TomorrowDeliveryTimeLogic;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;
import com.welterel.shufoo.android.viewparts.appbar.BackCloseHeader;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/*** 明日チラシサービス設定 ***/
public class TomorrowChirashiSettingFragment
        extends ShufooBaseFragment
        implements BaseFragmentActivity.OnBackButtonListener {
    /**
     * Row order fixes the codes used on save: row index + 1 is sent, so row 4 (オフ) becomes code 5.
     */
    private static final String [] DELIVERY_TIME_ITEMS_TM = { "おまかせ", "２０時台", "２１時台",
            "２２時台", "オフ"};

    private ListView mListViewDeliveryTm;

    /**
     * Kept from onCreateView so init can find the list in it.
     */
    View mView;

    private ProgressDialog progressDialog_;
    /**
     * Setting being edited; init replaces it with the loaded value, which may be null, so
     * runTomorrowDelivery recreates it before saving.
     */
    private TomorrowDeliveryTime deliveryTimeTm_ = new TomorrowDeliveryTime();

    /**
     * Row checked when the screen opened and row last tapped; both are -1 until init runs, and a
     * request is sent only when they differ.
     */
    private int mInitialPosition = -1;
    private int mCheckedPosition = -1;
    private final TomorrowDeliveryTimeLogic tomorrowDeliveryTimeLogic = new TomorrowDeliveryTimeLogic();

    @Override
    protected void setHierarchy() {
        hierarchy = "third_";
    }

    @Override
    public void setupAppBar(AppBarHandler appBarHandler) {
        super.setupAppBar(appBarHandler);

        if (appBarHandler != null) {
            BackCloseHeader header = appBarHandler.setupBackCloseAppBar(getString(R.string.title_tomorrow_chirashi));

            if (header != null && this.getFragmentManager() != null) {
                // Both header buttons call runTomorrowDelivery and navigate only in its onEnd, so
                // the move waits for the server reply or for the choice made in the error dialog.
                header.setOnCloseButtonClicked(() -> {
                    runTomorrowDelivery(() -> {
                        TransitionHelper.backToFragmentRoot(getActivity().getSupportFragmentManager());

                        return null;
                    });
                    return null;
                });

                header.setOnBackButtonClicked(() -> {
                    runTomorrowDelivery(() -> {
                        getActivity().getSupportFragmentManager().popBackStack();
                        return null;
                    });
                    return null;
                });
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Sends the screen-view log on every resume.
        AnalyticsLogger.sendTomorrowNotificationScreenLog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.setting_tomorrow_new_chirashi , container, false);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        mListViewDeliveryTm = (ListView)mView.findViewById(R.id.listViewTomorrowDeliveryTime);

        TomorrowDeliveryTime deliverytime = tomorrowDeliveryTimeLogic.getDeliveryHour(getActivity());
        // position_tm is a code with 0 for オフ, 1 for おまかせ and 2 to 4 for the hour rows; it stays 1
        // when nothing is stored.
        int position_tm = 1;
        deliveryTimeTm_ = deliverytime;

        if (deliverytime != null) {
            // Leave flag false with not-notice flag true is the off state; leave flag true with
            // not-notice flag false is the automatic time.
            if (!deliverytime.getLeaveFlagTm() && deliveryTimeTm_.getNotNoticeFlagTm()) {
                position_tm = 0;
            } else if (deliveryTimeTm_.getLeaveFlagTm() && !deliveryTimeTm_.getNotNoticeFlagTm()) {
                position_tm = 1;
            } else if (!deliveryTimeTm_.getLeaveFlagTm() && !deliveryTimeTm_.getNotNoticeFlagTm()) {
                // With both flags false the stored hour is decoded: above 1 it is reduced by 3,
                // the reverse of the + 3 in tomorrowDelivery, while 0 and 1 are used as codes
                // unchanged. Example: a stored 6 gives code 3 and row 2, ２１時台.
                position_tm = deliveryTimeTm_.getDeliveryTimeTm();
                if (1 < position_tm) {
                    position_tm -= 3;
                }
            } else {
                // Both flags true falls back to おまかせ.
                position_tm = 1;
            }
        }

        mListViewDeliveryTm = (ListView)mView.findViewById(R.id.listViewTomorrowDeliveryTime);
        ArrayAdapter<String> deliveryPeriodAdapter_tm = new ArrayAdapter<String>(getActivity() , R.layout.all_delivery_item , DELIVERY_TIME_ITEMS_TM);
        mListViewDeliveryTm.setAdapter(deliveryPeriodAdapter_tm);
        mListViewDeliveryTm.setSelector(R.drawable.cell);
        // In single-choice mode setItemChecked keeps one row marked at a time.
        mListViewDeliveryTm.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListViewDeliveryTm.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.notification_list_divider, null));
        mListViewDeliveryTm.setDividerHeight(2);
        mListViewDeliveryTm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                synchronized (this) {
                    // Only the tapped row is recorded; it is sent when the user leaves the screen.
                    mCheckedPosition = position;
                }
            }
        });

        // Code 0 selects the オフ row at index 4; code n selects row n - 1.
        if (position_tm == 0) {
            mInitialPosition = 4;
        } else {
            mInitialPosition = position_tm - 1;
        }

        // Starting the checked row equal to the initial row lets runTomorrowDelivery skip the
        // request when nothing changed.
        mCheckedPosition = mInitialPosition;
        mListViewDeliveryTm.setItemChecked(mInitialPosition, true);
    }

    /***
     * runTomorrowDelivery
     * 遷移の手前で実行される
     */
    private void runTomorrowDelivery(Function0<Unit> onEnd) {

        // Unchanged row: navigate immediately with no request.
        if (mInitialPosition == mCheckedPosition) {
            onEnd.invoke();
            return;
        }

        // Ensures the success callback has an object to set fields on.
        if (deliveryTimeTm_ == null) {
            deliveryTimeTm_ = new TomorrowDeliveryTime();
        }
        // Row + 1 is the code: row 0 sends 1, rows 1 to 3 send 2 to 4, and row 4 (オフ) sends 5.
        tomorrowDelivery(mCheckedPosition + 1, onEnd);
    }

    private void tomorrowDelivery(final int position_tm, Function0<Unit> onEnd) {
        // 通知時間
        if (deliveryTimeTm_ == null) {
            deliveryTimeTm_ = new TomorrowDeliveryTime();
            deliveryTimeTm_.setDeliveryTimeTm(tomorrowDeliveryTimeLogic.getDeliveryTimeAuto());
            deliveryTimeTm_.setLeaveFlagTm(true);
            deliveryTimeTm_.setNotNoticeFlagTm(false);
            deliveryTimeTm_.setDeliveryMinuteTm(tomorrowDeliveryTimeLogic.getDeliveryMinuteAuto());
        }

        // The progress dialog cannot be cancelled, so the user stays here until the callback
        // dismisses it.
        progressDialog_ = Common.showUnCancelableProgressDialog(getActivity());

        // 設定値を送信
        PushDeliveryLogic.pushTomorrowDelivery(getActivity(), position_tm, new PushDeliveryLogic.PushDeliveryListener() {
            @Override
            public void endRead(Exception e) {
                // The dialog is dismissed first on both success and failure.
                progressDialog_ = Common.endProgressDialog(progressDialog_);

                // If the fragment is detached when the reply arrives, nothing is stored and onEnd
                // is not run.
                if (getActivity() == null) {return;}

                // On failure, one dialog button runs onEnd without storing anything; the other
                // re-checks the row for this code and calls tomorrowDelivery again with the same
                // code and onEnd.
                if (e != null) {
                    // エラーダイアログ表示
                    Common.showUncancelableRetrySetting(getActivity(), "設定できませんでした", (DialogInterface dialog, int which) -> onEnd.invoke(),
                            (DialogInterface dialog, int which) -> {
                                if (position_tm != 0) {
                                    // Code n is row n - 1, so the row being retried is shown
                                    // checked while the new request runs; code 0 has no row by
                                    // this rule and is skipped.
                                    mListViewDeliveryTm.setItemChecked(position_tm - 1, true);
                                }

                                tomorrowDelivery(position_tm, onEnd);
                            });
                    return;
                }

                // 通知時間
                switch (position_tm) {
                    // Codes 0 and 5 both store the off state, keep the previous hour and minute,
                    // and check row 4.
                    case 0: // オフ
                        deliveryTimeTm_.setLeaveFlagTm(false);
                        deliveryTimeTm_.setNotNoticeFlagTm(true);
                        mListViewDeliveryTm.setItemChecked(4, true);
                        break;
                    // Code 1 stores the automatic hour and minute with the leave flag set.
                    case 1: // おまかせ
                        deliveryTimeTm_.setDeliveryTimeTm(tomorrowDeliveryTimeLogic.getDeliveryTimeAuto());
                        deliveryTimeTm_.setLeaveFlagTm(true);
                        deliveryTimeTm_.setNotNoticeFlagTm(false);
                        deliveryTimeTm_.setDeliveryMinuteTm(tomorrowDeliveryTimeLogic.getDeliveryMinuteAuto());
                        break;
                    case 5:
                        deliveryTimeTm_.setLeaveFlagTm(false);
                        deliveryTimeTm_.setNotNoticeFlagTm(true);
                        mListViewDeliveryTm.setItemChecked(4, true);

                        break;
                    // Codes 2 to 4 are stored as code + 3, so ２０時台 (code 2) is stored as 5, which
                    // init turns back into code 2.
                    default:    // その他指定時間
                        deliveryTimeTm_.setDeliveryTimeTm(position_tm + 3);
                        deliveryTimeTm_.setLeaveFlagTm(false);
                        deliveryTimeTm_.setNotNoticeFlagTm(false);
                        deliveryTimeTm_.setDeliveryMinuteTm(tomorrowDeliveryTimeLogic.getDeliveryMinuteAuto());
                }

                // 通知関連の情報を更新
                tomorrowDeliveryTimeLogic.updateDeliveryHour(getActivity(), deliveryTimeTm_);

                // onEnd runs after the local update, so navigation happens only once the new
                // setting is stored.
                onEnd.invoke();
            }
        });
    }

    /***
     * 戻るボタンを押下した場合
     */
    @Override
    public boolean onBackButtonPressed() {
        // Saving and popping are left to runTomorrowDelivery; true is returned at once, before the
        // pop happens in onEnd.
        runTomorrowDelivery(() -> {
            getActivity().getSupportFragmentManager().popBackStack();

            return null;
        });

        return true;
    }
}
