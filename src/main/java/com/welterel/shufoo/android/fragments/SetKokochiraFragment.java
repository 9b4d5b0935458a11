/*
 * Shows a two-row single-choice list (off, on) for the location-linked notification setting,
 * preselects the row from the stored setting, and applies the chosen row only when the setting
 * button is pressed. Choosing off stores false, stops geofencing and closes the screen after a
 * delay. Choosing on first asks for background location permission and prepares a Bluetooth
 * permission handler, then runs CheckSettingsLogic, which can open device setting screens through
 * callTerminalSettings and reports back through checkSettingsLogicDidEnd. The chosen row lives in
 * position_ and is carried through a configuration change in bundle_. If the fragment state is
 * already saved when the delayed close fires, the close waits until onResume.
 */
package com.welterel.shufoo.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.dao.PopinfoDao;
import com.welterel.shufoo.android.helper.GeofencingHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.CheckSettingsLogic;
import com.welterel.shufoo.android.permissions.BluetoothPermissionHandler;
import com.welterel.shufoo.android.permissions.LocationPermissionHandler;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * 位置情報と紐づく保存されたチラシチェック設定のフラグメントクラス
 * 位置情報利用で起動を通知を受け取るか設定する
 */

public class SetKokochiraFragment extends ShufooBaseFragment implements CheckSettingsLogic.CheckSettingsLogicCallBack {

    //画面を閉じるまでの遅延時間
    private static final int DELAY = 500;

    //リスト項目
    private static final String[] LIST_ITEMS = {"利用しない", "利用する"};

    //ViewのRoot
    private View mView;

    //ListView
    private ListView mListView;

    //itemPositionの一時保存用
    private int position_;

    //androidTerminalSettings
    private boolean mTerminalSettings;

    //  保存用
    private Bundle bundle_;

    //activity
    private Activity activity;

    //context
    private Context context;

    //CheckSettingsLogic
    private CheckSettingsLogic mCheckSettingsLogic;

    // 権限ハンドラー
    private BluetoothPermissionHandler<SetKokochiraFragment> mBluetoothPermissionHandler;

    // 権限ハンドラー
    private LocationPermissionHandler<SetKokochiraFragment> mLocationPermissionHandler;

    // 画面を離れている間に閉じられなかった時、戻った時に閉じる
    private boolean mFinishOnResume;

    @Override
    public void setupAppBar(AppBarHandler appBarHandler) {
        super.setupAppBar(appBarHandler);
        appBarHandler.setupBackCloseAppBar("ココチラ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 4.2以下ではこの画面を表示せずに戻る
        if (Common.isBefore4_3) {
            // The super call is still made before returning, since the framework requires each
            // fragment to call through to onCreate; the pop then removes this screen from the back
            // stack.
            super.onCreate(savedInstanceState);
            getFragmentManager().popBackStack();
            return;
        }
        // The list is looked up in onActivityCreated and stays null until then;
        // onViewStateRestored reads it after that point.
        mListView = null;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The root is inflated without attaching and kept in mView; onConfigurationChanged later
        // empties it and reuses it as the parent for a fresh layout.
        mView = inflater.inflate(R.layout.popinfo_setting, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // activity and context hold the same object from here on; the listeners, the permission
        // handlers and the settings check all rely on this method having run first.
        activity = getActivity();

        //context
        context = activity;
        // While this screen is shown, the volume keys control the music stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // db に入っているチラシチェック設定があれば以前の設定を利用するものとして初期値を選択のものにする
        if (PopinfoDao.getUsingPopinfo(activity)) {
            // Row indexes match LIST_ITEMS: 1 is "利用する" (use), 0 is "利用しない" (do not use); the
            // setting button switches on the same numbers.
            position_ = 1;
        } else {
            position_ = 0;
        }
        mListView = (ListView) mView.findViewById(R.id.listViewPopinfo);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.popinfo_setting_item, LIST_ITEMS);
        mListView.setAdapter(new ArrayAdapter<>(activity, R.layout.popinfo_setting_item, LIST_ITEMS));
        mListView.setSelector(R.drawable.cell);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new MyItemClickListener());
        // position_ already holds the stored choice, so pressing the button without tapping a row
        // reapplies the current setting.
        mListView.setItemChecked(position_, true);

        ImageView mButton = (ImageView) mView.findViewById(R.id.settingButton);
        mButton.setOnClickListener(new MyItemSettingButtonListener());

        //保存用
        bundle_ = new Bundle();
        TextView popinfoSettingDescription =
                (TextView) mView.findViewById(R.id.popinfoSettingDescription);
        popinfoSettingDescription.setText(getString(R.string.popinfoSettingDescription));
        TextView popinfoSettingNote = (TextView) mView.findViewById(R.id.popinfoSettingNote);
        popinfoSettingNote.setText(getString(R.string.popinfoSettingNote));

        //mViewのlayoutが変化した時、実行される
        mView.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The height can only be worked out after the first layout, when the list
                        // has a width; the listener then removes itself so the layout change made
                        // by setListViewHeight does not run it again.
                        setListViewHeight(mListView);
                        // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older
                        // devices only have the older removeGlobalOnLayoutListener name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A screen made again (e.g. on a rotation) shows the row last chosen, so the setting
        // button follows it too.
        position_ = mListView.getCheckedItemPosition();
    }

    //ListViewの高さの調整
    private void setListViewHeight(ListView listView) {
        // Sums the measured height of every row plus the dividers between rows and sets that as
        // the list height, so all rows show without the list scrolling. Example: two rows of 48 px
        // and a 1 px divider give 48 + 48 + 1 × (2 − 1) = 97 px.
        ArrayAdapter arrayAdapter = (ArrayAdapter) listView.getAdapter();
        //listViewのwidth幅を取得
        int widthSize = listView.getWidth();
        int widthSpecAtMost =
                (View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.AT_MOST));

        // listViewの高さの設定
        int totalHeight = 0;
        int adapterCount = arrayAdapter.getCount();
        for (int i = 0; i < adapterCount; i++) {
            View listItem = arrayAdapter.getView(i, null, listView);
            // Width is limited to the list's own width (AT_MOST); a height spec of 0 is
            // UNSPECIFIED, so each row takes its natural height.
            listItem.measure(widthSpecAtMost, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        totalHeight += listView.getDividerHeight() * (arrayAdapter.getCount() - 1);
        //画面の表示密度に合わせて高さを調整
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        totalHeight = (int) (totalHeight / metrics.scaledDensity * metrics.scaledDensity);

        //　layoutParamsにtotalHeightを渡す
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = (totalHeight);
        // The new height is set on the existing layout params, and requestLayout makes the parent
        // lay the list out again with it.
        listView.setLayoutParams(layoutParams);
        listView.requestLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.sendKokochiraScreenLog(getActivity());
        // The flag is set by DelayFinishActivity when its pop came after the state was saved; it
        // is cleared before popping so the screen is closed just once.
        if (mFinishOnResume) {
            mFinishOnResume = false;
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // position_ is copied into bundle_ before the views are replaced, because initView reads
        // the row to check back from there.
        saveViewData();
        // The new layout goes into the shown root, so initView sets up the view on screen.
        ((ViewGroup) mView).removeAllViews();
        mView = getLayoutInflater().inflate(R.layout.popinfo_setting, (ViewGroup) mView);
        initView();
    }

    /**
     * Bluetoothと位置情報の権限をリクエストする
     */
    private void requestPermission() {
        // Does nothing once the fragment has no activity.
        if (getActivity() == null) {
            return;
        }

        // Bluetooth の権限ハンドラーの準備
        mBluetoothPermissionHandler = new BluetoothPermissionHandler<>(this);
        // The Bluetooth handler is only set up here, not asked for; it is passed to
        // CheckSettingsLogic in checkKokochiraSettings, so it has to exist before the check
        // starts.
        mBluetoothPermissionHandler.setRationaleMessageResId(R.string.ble_perm_rationale);
        // A denial message is shown as a long snackbar on the screen's root view.
        mBluetoothPermissionHandler.setOnPermissionNg(s -> {
            // エラーメッセージを返す
            UiHelper.showSnackbarLong(activity,
                    mView.findViewById(R.id.popInfoSettingRoot), s);
            return null;
        });

        // ロケーションの権限チェック
        final Function1<String, Unit> onDenied = new Function1<String, Unit>() {
            @Override
            public Unit invoke(String message) {
                UiHelper.showSnackbarLong(activity,
                        mView.findViewById(R.id.popInfoSettingRoot), message);
                return null;
            }
        };
        // Runs once background location has been granted: it reads the current device settings,
        // then starts the settings check.
        final Function0<Unit> onGranted = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // mTerminalSettings is read before the settings check starts, and again in
                // checkSettingsLogicDidEnd, since the check may lead the user to turn them on.
                currentTerminalSettings();
                checkKokochiraSettings();
                return null;
            }
        };

        // 権限の再確認と権限状況による処理分け
        if (LocationPermissionHandler.canDirectBgLocationRequest(getActivity())) {
            // 直接権限リクエスト可
            mLocationPermissionHandler = LocationPermissionHandler
                    .requestBgLocationPermission(this, onGranted, onDenied);
        } else {
            // フォアグランドが許可されてから、リクエスト
            mLocationPermissionHandler = LocationPermissionHandler
                    .requestBgLocationPermissionAfterFg(this,
                            new Function1<LocationPermissionHandler<SetKokochiraFragment>, Unit>() {
                                @Override
                                public Unit invoke(LocationPermissionHandler<SetKokochiraFragment> handler) {
                                    // When foreground location has to be granted first, the
                                    // handler for the background request only arrives in this
                                    // callback, so it replaces the one returned below and is given
                                    // the same rationale text.
                                    mLocationPermissionHandler = handler;
                                    mLocationPermissionHandler.setRationaleMessageResId(R.string.bg_location_perm_rationale);
                                    return null;
                                }
                            }, onGranted, onDenied);
        }

        // 説明メッセージ
        mLocationPermissionHandler.setRationaleMessageResId(R.string.bg_location_perm_rationale);
    }

    //通知と位置情報が有効かどうかを取得
    private void currentTerminalSettings() {
        // True only when notifications are enabled for the app and location is on; either one off
        // gives false.
        mTerminalSettings = AndroidUtil.isNotificationEnabled(context) && Common.locationEnabled(context);
    }

    //遅延処理の実行
    private void delayFinishActivity() {
        // Each call makes a new Timer; its thread runs DelayFinishActivity once, DELAY (500) ms
        // later.
        Timer timer = new Timer();
        timer.schedule(new DelayFinishActivity(), DELAY);
    }

    //UI初期化
    private void initView() {
        // Rebuilds the list, its adapter and both listeners on the newly inflated views, as
        // onActivityCreated does, but checks the row saved in bundle_ and sets the list height at
        // once instead of waiting for a layout pass.
        TextView popinfoSettingDescription = (TextView) mView.findViewById(R.id.popinfoSettingDescription);
        popinfoSettingDescription.setVisibility(View.INVISIBLE);
        ListView listView = (ListView) mView.findViewById(R.id.listViewPopinfo);
        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.popinfo_setting_item, LIST_ITEMS));
        listView.setSelector(R.drawable.cell);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new MyItemClickListener());

        listView.setItemChecked(bundle_.getInt("POSITION"), true);
        setListViewHeight(listView);

        ImageView button = (ImageView) mView.findViewById(R.id.settingButton);
        button.setOnClickListener(new MyItemSettingButtonListener());
        TextView popinfoSettingNote = (TextView) mView.findViewById(R.id.popinfoSettingNote);
        popinfoSettingNote.setText(getString(R.string.popinfoSettingNote));
    }

    //データの保存
    private void saveViewData() {
        // "POSITION" is the only key in bundle_; initView reads it back.
        bundle_.putInt("POSITION", position_);
    }

    //設定ボタンがタッチされた時に実行
    private class MyItemSettingButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Row 0 saves false and stops geofencing at once with no checks. Row 1 saves nothing
            // yet; true is stored only in checkSettingsLogicDidEnd, after the permissions and the
            // device settings check.
            switch (position_) {
                case 0:
                    PopinfoDao.setUsingPopinfo(context, false);
                    GeofencingHelper.stopGeofencing();
                    delayFinishActivity();
                    break;
                case 1:
                    requestPermission();
                    break;
                default:
                    break;
            }
        }
    }

    //項目選択をした時に実行
    private class MyItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            synchronized (this) {
                // Only records the tapped row; nothing is stored until the setting button is
                // pressed.
                position_ = position;
            }
        }
    }

    //CheckSettingsLogicでの処理の実行
    private void checkKokochiraSettings() {
        // A new check is made each time. This fragment is its callback (callTerminalSettings,
        // checkSettingsLogicDidEnd), and it is kept in a field so onActivityResult can pass
        // request codes back to it.
        mCheckSettingsLogic = new CheckSettingsLogic<>(getFragmentManager(), context, this, mBluetoothPermissionHandler);
        mCheckSettingsLogic.start();
    }

    //端末設定画面の呼び出し
    public void callTerminalSettings(Intent intent, int requestCode) {
        // The result returns to onActivityResult with the same requestCode, which hands it to the
        // running check.
        startActivityForResult(intent, requestCode);
    }

    //checkSettingsLogicDidEndの処理
    public void checkSettingsLogicDidEnd() {
        // Nothing is saved and the screen stays open when notifications or location are still off
        // once the check has ended.
        currentTerminalSettings();
        if (mTerminalSettings) {
            //ココチラ利用を保存しジオフェンシングを開始
            PopinfoDao.setUsingPopinfo(context, true);
            GeofencingHelper.startGeofencing();
            //遅延処理
            delayFinishActivity();
        }
    }

    //遅延処理
    private class DelayFinishActivity extends TimerTask {
        @Override
        public void run() {
            // The timer runs on its own thread, so the pop is posted to the main thread, where the
            // fragment is detached. The user may have left this screen within the delay; it then has
            // no manager and there is nothing to close. A pop after the state is saved would throw,
            // so a screen only stopped is closed when it resumes.
            new Handler(Looper.getMainLooper()).post(() -> {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null && fragmentManager.isStateSaved()) {
                    mFinishOnResume = true;
                } else if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
            });
        }
    }

    //Intentからの値を返す
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen made again (e.g. on a rotation) while the asked screen was shown has no check
        // to go on with; the user starts it again from the setting button.
        if (mCheckSettingsLogic != null) {
            mCheckSettingsLogic.checkRequestCode(requestCode);
        }
    }

    // パーミッションの結果を受ける関数
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The handlers are null until requestPermission has run, and in a screen made again while
        // the request was shown. Both handlers are given every permission result.
        if (mLocationPermissionHandler != null) {
            // Each handler receives every result along with its request code.
            mLocationPermissionHandler.permissionResult(requestCode, permissions, grantResults);
        }
        if (mBluetoothPermissionHandler != null) {
            mBluetoothPermissionHandler.permissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void setHierarchy() {
    }
}
