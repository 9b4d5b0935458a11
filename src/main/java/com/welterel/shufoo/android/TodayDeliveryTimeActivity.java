/*
 * Settings screen for when today's new-flyer push is delivered (no notice, automatic, or one hour
 * row) and whether a separate notice is sent. onCreate first moves any legacy preference values
 * into the stored record, then reads that record through TodayDeliveryTimeLogic and turns its
 * flags and time into checked rows in two single-choice lists. Row clicks update both the shared
 * record deliveryTimeTd_ and the two position fields. The decision button turns the positions into
 * hour codes for PushDeliveryTimeDao and sends the server update; only on success is the record
 * saved locally, the legacy file cleared and the screen closed. When focus changes, the title is
 * clipped to fit and both lists are resized to show every row.
 */
package com.welterel.shufoo.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.entities.TodayDeliveryTime;
import com.welterel.shufoo.android.logic.TodayDeliveryTimeLogic;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 今日の新着配信時間設定画面を表します。
 *
 */
public class TodayDeliveryTimeActivity extends ShufooBaseActivity implements View.OnClickListener {
    /** 配信時間ラベル */
    private static final String[] DELIVERY_TIME_ITEMS = new String[] {
            "通知しない","おまかせ","ＡＭ６時台","ＡＭ７時台","ＡＭ８時台",
            "ＡＭ９時台","ＡＭ１０時台","ＡＭ１１時台","ＡＭ１２時台"
    };
    /** 配信お知らせ設定ラベル */
    private static final String[] DELIVERY_NOTICE_ITEMS = new String[] {
            "通知しない","通知する（ＡＭ０時台）"
    };

    /** 配信時間番号を配信時間に変換するためのマップ */
    private final HashMap<Integer,Integer> map = new HashMap<Integer, Integer>(){
        private static final long serialVersionUID = 7288192169490775315L;
        {
            // Keys are list positions and values are hours, so position 4 gives 8. Only positions
            // 2 to 8 have entries; rows 0 and 1 are handled before the lookup in
            // setPushQueryParamData.
            put(2,6);
            put(3,7);
            put(4,8);
            put(5,9);
            put(6,10);
            put(7,11);
            put(8,12);
        }
    };


    /** バンドル */
    private Bundle bundle_;
    /** 配信時間位置 */
    private int deliveryTimePosition_;
    /** 配信お知らせ位置 */
    private int deliveryNoticePosition_;

    /** 配信ロジック */
    private final TodayDeliveryTimeLogic todayDeliveryTimeLogic = new TodayDeliveryTimeLogic();
    /**
     * Holds the activity itself so the inner listeners and the anonymous DAO can pass it where a
     * Context is needed.
     */
    private Context context = this;

    /** 今日の配信時間 */
    private TodayDeliveryTime deliveryTimeTd_ = new TodayDeliveryTime();


    /** スクロールビュー */
    private ScrollView mDeliveryScrollView;
    /** リストビュー */
    private ListView mListView;
    /** アラートリストビュー */
    private ListView mListViewAlert;
    /** タイトルバー */
    private TextView mTvFukidashiChirashiTitle;

    /** プログレスダイアログ */
    private ProgressDialog progressDialog_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // コンテンツを設定します。
        setContentView(R.layout.delivery);

        // 閉じるボタンを表示します。
        LinearLayout relativeLayoutTitlebar = findViewById(R.id.titleBarForSettings);
        relativeLayoutTitlebar.setVisibility(View.VISIBLE);
        mTvFukidashiChirashiTitle = findViewById(R.id.titleBarSettings);
        ImageView imgCloseBtn = relativeLayoutTitlebar.findViewById(R.id.titleBarSettingsClose);
        imgCloseBtn.setVisibility(View.VISIBLE);
        imgCloseBtn.setOnClickListener(this);

        // 旧設定を移行した上で配信時間情報を復元します。
        migrateFrom332();
        // Starts on the automatic row. This stays when no record exists, when both flags are true,
        // or when the hour branch sees a negative stored time. For example, legacy default 1 is
        // migrated to -3 and lands here.
        deliveryTimePosition_ = 1;
        // Runs after migrateFrom332, so any migrated legacy values are what is read back here. The
        // result may be null, which every later step allows for.
        deliveryTimeTd_ = todayDeliveryTimeLogic.getDeliveryHour(context);
        if (deliveryTimeTd_ == null) {
            deliveryTimePosition_ = 1;
        } else if (!deliveryTimeTd_.getLeaveFlag() && deliveryTimeTd_.getNotNoticeFlag()) {
            // Only the not-notice flag is set, so the "通知しない" row is checked.
            deliveryTimePosition_ = 0;
        } else if (deliveryTimeTd_.getLeaveFlag() && !deliveryTimeTd_.getNotNoticeFlag()) {
            // Only the leave flag is set, so the automatic row is checked.
            deliveryTimePosition_ = 1;
        } else if (!deliveryTimeTd_.getLeaveFlag() && !deliveryTimeTd_.getNotNoticeFlag()){
            // Hour slots are stored as 7 + position, so this maps stored values 9 to 15 back to
            // positions 2 to 8; for example 13 gives 6, the ＡＭ１０時台 row. A stored value from 0
            // to 8 is used as the position as it is; a negative one keeps the automatic row (1).
            if (1 < (deliveryTimeTd_.getDeliveryTime() - 7)){
                deliveryTimePosition_ = deliveryTimeTd_.getDeliveryTime() - 7;
            } else if (deliveryTimeTd_.getDeliveryTime() >= 0) {
                deliveryTimePosition_ = deliveryTimeTd_.getDeliveryTime();
            }
        }

        mDeliveryScrollView = findViewById(R.id.deliveryScrollView);
        TextView titleBar = findViewById(R.id.titleBarSettings);
        titleBar.setText("今日の新着チラシ");

        // 配信時間リストにアダプタを設定します。
        mListView = findViewById(R.id.listViewDeliveryTime);
        // Row indexes of this adapter are the positions stored in deliveryTimePosition_ and
        // converted in setPushQueryParamData.
        mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, DELIVERY_TIME_ITEMS));
        mListView.setSelector(R.drawable.cell);
        // Single-choice mode lets setItemChecked mark exactly one row as the current setting.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new MyItemDeliveryClickListener());
        mListView.setItemChecked(deliveryTimePosition_, true);

        // 配信お知らせエリアの位置を設定します。
        if(deliveryTimeTd_ == null){
            // No record means the notice starts on "通知しない" (row 0).
            deliveryNoticePosition_ = 0;
        }else if(!deliveryTimeTd_.getDeliveryNoticeFlag()){
            deliveryNoticePosition_ = 0;
        }else if(deliveryTimeTd_.getDeliveryNoticeFlag()){
            deliveryNoticePosition_ = 1;
        }

        // 配信お知らせエリアにアダプタを設定します。
        mListViewAlert = findViewById(R.id.listViewAlertDekitatebin);
        mListViewAlert.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, DELIVERY_NOTICE_ITEMS));
        mListViewAlert.setSelector(R.drawable.cell);
        mListViewAlert.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListViewAlert.setOnItemClickListener(new MyItemNoticeClickListener());
        mListViewAlert.setItemChecked(deliveryNoticePosition_, true);

        // リストの高さを一旦大きく広げます。
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mListViewAlert.getLayoutParams();
        // Adds 10000 pixels to the current height so all rows can be laid out. setListViewHeight
        // replaces this with the measured total once the window gains focus.
        params.height += 10000;
        mListViewAlert.setLayoutParams(params);
        mListViewAlert.requestLayout();

        // 戻るときに必要な情報をバンドルに設定します。
        bundle_ = new Bundle();

        // 決定ボタンを設定します。
        ImageView button = findViewById(R.id.settingButton);
        button.setOnClickListener(new MyItemSettingButtonListener());
  }

    /**
     * Runs after layout, when view widths are known. Both the title clipping and the list
     * measuring need those widths.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // タイトルが折り返さないようにフィルタを設定します。
        mTvFukidashiChirashiTitle.setFilters(new InputFilter[]{new TextViewNoBreak()});
        // TextView applies its input filters in setText, so the title is set again after the
        // filter is installed to make the clipping take effect.
        mTvFukidashiChirashiTitle.setText("今日の新着チラシ");
        setListViewHeight(mListView);
        setListViewHeight(mListViewAlert);
        // Scrolls back to the top after the lists change height, so the screen opens at its first
        // row.
        mDeliveryScrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Clips the title to the view's width. Characters are added until the measured width of the
     * run would exceed the available width; the fitting prefix is then kept and "..." is appended.
     * If nothing overflows, the builder stays empty and the whole source is returned. If the width
     * is zero or negative, the first character already overflows and the result is just "...".
     */
    private class TextViewNoBreak implements InputFilter{
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
                TextPaint textPaint = mTvFukidashiChirashiTitle.getPaint();
            // Available width is the view width minus the compound paddings, which include any
            // drawables beside the text.
            int textViewWidth = mTvFukidashiChirashiTitle.getWidth()
                        - mTvFukidashiChirashiTitle.getCompoundPaddingLeft() - mTvFukidashiChirashiTitle.getCompoundPaddingRight();
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                int charCount = start;
                for (int i = start; i < end; i++) {
                    // Measures the run from charCount through character i. The first index where
                    // it overflows ends the loop, so the kept text is source[charCount, i).
                    if(Layout.getDesiredWidth(source, charCount, i + 1, textPaint) > textViewWidth) {
                        ssb.append(source.subSequence(charCount, i));
                        ssb.append("...");
                        break;
                    } else if(String.valueOf(source.charAt(i)) == "..."){
                        ssb.append(source.subSequence(charCount, i));
                        charCount = i;
                    }
                }
                if(ssb.length() == 0){
                    ssb.append(source);
                }
            return ssb;
        }
    };

    /**
     * Gives a list inside the ScrollView a fixed height equal to all its rows, so it shows every
     * row without scrolling by itself. The height is the sum of each row's measured height plus
     * one divider between each pair of rows. For example, 9 rows of 50 px with 1 px dividers give
     * 450 + 8 = 458. Both lists use ArrayAdapter<String>, which the cast assumes.
     */
    private void setListViewHeight(ListView listView) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) listView.getAdapter();
        int totalHeight = 0;

        // AT_MOST with the list's width lets rows wrap text to that width while their height is
        // measured without a limit.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.AT_MOST);
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Passing null as the reused view makes the adapter inflate a fresh row for each
            // measurement.
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        int height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
           .getMetrics(metrics);
        // Dividing and multiplying by scaledDensity cancel out, so pixel equals height apart from
        // float rounding; 458 stays 458.
        int pixel = (int) (height / metrics.scaledDensity * metrics.scaledDensity);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = pixel;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Converts the two checked positions into the DAO's hour codes. The time row maps 0 to -1, 1
     * to -2, and otherwise through map (row 5 gives 9). The notice row maps 0 to -1 and any other
     * row to 0. It is called just before updateServerDeliveryTime in the decision handler.
     */
    private void setPushQueryParamData(){
        int hourTypeToday;
        if(deliveryTimePosition_ == 0) {
            hourTypeToday = -1;
        } else  if(deliveryTimePosition_ == 1) {
            hourTypeToday = -2;
        } else {
            hourTypeToday = map.get(deliveryTimePosition_);
        }
        PushDeliveryTimeDao.setHourTypeToday(context, hourTypeToday);

        int hourTypeFresh;
        if(deliveryNoticePosition_ == 0) {
            hourTypeFresh = -1;
        } else {
            hourTypeFresh = 0;
        }
        PushDeliveryTimeDao.setHourTypeFresh(context, hourTypeFresh);
    }

    /** バージョン332の端末保存設定から配信時間を移行する */
    private void migrateFrom332() {
        // Legacy data counts as present only when the leave-flag key exists; otherwise nothing is
        // changed.
        SharedPreferences SettingData = context.getSharedPreferences(PushMigration.KEY_NAME,Context.MODE_PRIVATE);
        if (SettingData == null || !SettingData.contains(PushMigration.KEY_LEAVE_FLAG)){
            return;
        }
        int deliveryTimeOld = SettingData.getInt(PushMigration.KEY_DELIVERY_TIME, PushMigration.DEFAULT_DELIVERY_TIME);
        boolean notNoticeFlag = SettingData.getBoolean(PushMigration.KEY_NOT_NOTICE_FLAG,PushMigration.DEFAULT_NOT_NOTICE_FLAG);
        boolean leaveFlag = SettingData.getBoolean(PushMigration.KEY_LEAVE_FLAG,PushMigration.DEFAULT_LEAVE_FLAG);

        // The migrated record starts as automatic time and minute with all flags false; the
        // branches below then set flags or replace the time.
        deliveryTimeTd_ = new TodayDeliveryTime();

        deliveryTimeTd_.setDeliveryTime(todayDeliveryTimeLogic.getDeliveryTimeAuto());
        deliveryTimeTd_.setLeaveFlag(false);
        deliveryTimeTd_.setNotNoticeFlag(false);
        deliveryTimeTd_.setDeliveryMinute(todayDeliveryTimeLogic.getDeliveryMinuteAuto());
        deliveryTimeTd_.setDeliveryNoticeFlag(false);

        // notNoticeFlag
        if(notNoticeFlag && !leaveFlag){
            deliveryTimeTd_.setLeaveFlag(false);
            deliveryTimeTd_.setNotNoticeFlag(true);
        } else if(!notNoticeFlag && leaveFlag){
            deliveryTimeTd_.setLeaveFlag(true);
            deliveryTimeTd_.setNotNoticeFlag(false);
        } else {
            // Covers both flags false and both true. The legacy time minus 4 is stored, so legacy
            // 10 becomes 6, which onCreate checks as row 6.
            deliveryTimeTd_.setDeliveryTime(deliveryTimeOld - 4);
        }

        // Saved at once so getDeliveryHour reads it. The legacy file is cleared only after a
        // successful server update, so this runs again on every open until then and overwrites the
        // stored record each time.
        todayDeliveryTimeLogic.updateDeliveryHour(context, deliveryTimeTd_);
    }

    @Override
    public void onClick(View v) {
        // Only the title-bar close button is registered with this listener.
        switch (v.getId()) {
        case R.id.titleBarSettingsClose:
            // 画面を終了します。
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * 決定ボタンのクリックリスナーを表します。
     *
     */
    private class MyItemSettingButtonListener implements View.OnClickListener {

        /**
         * Kept so the retry dialog can run this listener's onClick again with the same view.
         */
        private final MyItemSettingButtonListener self = this;

        @Override
        public void onClick(View v) {
            //保持データを設定します。
            if (deliveryTimeTd_ == null) {
                // No record exists only when none was stored and no row was clicked. It is filled
                // as automatic, which matches row 1 checked on screen.
                deliveryTimeTd_ = new TodayDeliveryTime();
                deliveryTimeTd_.setDeliveryTime(todayDeliveryTimeLogic.getDeliveryTimeAuto());
                deliveryTimeTd_.setLeaveFlag(true);
                deliveryTimeTd_.setNotNoticeFlag(false);
                deliveryTimeTd_.setDeliveryMinute(todayDeliveryTimeLogic.getDeliveryMinuteAuto());
                deliveryTimeTd_.setDeliveryNoticeFlag(false);
            }
            setPushQueryParamData();
            // The non-cancelable dialog blocks further taps until endRead closes it.
            progressDialog_ = Common.showUnCancelableProgressDialog(TodayDeliveryTimeActivity.this);
            // サーバーの配信時間を更新します。
            new PushDeliveryTimeDao() {
                @Override
                protected void endRead(Exception exception) {
                    // The dialog is closed before the result is checked, so it goes away on both
                    // success and failure.
                    progressDialog_ = Common.endProgressDialog(progressDialog_);
                    // 例外発生の場合はエラーを表示して処理をしません。
                    if (exception != null) {
                        // Retry reruns the whole onClick, recomputing the codes and showing a new
                        // progress dialog. On failure nothing is saved locally and the legacy file
                        // is kept.
                        Common.showRetry
                        (
                            context,
                            "設定できませんでした",
                            false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                    self.onClick(v);
                                }
                            }
                        );
                        return;
                    }
                    //保持データを設定します。
                    todayDeliveryTimeLogic.updateDeliveryHour(context, deliveryTimeTd_);
                    Context context = TodayDeliveryTimeActivity.this;
                    SharedPreferences SettingData = context.getSharedPreferences(PushMigration.KEY_NAME,
                            Context.MODE_PRIVATE);
                    // Clearing the legacy file makes migrateFrom332 return early on later opens,
                    // so the saved record is no longer overwritten.
                    SettingData.edit().clear().commit();

                    // 少し待ってから画面を終了します。
                    new Timer().schedule(new DelayFinishActivity(), 500);
                }

            }.updateServerDeliveryTime(
                TodayDeliveryTimeActivity.this
            );
        }
    }

    /**
     * Runs on the Timer's own thread 500 ms after success and closes the screen.
     */
    private class DelayFinishActivity extends TimerTask{
        @Override
        public void run() {
            finish();
        }
    }

    /**
     * Keys and defaults of the legacy preference file that migrateFrom332 reads and the decision
     * handler clears after a successful update. Interface fields are implicitly public, static and
     * final.
     */
    public interface PushMigration {
        // 設定ファイル情報
        public String KEY_NAME = "DeliveryTime_Name";
        public String KEY_DELIVERY_TIME = "DeliveryTime_DeliveryTime";
        public String KEY_NOT_NOTICE_FLAG = "DeliveryTime_NotNoticeFlag";
        public String KEY_LEAVE_FLAG = "DeliveryTime_LeaveFlag";
        public String KEY_DELIVERY_MINUTE = "DeliveryTime_DeliveryMinute";

        /** デフォルトの配信時間 */
        public static final int DEFAULT_DELIVERY_TIME = 1;
        /** デフォルトの通知しない設定 */
        public static final boolean DEFAULT_NOT_NOTICE_FLAG = false;
        /** デフォルトのおまかせ設定 */
        public static final boolean DEFAULT_LEAVE_FLAG = false;
        /** 配信分 */
        public static final int DEFAULT_DELIVERY_MINUTE = 0;
    }

    /** 配信時間リストアイテムクリックリスナーです。    */
    private class MyItemDeliveryClickListener implements AdapterView.OnItemClickListener {
        /**
         * Keeps the record in step with the chosen time row. Row 0 sets only the not-notice flag
         * and leaves the time untouched. Row 1 sets automatic time and minute. Any other row
         * stores 7 + position; row 4 stores 11, which onCreate maps back to row 4, while
         * setPushQueryParamData sends hour 8 for the same row.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            synchronized (this) {
                if(deliveryTimeTd_ == null){
                    deliveryTimeTd_ = new TodayDeliveryTime();
                }
                deliveryTimePosition_ = position;
                switch(deliveryTimePosition_){
                    case 0:
                        deliveryTimeTd_.setLeaveFlag(false);
                        deliveryTimeTd_.setNotNoticeFlag(true);

                        break;
                    case 1:
                        deliveryTimeTd_.setDeliveryTime(todayDeliveryTimeLogic.getDeliveryTimeAuto());
                        deliveryTimeTd_.setLeaveFlag(true);
                        deliveryTimeTd_.setNotNoticeFlag(false);
                        deliveryTimeTd_.setDeliveryMinute(todayDeliveryTimeLogic.getDeliveryMinuteAuto());

                        break;
                    default:
                        deliveryTimeTd_.setDeliveryTime(7 + position);
                        deliveryTimeTd_.setLeaveFlag(false);
                        deliveryTimeTd_.setNotNoticeFlag(false);
                        deliveryTimeTd_.setDeliveryMinute(todayDeliveryTimeLogic.getDeliveryMinuteAuto());

                        break;
                }
            }
        }
    }
    /**
     * Sets the record's notice flag from the chosen notice row, 0 for off and 1 for on. If no
     * record exists yet, an empty one is created first so the flag has somewhere to go.
     */
    private class MyItemNoticeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            synchronized (this) {
                if(deliveryTimeTd_ == null){
                    deliveryTimeTd_ = new TodayDeliveryTime();
                }
                deliveryNoticePosition_ = position;
                switch(deliveryNoticePosition_){
                    case 0:
                        deliveryTimeTd_.setDeliveryNoticeFlag(false);
                        break;
                    case 1:
                        deliveryTimeTd_.setDeliveryNoticeFlag(true);
                        break;
                }
            }
        }
    }
}
