/*
 * Lets the user pick the hour at which the day's flyer notification arrives, from a single-choice
 * list of おまかせ, the hours 6 to 12, and オフ. init reads the stored TodayDeliveryTime, turns its
 * flags and hour into a list row, and keeps that row in both mInitialPosition and
 * mCheckedPosition; list taps only move mCheckedPosition. Nothing is sent while the screen is
 * open: the app bar back and close buttons and the hardware back button all go through
 * runTodayDelivery. It sends a changed choice to the server, stores it locally, and then runs the
 * navigation passed in as onEnd; an unchanged row navigates at once with no request.
 */
package com.welterel.shufoo.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.welterel.shufoo.android.entities.TodayDeliveryTime;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.logic.PushDeliveryLogic;
import com.welterel.shufoo.android.logic.TodayDeliveryTimeLogic;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;
import com.welterel.shufoo.android.viewparts.appbar.BackCloseHeader;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class TodayChirashiSettingFragment extends ShufooBaseFragment
        implements BaseFragmentActivity.OnBackButtonListener {
    /**
     * Row indexes are what init and runTodayDelivery translate to and from, so index 0 must stay
     * おまかせ and index 8 オフ; moving hour rows changes the hour value stored for them.
     */
    private static final String [] DELIVERY_TIME_ITEMS = { "おまかせ", "６時台", "７時台",
            "８時台", "９時台", "１０時台",
            "１１時台" , "１２時台","オフ"};

    private ListView mListViewTodayDelivery;

    private View mView;

    /**
     * Row checked when the screen opened and row last tapped; both are -1 until init runs, and
     * runTodayDelivery sends a request only when they differ.
     */
    private int mInitialPosition = -1;
    private int mCheckedPosition = -1;

    private final TodayDeliveryTimeLogic todayDeliveryTimeLogic = new TodayDeliveryTimeLogic();
    private ProgressDialog progressDialog_;
    /**
     * Setting being edited; init replaces it with the loaded value, which may be null, so
     * runTodayDelivery recreates it before saving.
     */
    private TodayDeliveryTime deliveryTimeTd_ = new TodayDeliveryTime();

    @Override
    protected void setHierarchy() {
        hierarchy = "third_";
    }

    @Override
    public void setupAppBar(AppBarHandler appBarHandler) {
        super.setupAppBar(appBarHandler);

        // Button handlers are attached only when the handler, the header and the fragment manager
        // are all non-null.
        if (appBarHandler != null) {
            BackCloseHeader header = appBarHandler.setupBackCloseAppBar(getString(R.string.title_today_chirashi));

            if (header != null && this.getFragmentManager() != null) {
                // Both header buttons save first and navigate only from onEnd, so the return to
                // the root or the pop waits for the server reply or for the user's choice in the
                // error dialog.
                header.setOnCloseButtonClicked(() -> {
                    runTodayDelivery(() -> {
                        TransitionHelper.backToFragmentRoot(getActivity().getSupportFragmentManager());
                        // The value returned from onEnd is ignored by runTodayDelivery and
                        // todayDelivery, so null stands for the Kotlin Unit result.
                        return null;
                    });
                    return null;
                });

                header.setOnBackButtonClicked(() -> {
                    runTodayDelivery(() -> {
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
        // Sends the screen-view log on every resume, including returns to this screen.
        AnalyticsLogger.sendTodayNotificationScreenLog(getActivity());
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept in mView because init looks the list up in it later, from
        // onActivityCreated.
        mView = inflater.inflate(R.layout.setting_today_new_chirashi , container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        mListViewTodayDelivery = (ListView)mView.findViewById(R.id.listViewTodayDelivery);

        // position is a code shared with todayDelivery: 0 is オフ, 1 is おまかせ, 2 to 8 are the hour
        // rows; it stays 1 when nothing is stored or when both flags are true.
        int position = 1;
        TodayDeliveryTime deliverytime = todayDeliveryTimeLogic.getDeliveryHour(getActivity());
        // deliveryTimeTd_ takes the loaded value even when it is null.
        deliveryTimeTd_ = deliverytime;

        if (deliverytime != null) {
            // Leave flag false with not-notice flag true is the off state.
            if (!deliverytime.getLeaveFlag() && deliveryTimeTd_.getNotNoticeFlag()) {
                position = 0;
            } else if (deliveryTimeTd_.getLeaveFlag() && !deliveryTimeTd_.getNotNoticeFlag()) {
                position = 1;
            } else if (!deliveryTimeTd_.getLeaveFlag() && !deliveryTimeTd_.getNotNoticeFlag()) {
                // Reverses the + 7 applied when saving. A stored time of 9 gives position 2, which
                // is row 1 (６時台). Values from 0 to 8 are used as the position unchanged; a
                // negative one (a migrated hour of 1 - 4) keeps おまかせ.
                if (1 < deliveryTimeTd_.getDeliveryTime() - 7) {
                    position = deliveryTimeTd_.getDeliveryTime() - 7;
                } else if (deliveryTimeTd_.getDeliveryTime() >= 0) {
                    position = deliveryTimeTd_.getDeliveryTime();
                }
            }
        }

        // Each label becomes one row laid out with all_delivery_item; in CHOICE_MODE_SINGLE,
        // setItemChecked keeps one row marked at a time.
        ArrayAdapter<String> deliveryPeriodAdapter = new ArrayAdapter<String>(getActivity(), R.layout.all_delivery_item , DELIVERY_TIME_ITEMS);
        mListViewTodayDelivery.setAdapter(deliveryPeriodAdapter);
        mListViewTodayDelivery.setSelector(R.drawable.cell);
        mListViewTodayDelivery.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListViewTodayDelivery.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.notification_list_divider, null));
        mListViewTodayDelivery.setDividerHeight(2);
        mListViewTodayDelivery.requestLayout();
        mListViewTodayDelivery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                synchronized (this) {
                    // Only the tapped row is recorded; the choice is sent later by
                    // runTodayDelivery when the user leaves the screen.
                    mCheckedPosition = position;
                }
            }
        });

        // Code 0 (オフ) maps to the last row, 8; any other code n maps to row n - 1. Example: a
        // stored hour of 10 gives code 3 and row 2, ７時台.
        if (position == 0) {
            mInitialPosition = 8;
        } else {
            mInitialPosition = position - 1;
        }

        // Starting the checked row equal to the initial row lets runTodayDelivery skip the request
        // when the user taps nothing or taps back onto the same row.
        mCheckedPosition = mInitialPosition;
        mListViewTodayDelivery.setItemChecked(mInitialPosition, true);
    }


    /**
     * Runs before every way out of the screen; onEnd performs the navigation and is invoked either
     * right away or once the server call has finished.
     */
    private void runTodayDelivery(Function0<Unit> onEnd) {
        if (mInitialPosition == mCheckedPosition) {
            onEnd.invoke();
            return;
        }

        // Ensures the success callback in todayDelivery has an object to set fields on.
        if (deliveryTimeTd_ == null) {
            deliveryTimeTd_ = new TodayDeliveryTime();
        }
        // Row + 1 gives the code sent: row 0 sends 1 (おまかせ), rows 1 to 7 send 2 to 8, and row 8
        // (オフ) sends 9; the flag argument is always 0 from here.
        todayDelivery(mCheckedPosition + 1, 0, onEnd);
    }

    /**
     * 当日配達サービス設定
     * @param position  選択位置
     */
    private void todayDelivery(final int position, int flag, Function0<Unit> onEnd) {
        // 通知時間
        if (deliveryTimeTd_ == null) {
            deliveryTimeTd_ = new TodayDeliveryTime();
            deliveryTimeTd_.setDeliveryTime(todayDeliveryTimeLogic.getDeliveryTimeAuto());
            deliveryTimeTd_.setLeaveFlag(true);
            deliveryTimeTd_.setNotNoticeFlag(false);
            deliveryTimeTd_.setDeliveryMinute(todayDeliveryTimeLogic.getDeliveryMinuteAuto());
            deliveryTimeTd_.setDeliveryNoticeFlag(false);
        }

        // The progress dialog cannot be cancelled, so the user stays on this screen until the
        // callback below dismisses it.
        progressDialog_ = Common.showUnCancelableProgressDialog(getActivity());

        // 設定値を送信
        PushDeliveryLogic.pushTodayDelivery(getActivity(), position, flag, e -> {
            // The dialog is dismissed first on both success and failure.
            progressDialog_ = Common.endProgressDialog(progressDialog_);

            // If the fragment is no longer attached when the reply arrives, nothing is stored and
            // onEnd is not run.
            if (getActivity() == null) {return;}

            // On failure, one dialog button runs onEnd without changing the stored setting, and
            // the other calls todayDelivery again with the same code, flag and onEnd, which shows
            // a new progress dialog.
            if (e != null) {
                // エラーダイアログ
                Common.showUncancelableRetrySetting(getActivity(), "設定できませんでした", (DialogInterface dialog, int which) -> onEnd.invoke(),
                        (DialogInterface dialog, int which) -> { todayDelivery(position, flag, onEnd);});
                return;
            }

            TodayDeliveryTimeLogic logic = new TodayDeliveryTimeLogic();

            // 通知時間
            switch (position) {
                case 0 :
                    // オフ
                    deliveryTimeTd_.setLeaveFlag(false);
                    deliveryTimeTd_.setNotNoticeFlag(true);
                    break;

                // Code 1 stores the automatic hour and minute from TodayDeliveryTimeLogic with the
                // leave flag set.
                case 1 :
                    // おまかせ指定時間
                    deliveryTimeTd_.setDeliveryTime(logic.getDeliveryTimeAuto());
                    deliveryTimeTd_.setLeaveFlag(true);
                    deliveryTimeTd_.setNotNoticeFlag(false);
                    deliveryTimeTd_.setDeliveryMinute(logic.getDeliveryMinuteAuto());
                    break;
                default:
                    // Codes 2 to 8 are stored as code + 7, so ６時台 (code 2) is stored as 9, which
                    // init turns back into code 2; code 9 (オフ) only changes the flags and keeps
                    // the previous hour and minute.
                    if (position != 9) {
                        // その他指定時間
                        deliveryTimeTd_.setDeliveryTime(position + 7);
                        deliveryTimeTd_.setLeaveFlag(false);
                        deliveryTimeTd_.setNotNoticeFlag(false);
                        deliveryTimeTd_.setDeliveryMinute(logic.getDeliveryMinuteAuto());
                    } else {
                        deliveryTimeTd_.setLeaveFlag(false);
                        deliveryTimeTd_.setNotNoticeFlag(true);
                    }
            }

            // 通知関連の情報を更新
            logic.updateDeliveryHour(getActivity(), deliveryTimeTd_);

            // After the update, every entry in the DeliveryTime_Name preferences file is removed;
            // commit writes synchronously before onEnd runs.
            SharedPreferences sp = getActivity().getSharedPreferences("DeliveryTime_Name", Context.MODE_PRIVATE);
            sp.edit().clear().commit();

            // 設定完了
            onEnd.invoke();
        });
    }


    /***
     * 戻るボタンを押下した場合
     */
    @Override
    public boolean onBackButtonPressed() {
        // Saving and popping are both left to runTodayDelivery; true is returned at once, before
        // the pop happens in onEnd.
        runTodayDelivery(() -> {
            getActivity().getSupportFragmentManager().popBackStack();

            return null;
        });

        return true;
    }

}
