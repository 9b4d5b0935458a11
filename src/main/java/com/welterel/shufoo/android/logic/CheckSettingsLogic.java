/*
 * Runs a fixed chain of device-setting checks (Bluetooth permission and enabling, then
 * notifications, then location) and reports the end through checkSettingsLogicDidEnd. Each step
 * either moves straight to the next or shows a KokochiraDialogFragment. The chain continues from
 * the fragment's onDismiss or, when the user opens a system settings screen, from checkRequestCode
 * once the host gets that request code back. Two pieces of shared state drive this: the static
 * instance, which the fragment uses to reach the logic, and mProcessingFlag, which tells onDismiss
 * that a settings screen was opened so the chain should not advance there. start() begins the
 * chain after construction.
 */
package com.welterel.shufoo.android.logic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.permissions.BluetoothPermissionHandler;
import com.welterel.shufoo.android.util.AndroidUtil;

/**
 * 端末の設定チェック.
 * <p>
 * <ul>
 * <li>Bluetoothチェック. </li>
 * <li>push通知許可チェック. </li>
 * <li>GPS設定チェック. </li>
 * </ul>
 * </p>
 */
public class CheckSettingsLogic<T> {
    /** 端末設定Bluetooth選択時のRequestCode. */
    public static final int REQUEST_ENABLE_BT = 1;
    /** 端末設定位置情報選択時のRequestCode. */
    public static final int REQUEST_ENABLE_LOCATION = 2;
    /** 端末設定push通知選択時のRequestCode. */
    public static final int REQUEST_ENABLE_PUSH = 3;
    /** 自分自身のインスタンス. */
    private static CheckSettingsLogic instance;
    /** アプリケーション/アクティビティのコンテキスト. */
    private Context mContext;
    /** コールバッククラス. */
    private CheckSettingsLogicCallBack mCallBack;
    /** Fragmentマネージャクラス. */
    private FragmentManager mFragmentManager;
    /** ダイアログフラグメント.  */
    private KokochiraDialogFragment mDialogFragment;
    /** プロセス中フラグ. */
    private boolean mProcessingFlag;
    /** BLEのパーミッション及びBluetoothのアダプタを確認する. */
    private BluetoothPermissionHandler<T> mBluetoothPermissionHandler;
    /**
     * When true on Android 13 or later, the notification check is passed even if notifications are
     * off; end() clears it.
     */
    private boolean mFirstTourFlag = false;

    public void setmFirstTourFlag(boolean mFirstTourFlag) {
        this.mFirstTourFlag = mFirstTourFlag;
    }

    /**
     * コンストラクタ.
     * 起動時に各種設定の確認を行う
     *
     * @param context コンテキスト
     * @param callback コールバック
     * @param fragmentManager フラグメントマネージャ
     */
    public CheckSettingsLogic(FragmentManager fragmentManager, Context context, CheckSettingsLogicCallBack callback, BluetoothPermissionHandler<T> caller) {
        // Each construction replaces the static instance, so dialogs always reach the most
        // recently built logic.
        instance = this;
        mFragmentManager = fragmentManager;
        mContext = context;
        mCallBack = callback;
        mBluetoothPermissionHandler = caller;
        // Defaults are installed only where the caller set none: granted permission leads to the
        // system request to turn Bluetooth on, denied permission skips to the notification check.
        if (mBluetoothPermissionHandler.getOnPermissionOk() == null) {
            mBluetoothPermissionHandler.setOnPermissionOk(() -> {
                runBluetoothEnableRequest();
                // The handler's callback type expects a return value, so null is returned.
                return null;
            });
        }
        if (mBluetoothPermissionHandler.getOnPermissionNg() == null) {
            mBluetoothPermissionHandler.setOnPermissionNg(unused -> {
                checkPushSetting();
                return null;
            });
        }
    }

    /**
     * 自分自身のインスタンスを返す.
     *
     * @return インスタンス
     */
    public static CheckSettingsLogic getInstance() {
        // Returns null until an instance has been constructed.
        return instance;
    }

    /**
     * 各種設定チェック開始.
     */
    public void start() {
        checkBluetooth();
    }

    /** Bluetooth有効確認. */
    public void checkBluetooth() {
        // If this check fails, an error dialog with only a close button is shown, and closing it
        // ends the whole chain through onDismiss with REQUEST_ENABLE_BT.
        if (AndroidUtil.isBluetoothAdapterEnabled()) {
            // Bluetooth権限確認とBluetooth有効化の設定.
            mBluetoothPermissionHandler.requestPermission();

        } else {
            // Bluetoothが使用可能ではない
            String positiveButtonName = mContext.getResources().getString(R.string.button_name_close);
            String title = mContext.getResources().getString(R.string.error_title);
            String message = mContext.getResources().getString(R.string.notEquipBluetooth);
            // newInstance is called on a throwaway fragment and returns a new one; the empty
            // negative name leaves the dialog with a single button.
            mDialogFragment = new KokochiraDialogFragment().newInstance(REQUEST_ENABLE_BT, title, message, positiveButtonName, "");

            // 表示
            mDialogFragment.setPositiveBtnClickListener(null);
            mDialogFragment.setNegativeBtnClickListener(null);
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(mDialogFragment, null);
            // Allowing state loss lets the dialog be added even after the host has saved its
            // state, at the risk that the addition is lost on restore.
            ft.commitAllowingStateLoss();
        }
    }

    public void checkPushSetting() {
        // Reset so that closing the next dialog advances the chain unless a settings screen is
        // opened.
        mProcessingFlag = false;
        if (AndroidUtil.isNotificationEnabled(mContext) || (mFirstTourFlag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
            if (!mProcessingFlag) {
                checkGpsSetting();
            }
        } else {
            // push通知できない
            String positiveButtonName = mContext.getResources().getString(android.R.string.yes);
            String negativeButtonName = mContext.getResources().getString(R.string.msg_enable);
            String message = mContext.getResources().getString(R.string.dialog_message_push_setting);
            // The empty title makes onCreateDialog leave the title out.
            mDialogFragment = new KokochiraDialogFragment().newInstance(REQUEST_ENABLE_PUSH, "", message, positiveButtonName, negativeButtonName);

            // positive、neagiveボタン押下時のリスナー
            mDialogFragment.setNegativeBtnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is set before the settings screen is opened; onDismiss then does
                    // not start the location check, and the chain resumes when the host passes
                    // REQUEST_ENABLE_PUSH to checkRequestCode.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProcessingFlag = true;
                            //通知有効への遷移
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package: URI opens this app's own details page in system settings.
                            Uri uri = Uri.parse("package:" + mContext.getPackageName());
                            intent.setData(uri);
                            mCallBack.callTerminalSettings(intent, REQUEST_ENABLE_PUSH);
                        }
                    });
                }
            });

            mDialogFragment.setPositiveBtnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing with the flag still false makes onDismiss move on to the location
                    // check.
                    mDialogFragment.dismiss();
                }
            });
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(mDialogFragment, null);
            // dismiss対策
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 位置情報設定チェック.
     */
    public void checkGpsSetting() {
        // Same pattern as the notification step; the flag is reset so that closing this dialog
        // ends the chain.
        mProcessingFlag = false;
        if (Common.locationEnabled(mContext)) {
            // GPS設定済み
            if (!mProcessingFlag) {
                end();
            }
        } else {
            // GPS未設定
            String positiveButtonName = mContext.getResources().getString(android.R.string.yes);
            String negativeButtonName = mContext.getResources().getString(R.string.msg_enable);
            String message = mContext.getResources().getString(R.string.dialog_message_location_setting);
            mDialogFragment = new KokochiraDialogFragment().newInstance(REQUEST_ENABLE_LOCATION, "", message, positiveButtonName, negativeButtonName);

            // positive、neagiveボタン押下時のリスナー
            mDialogFragment.setNegativeBtnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Marks that system settings were opened; the host returning
                            // REQUEST_ENABLE_LOCATION to checkRequestCode then ends the chain.
                            mProcessingFlag = true;
                            //位置情報設定への遷移
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            mCallBack.callTerminalSettings(intent, REQUEST_ENABLE_LOCATION);
                        }
                    });
                }
            });

            mDialogFragment.setPositiveBtnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing with the flag false makes onDismiss call end().
                    mDialogFragment.dismiss();
                }
            });
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(mDialogFragment, null);
            // dismiss対策
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 終了.
     *  <p>
     *      端末設定チェック終了
     *  </p>
     */
    public void end() {
        mCallBack.checkSettingsLogicDidEnd();
        // Cleared after reporting, so a later run on the same instance checks notifications
        // normally.
        setmFirstTourFlag(false);
    }

    /**
     * 端末設定画面からの戻り処理.
     * リクエストコードに応じて次のチェックへ進む
     */
    public boolean checkRequestCode(int requestCode) {
        // Returns false for request codes this class does not own, so the host can handle them
        // itself; the outcome of the settings screen is not examined, and the chain moves on
        // regardless.
        boolean bResult = true;

        if (REQUEST_ENABLE_BT == requestCode) {
            // push通知設定チェックへ
            checkPushSetting();

        } else if (REQUEST_ENABLE_PUSH == requestCode) {
            // 位置情報設定チェックへ
            checkGpsSetting();

        } else if (REQUEST_ENABLE_LOCATION == requestCode) {
            // チェック終了
            end();

        } else {
            bResult = false;
        }
        return bResult;
    }

    private void runBluetoothEnableRequest() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Asks the system to turn Bluetooth on; its result comes back through checkRequestCode
        // with REQUEST_ENABLE_BT.
        mCallBack.callTerminalSettings(intent, REQUEST_ENABLE_BT);
    }

    /** KokochiraDialogFragmentクラス. */
    public static class KokochiraDialogFragment extends DialogFragment {

        /** positiveBtnClickListener. */
        private DialogInterface.OnClickListener positiveBtnClickListener = null;

        /** negativeBtnClickListener. */
        private DialogInterface.OnClickListener negativeBtnClickListener = null;

        /**
         * newInstance makes New Instance of KokochiraDialogFragment.
         * @param requestNum リクエスト番号
         * @param title タイトル
         * @param message メッセージ
         * @param positiveBtnName ポジティブボタン名
         * @param negativeBtnName ネガティブボタン名
         * @return KokochiraDialogFragment
         */
        public KokochiraDialogFragment newInstance(int requestNum, String title, String message, String positiveBtnName, String negativeBtnName) {
            // The receiver is not used; the returned fragment carries everything in its arguments.
            KokochiraDialogFragment f = new KokochiraDialogFragment();

            // Arguments are kept when the system recreates the fragment, unlike the listener
            // fields.
            Bundle args = new Bundle();
            args.putInt("requestNum", requestNum);
            args.putString("title", title);
            args.putString("message", message);
            args.putString("positiveBtnName", positiveBtnName);
            args.putString("negativeBtnName", negativeBtnName);

            f.setArguments(args);

            return f;
        }

        /**
         * ダイアログの種別を取得.
         *
         * @return ダイアログの種別
         */
        public int getRequestNum() {
            // The default 0 matches no request code, so onDismiss then does nothing.
            return getArguments().getInt("requestNum", 0);
        }

        /**
         * ダイアログタイトルを取得.
         *
         * @return ダイアログタイトル
         */
        public String getTitle() {
            return getArguments().getString("title", "");
        }

        /**
         * ダイアログメッセージを取得.
         *
         * @return ダイアログメッセージ
         */
        public String getMessage() {
            return getArguments().getString("message", "");
        }

        /**
         * ポジティブボタン名を取得.
         *
         * @return ポジティブボタン名
         */
        public String getPositiveBtnName() {
            return getArguments().getString("positiveBtnName", "");
        }

        /**
         * ネガティブボタン名を取得.
         *
         * @return ネガティブボタン名
         */
        public String getNegativeBtnName() {
            return getArguments().getString("negativeBtnName", "");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // ダイアログタイトル
            String title = getTitle();
            // Empty strings leave out the title, the message or a button, e.g. the Bluetooth error
            // dialog gets no negative button.
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            // ダイアログメッセージ
            String message = getMessage();
            if (!TextUtils.isEmpty(message)) {
                builder.setMessage(message);
            }
            // ポジティブボタン名
            String positiveBtnName = getPositiveBtnName();
            if (!TextUtils.isEmpty(positiveBtnName)) {
                builder.setPositiveButton(positiveBtnName,
                        positiveBtnClickListener);
            }

            // ネガティブボタン名
            String negativeBtnName = getNegativeBtnName();
            if (!TextUtils.isEmpty(negativeBtnName)) {
                builder.setNegativeButton(negativeBtnName,
                        negativeBtnClickListener);
            }

            // Back and outside touches are ignored, so the dialog closes only through a button and
            // onDismiss follows a button press.
            builder.setCancelable(false);

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // The chain advances only when no settings screen was opened; otherwise
            // checkRequestCode resumes it.
            if (!CheckSettingsLogic.getInstance().mProcessingFlag) {
                int requestNum = getRequestNum();
                switch (requestNum) {
                    // Bluetoothダイアログ・位置情報ダイアログを閉じた時はチェック終了
                    case REQUEST_ENABLE_BT:
                    case REQUEST_ENABLE_LOCATION:
                        CheckSettingsLogic.getInstance().end();
                        break;
                    // push通知しない方をタップ時
                    case REQUEST_ENABLE_PUSH:
                        // Declining notifications still continues to the location check.
                        CheckSettingsLogic.getInstance().checkGpsSetting();
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * setPositiveBtnClickListener makes New ClickListener of Positive.
         * @param positiveBtnClickListener クリックリスナー
         */
        public void setPositiveBtnClickListener(DialogInterface.OnClickListener positiveBtnClickListener) {
            this.positiveBtnClickListener = positiveBtnClickListener;
        }

        /**
         * setNegativeBtnClickListener makes New ClickListener of Negative.
         * @param negativeBtnClickListener クリックリスナー
         */
        public void setNegativeBtnClickListener(DialogInterface.OnClickListener negativeBtnClickListener) {
            this.negativeBtnClickListener = negativeBtnClickListener;
        }
    }

    public interface CheckSettingsLogicCallBack {
        /**
         * Called once the chain has ended.
         */
        void checkSettingsLogicDidEnd();
        /**
         * The same request code must later be passed to checkRequestCode for the chain to resume.
         */
        void callTerminalSettings(Intent intent, int requestCode);
    }
}
