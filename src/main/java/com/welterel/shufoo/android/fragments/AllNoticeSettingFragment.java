/*
 * Shows the push-notification settings screen and saves its changes. After the activity is
 * created, init reads each stored setting through the logic classes and shows it as a label or
 * toggle state. The today and tomorrow delivery times are mapped from stored hours and flags to
 * label indexes. Rows open sub-screens, and back-stack listeners refresh the labels when the user
 * returns. The two toggles change only fields in this fragment; leaving through the header or
 * device back sends them to the server only if they differ from their values at init, then saves
 * them locally and navigates.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.entities.TodayDeliveryTime;
import com.welterel.shufoo.android.entities.TomorrowDeliveryTime;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.FavoriteShopPushLogic;
import com.welterel.shufoo.android.logic.MiniChirashiDeliveryLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageInfoPushLogic;
import com.welterel.shufoo.android.logic.PushDeliveryLogic;
import com.welterel.shufoo.android.logic.TodayDeliveryTimeLogic;
import com.welterel.shufoo.android.logic.TomorrowDeliveryTimeLogic;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;
import com.welterel.shufoo.android.viewparts.appbar.BackCloseHeader;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The fragment for OnOffSetting
 */
public class AllNoticeSettingFragment extends ShufooBaseFragment implements BaseFragmentActivity.OnBackButtonListener {

    private Bundle bundle_;

    /**
     * Indexes into DELIVERY_TIME_ITEMS and DELIVERY_TIME_ITEMS_TM. Index 0 is the off entry and
     * index 1 (PushMigration.DEFAULT_DELIVERY_TIME) is the automatic entry.
     */
    private int deliveryTimePosition_, deliveryTmPosition_;

    // 配信時間設定前の状態
    private int initialPositionInfo_, initialPositionTimeline_;
    /**
     * Current toggle values: 0 means off and any other value means on. runUpdatePushDelivery
     * compares them with the initial pair to decide whether a server request is needed.
     */
    private int positionInfo_, positionTimeline_;
    private int positionMyArea_;

    /**
     * Holds the dialog shown during a server request; endProgressDialog's return value replaces it
     * when the request ends.
     */
    private ProgressDialog progressDialog_;
    /**
     * Replaced on every reload by whatever the logic returns, so it can become null.
     */
    private TodayDeliveryTime deliveryTimeTd_ = new TodayDeliveryTime();
    private final TodayDeliveryTimeLogic todayDeliveryTimeLogic = new TodayDeliveryTimeLogic();
    private final TomorrowDeliveryTimeLogic tomorrowDeliveryTimeLogic = new TomorrowDeliveryTimeLogic();
    private TomorrowDeliveryTime deliveryTimeTm_ = new TomorrowDeliveryTime();

    /**
     * Index 0 is off, index 1 is automatic, and the rest are hour labels. Stored hours are mapped
     * onto these indexes in reloadDeliveryTimePosition_.
     */
    private static final String[] DELIVERY_TIME_ITEMS = new String[]{"オフ", "おまかせ", "６時台", "７時台", "８時台", "９時台", "１０時台", "１１時台", "１２時台"};
    private static final String[] DELIVERY_TIME_ITEMS_TM = new String[]{"オフ", "おまかせ", "２０時台", "２１時台", "２２時台"};

    private View mView;

    /**
     * Only the latest today listener is kept here, so it can be removed before a new one is added
     * and again in onDestroy.
     */
    private FragmentManager.OnBackStackChangedListener todayBackStackListener_;

    /**
     * Keys and defaults of the older preference file that migrateFrom332 reads.
     * DEFAULT_DELIVERY_TIME also serves as the index of the automatic entry in both label arrays.
     */
    public interface PushMigration {
        String KEY_NAME = "DeliveryTime_Name";
        String KEY_DELIVERY_TIME = "DeliveryTime_DeliveryTime";
        int DEFAULT_DELIVERY_TIME = 1;

        String KEY_NOT_NOTICE_FLAG = "DeliveryTime_NotNoticeFlag";
        boolean DEFAULT_NOT_NOTICE_FLAG = false;

        String KEY_LEAVE_FLAG = "DeliveryTime_LeaveFlag";
        boolean DEFAULT_LEAVE_FLAG = false;

        String KEY_DELIVERY_MINUTE = "DeliveryTime_DeliveryMinute";
        int DEFAULT_DELIVERY_MINUTE = 0;
    }

    public static AllNoticeSettingFragment newInstance() {
        return new AllNoticeSettingFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends the screen log on each resume, including each return from a sub-screen.
        AnalyticsLogger.sendNotificationScreenLog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because init and the listeners look up views through mView rather than
        // getView().
        mView = inflater.inflate(R.layout.all_notice_setting_view, container, false);
        return mView;
    }

    @Override
    public void setupAppBar(AppBarHandler appBarHandler) {
        super.setupAppBar(appBarHandler);
        if (appBarHandler != null) {
            BackCloseHeader header = appBarHandler.setupBackCloseAppBar(getString(R.string.setting_notice));
            if ((header != null) && (getFragmentManager() != null)) {
                // Close button: the callback runs only after any needed server update finishes or
                // is skipped, and then returns to the root fragment. The lambdas return null to
                // satisfy Function0<Unit>.
                header.setOnCloseButtonClicked(() -> {
                    runUpdatePushDelivery(() -> {
                        TransitionHelper.backToFragmentRoot(getActivity().getSupportFragmentManager());
                        return null;
                    });
                    return null;
                });

                // Header back button: same update step as close, but pops just one back-stack
                // entry.
                header.setOnBackButtonClicked(() -> {
                    runUpdatePushDelivery(() -> {
                        getActivity().getSupportFragmentManager().popBackStack();
                        return null;
                    });
                    return null;
                });
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init needs both mView from onCreateView and a live activity, which are both available at
        // this point.
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * initTodayDelivery migrates old preferences before reading the today setting, so the first
     * label shown already reflects migrated data.
     */
    private void init() {
        initTodayDelivery();
        initTomorrowDelivery();
        initFavoriteShopDelivery();
        initTimelineImmediateDelivery();
        initShufooInfoDelivery();
    }

    @SuppressWarnings("deprecation")
    private void migrateFrom332() {
        final SharedPreferences data = getActivity().getSharedPreferences(PushMigration.KEY_NAME, Context.MODE_PRIVATE);
        // Migration runs only when the old preference file holds the leave flag key. Nothing here
        // removes that key, so this runs again on every init while it is present; a successful
        // save of the today setting or the push service's send clears it.
        if ((data != null) && data.contains(PushMigration.KEY_LEAVE_FLAG)) {
            int deliveryTime = data.getInt(PushMigration.KEY_DELIVERY_TIME, PushMigration.DEFAULT_DELIVERY_TIME);
            boolean notNoticeFlag = data.getBoolean(PushMigration.KEY_NOT_NOTICE_FLAG, PushMigration.DEFAULT_NOT_NOTICE_FLAG);
            boolean leaveFlag = data.getBoolean(PushMigration.KEY_LEAVE_FLAG, PushMigration.DEFAULT_LEAVE_FLAG);

            // Starts from the automatic hour and minute with every flag false, then overrides
            // according to the old flags.
            deliveryTimeTd_ = new TodayDeliveryTime();
            deliveryTimeTd_.setDeliveryTime(todayDeliveryTimeLogic.getDeliveryTimeAuto());
            deliveryTimeTd_.setLeaveFlag(false);
            deliveryTimeTd_.setNotNoticeFlag(false);
            deliveryTimeTd_.setDeliveryMinute(todayDeliveryTimeLogic.getDeliveryMinuteAuto());
            deliveryTimeTd_.setDeliveryNoticeFlag(false);

            // Only the not-notice flag set gives notification off. Only the leave flag set gives
            // automatic. Both or neither keep both flags false and store the old hour minus 4; an
            // old 13 becomes 9, which reloadDeliveryTimePosition_ shows at index 2.
            if (notNoticeFlag && !leaveFlag) {
                deliveryTimeTd_.setLeaveFlag(false);
                deliveryTimeTd_.setNotNoticeFlag(true);
            } else if (!notNoticeFlag && leaveFlag) {
                deliveryTimeTd_.setLeaveFlag(true);
                deliveryTimeTd_.setNotNoticeFlag(false);
            } else {
                deliveryTimeTd_.setDeliveryTime(deliveryTime - 4);
            }
            // Saves the converted setting, so the reload in initTodayDelivery reads the migrated
            // value.
            todayDeliveryTimeLogic.updateDeliveryHour(getActivity(), deliveryTimeTd_);
        }
    }

    private void initTodayDelivery() {
        // 3.3.2以前の配信設定を移行する
        migrateFrom332();

        // Opens the today sub-screen and registers a listener that refreshes the label when the
        // back stack changes.
        mView.findViewById(R.id.btnTodayDelivery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 配信時間設定画面に遷移する
                TransitionHelper.addTodayChirashiSettingFragment(getFragmentManager(), R.id.noFooterFragmentRoot);

                // 今日のﾁﾗｼ画面からの呼び出しの場合、文言の更新が必要のため、ここに記述。
                if (todayBackStackListener_ != null) {
                    // Removing the previous listener keeps at most one today listener registered
                    // across repeated clicks.
                    getFragmentManager().removeOnBackStackChangedListener(todayBackStackListener_);
                }
                todayBackStackListener_ = new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        // The listener can fire after this fragment's view is gone; the check
                        // stops it from touching mView then.
                        if (getView() != null) {
                            // オプション設定を読込
                            reloadDeliveryTimePosition_();
                            // 配信時間リストに今回の設定を選択状態にする
                            ((TextView) mView.findViewById(R.id.todayDeliveryTime)).setText(DELIVERY_TIME_ITEMS[deliveryTimePosition_]);
                        }
                    }
                };
                getFragmentManager().addOnBackStackChangedListener(todayBackStackListener_);
            }
        });


        // 先にオプション設定を読込
        deliveryTimePosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
        // The default set just above matters here. If the stored setting has both flags true, no
        // branch in the reload matches, and the position keeps its prior value.
        reloadDeliveryTimePosition_();

        // 配信時間リストに今回の設定を選択状態にする
        ((TextView) mView.findViewById(R.id.todayDeliveryTime)).setText(AllNoticeSettingFragment.DELIVERY_TIME_ITEMS[deliveryTimePosition_]);
    }

    private void reloadDeliveryTimePosition_() {
        // Reads the stored today setting. A null result shows the automatic entry.
        deliveryTimeTd_ = todayDeliveryTimeLogic.getDeliveryHour(getActivity());

        if (deliveryTimeTd_ == null) // リーダから取得できなかった場合
        {
            deliveryTimePosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
        } else if (!deliveryTimeTd_.getLeaveFlag() && deliveryTimeTd_.getNotNoticeFlag()) // 通知OFF
        {
            deliveryTimePosition_ = 0;
        } else if (deliveryTimeTd_.getLeaveFlag() && !deliveryTimeTd_.getNotNoticeFlag()) // おまかせ
        {
            deliveryTimePosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
        } else if (!deliveryTimeTd_.getLeaveFlag() && !deliveryTimeTd_.getNotNoticeFlag()) // 配信時間
        {
            // Maps a stored hour to an index into DELIVERY_TIME_ITEMS. Values above 8 are shifted
            // down by 7, so 9 gives index 2 and 15 gives index 8, the last entry. Values 0 to 8
            // are used as the index unchanged; a negative one (a migrated hour of 1 - 4) gives the
            // automatic entry. Anything above 15 makes the setText lookup throw.
            if ((1 < (deliveryTimeTd_.getDeliveryTime() - 7))) {
                deliveryTimePosition_ = (deliveryTimeTd_.getDeliveryTime() - 7);
            } else if (deliveryTimeTd_.getDeliveryTime() >= 0) {
                deliveryTimePosition_ = deliveryTimeTd_.getDeliveryTime();
            } else {
                deliveryTimePosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
            }
        }
    }

    private void initTomorrowDelivery() {
        ((TextView) mView.findViewById(R.id.titleTomorrowDeliveryTime)).setText(R.string.tomorrowTitleDeliveryTime);

        // Opens the tomorrow sub-screen. Every click adds a new back-stack listener that reloads
        // the tomorrow label.
        mView.findViewById(R.id.btnTomorrowDeliveryTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deliveryTimeTm_ == null) {
                    deliveryTimeTm_ = new TomorrowDeliveryTime();
                }
                // 配信時間設定画面に遷移する
                TransitionHelper.addTomorrowDeliverySettingFragment(getFragmentManager(), R.id.noFooterFragmentRoot);

                // 設定画面から戻ったときに文言を更新する
                getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    // Runs on every back-stack change, not only when the tomorrow sub-screen
                    // closes.
                    public void onBackStackChanged() {
                        if (getView() != null) {
                            // オプション設定を読込
                            reloadDeliveryTimeTm_();
                            // 配信時間リストに今回の設定を選択状態にする
                            ((TextView) mView.findViewById(R.id.tomorrowDeliveryTime)).setText(AllNoticeSettingFragment.DELIVERY_TIME_ITEMS_TM[deliveryTmPosition_]);
                        }
                    }
                });
            }
        });

        // Same four-case mapping as reloadDeliveryTimeTm_. With both flags true no branch runs,
        // and deliveryTmPosition_ keeps its field default of 0 on first entry.
        deliveryTimeTm_ = tomorrowDeliveryTimeLogic.getDeliveryHour(getActivity());

        if (deliveryTimeTm_ == null) // リーダから取得できなかった場合
        {
            deliveryTmPosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
        } else if (!deliveryTimeTm_.getLeaveFlagTm() && deliveryTimeTm_.getNotNoticeFlagTm()) // 通知OFF
        {
            deliveryTmPosition_ = 0;
        } else if (deliveryTimeTm_.getLeaveFlagTm() && !deliveryTimeTm_.getNotNoticeFlagTm()) // おまかせ
        {
            deliveryTmPosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
        } else if (!deliveryTimeTm_.getLeaveFlagTm() && !deliveryTimeTm_.getNotNoticeFlagTm()) // 配信時間
        {
            int idx = deliveryTimeTm_.getDeliveryTimeTm();
            // Values above 1 are shifted down by 3: stored 5 gives index 2 and 7 gives index 4,
            // the last label. Values 0 and 1 are used as they are.
            if (1 < idx) {
                idx -= 3;
            }
            deliveryTmPosition_ = idx;
        }

        // 配信時間リストに今回の設定を選択状態にする
        ((TextView) mView.findViewById(R.id.tomorrowDeliveryTime)).setText(AllNoticeSettingFragment.DELIVERY_TIME_ITEMS_TM[deliveryTmPosition_]);
    }

    /**
     * Repeats the mapping in initTomorrowDelivery; the two must change together or the label will
     * differ before and after a visit to the sub-screen.
     */
    private void reloadDeliveryTimeTm_() {

        deliveryTimeTm_ = tomorrowDeliveryTimeLogic.getDeliveryHour(getActivity());

        if (deliveryTimeTm_ == null) // リーダから取得できなかった場合
        {
            deliveryTmPosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
        } else if (!deliveryTimeTm_.getLeaveFlagTm() && deliveryTimeTm_.getNotNoticeFlagTm()) // 通知OFF
        {
            deliveryTmPosition_ = 0;
        } else if (deliveryTimeTm_.getLeaveFlagTm() && !deliveryTimeTm_.getNotNoticeFlagTm()) // おまかせ
        {
            deliveryTmPosition_ = PushMigration.DEFAULT_DELIVERY_TIME;
        } else if (!deliveryTimeTm_.getLeaveFlagTm() && !deliveryTimeTm_.getNotNoticeFlagTm()) // 配信時間
        {
            int idx = deliveryTimeTm_.getDeliveryTimeTm();
            if (1 < idx) {
                idx -= 3;
            }
            deliveryTmPosition_ = idx;
        }
    }


    private void initMinichiraDelivery() {

        positionMyArea_ = MiniChirashiDeliveryLogic.shouldPushMyArea(getActivity()) ? 1 : 0;

        ImageView btnMini = (ImageView) mView.findViewById(R.id.btnMini);
        MyAreaLogic myAreaLogic = new MyAreaLogic();

        // マイエリアが登録されていない場合
        if (myAreaLogic.getMyArea(getActivity()) == null) {
            positionMyArea_ = 0;
        }

        changeOnOffBtnState(positionMyArea_, R.id.btnMini);
        btnMini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minichiraDelivery();
            }
        });

        bundle_ = new Bundle();
    }

    private void minichiraDelivery() {
        progressDialog_ = Common.showUnCancelableProgressDialog(getActivity());

        final int position = positionMyArea_ == 0 ? 1 : 0;
        PushDeliveryLogic.pushMinichiraDelivery(getActivity(), position, new PushDeliveryLogic.PushDeliveryListener() {
            @Override
            public void endRead(Exception e) {

                progressDialog_ = Common.endProgressDialog(progressDialog_);

                if (e != null) {
                    Common.showRetry(getActivity(), "設定できませんでした", false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 再度実行する
                            minichiraDelivery();
                        }
                    });
                    return;
                }

                positionMyArea_ = position;
                MiniChirashiDeliveryLogic.updateMiniDeliveryStatus(getActivity(), positionMyArea_);
                changeOnOffBtnState(positionMyArea_, R.id.btnMini);
            }
        });
    }

    private void changeOnOffBtnState(int position, int resourceId) {
        // Used by every toggle on this screen: position 0 unchecks the view and any other value
        // checks it.
        if (position == 0) {
            UiHelper.safeSetCheckState(mView, resourceId, false);
        } else {
            UiHelper.safeSetCheckState(mView, resourceId, true);
        }
    }

    private void initFavoriteShopDelivery() {
        // The label text comes ready-made from FavoriteShopPushLogic; this fragment does not
        // format it.
        final String text = FavoriteShopPushLogic.getFavShopDeliveryTimeString(getActivity());
        ((TextView) mView.findViewById(R.id.favShopDeliveryTimeText)).setText(text);
        mView.findViewById(R.id.btnFavShop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 配信時間設定画面に遷移する
                TransitionHelper.addFavShopDeliverySettingFragment(getFragmentManager(), R.id.noFooterFragmentRoot);

                // On return, refreshes the label and shows the timeline row only while
                // favorite-shop delivery is on, the same rule init applies.
                getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        if (getView() != null) {
                            final String text = FavoriteShopPushLogic.getFavShopDeliveryTimeString(getActivity());
                            ((TextView) mView.findViewById(R.id.favShopDeliveryTimeText)).setText(text);
                            final RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.timelineDeliverySetting);
                            if (!FavoriteShopPushLogic.getFavShopDeliveryON(getActivity())) {
                                layout.setVisibility(View.GONE);
                            } else {
                                layout.setVisibility(RelativeLayout.VISIBLE);
                            }
                        }
                    }
                });
            }
        });
    }

    private void initTimelineImmediateDelivery() {

        // Initial and current values start equal; runUpdatePushDelivery treats them still being
        // equal as nothing to send.
        initialPositionTimeline_ = positionTimeline_ = FavoriteShopPushLogic.getFavoriteShopPushStatus(getActivity());

        final CompoundButton compoundButton = (CompoundButton) mView.findViewById(R.id.timelineStateBtn);
        changeOnOffBtnState(positionTimeline_, R.id.timelineStateBtn);

        final RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.timelineDeliverySetting);
        // The timeline row is hidden whenever favorite-shop delivery is off.
        if (!FavoriteShopPushLogic.getFavShopDeliveryON(getActivity())) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(RelativeLayout.VISIBLE);
        }

        // Flips positionTimeline_ between 0 and 1 and updates only the button; nothing is sent
        // until the user leaves the screen.
        compoundButton.setOnClickListener(view -> {
                    // 現在の状態を反転したものを次の設定状態にする。
                    final int position = positionTimeline_ == 0 ? 1 : 0;

                    positionTimeline_ = position;

                    changeOnOffBtnState(position, R.id.timelineStateBtn);
                });
    }

    /**
     * Sends the info and timeline values in one request. On success it saves both locally and runs
     * completeOperation. On failure it shows a dialog offering to go on without saving or to
     * retry.
     */
    private void timelineAndSInfoDelivery(final Function0<Unit> completeOperation) {
        progressDialog_ = Common.showUnCancelableProgressDialog(getActivity());

        PushDeliveryLogic.pushShufooInfoAndTimelineDelivery(getActivity(), positionInfo_, positionTimeline_, (e) -> {
            progressDialog_ = Common.endProgressDialog(progressDialog_);

            // If the activity is gone when the callback arrives, nothing is saved and
            // completeOperation never runs.
            if (getActivity() == null) {
                return;
            }

            if (e != null) {
                // The first action continues the pending navigation without saving locally. The
                // second repeats the whole request with the same completeOperation.
                Common.showUncancelableRetrySetting(getActivity(), "設定できませんでした",
                        (dialog, which) -> completeOperation.invoke(),
                        (dialog, which) -> timelineAndSInfoDelivery(completeOperation));
                return;
            }

            // Local status is written only after the server accepts both values, so local state
            // never gets ahead of the server.
            FavoriteShopPushLogic.setFavoriteShopPushStatus(getActivity(), positionTimeline_);
            MyPageInfoPushLogic.setInfoPushStatus(getActivity(), positionInfo_);

            completeOperation.invoke();
        });
    }

    private void initShufooInfoDelivery() {
        // Sets both initial and current values from storage, as the timeline toggle does.
        initialPositionInfo_ = positionInfo_ = MyPageInfoPushLogic.getInfoPushStatus(getActivity());

        final CompoundButton compoundButton = (CompoundButton) mView.findViewById(R.id.btnShufooInfoDelivery);

        changeOnOffBtnState(positionInfo_, R.id.btnShufooInfoDelivery);
        // Ignores isChecked and flips positionInfo_ itself, so the value follows the field rather
        // than the button's reported state.
        compoundButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 現在の状態を反転したものを次の設定状態にする。
            final int position = positionInfo_ == 0 ? 1 : 0;

            positionInfo_ = position;

            changeOnOffBtnState(position, R.id.btnShufooInfoDelivery);
        });
    }

    /**
     * 画面を開いたときから配信設定が変わっているときにサーバーにPOSTする。
     * @param completeOperation 処理が終わったときにコールされます。
     */
    private void runUpdatePushDelivery(final Function0<Unit> completeOperation) {
        // True when either toggle differs from its value at init. Toggling twice restores
        // equality, and then no request is made.
        if (((initialPositionInfo_ == positionInfo_) && (initialPositionTimeline_ == positionTimeline_)) == false) {
            timelineAndSInfoDelivery(completeOperation);
        } else {
            // With nothing changed, navigation runs at once with no dialog.
            completeOperation.invoke();
        }
    }

    @Override
    public void onDestroy() {
        // Removes only the tracked today listener, and only while a fragment manager is still
        // attached.
        if ((todayBackStackListener_ != null) && (getFragmentManager() != null)) {
            getFragmentManager().removeOnBackStackChangedListener(todayBackStackListener_);
        }
        todayBackStackListener_ = null;
        super.onDestroy();
    }

    @Override
    protected void setHierarchy() {
        hierarchy = "third_";

    }

    @Override
    public boolean onBackButtonPressed() {
        // Device back takes the same path as the header back button. It returns true at once, and
        // the pop happens later in the callback.
        runUpdatePushDelivery(() -> {
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        });
        
        return true;
    }
}
