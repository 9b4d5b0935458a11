/*
 * Shows the shop name and a shortened push message from a LatestKokochiraDataBean in a dialog that
 * can appear over the lock screen and turn the screen on. The content view is built inside show,
 * after super.show, and gets a darker background when the keyguard restricts input. The close
 * button only dismisses; the show button starts LaunchActivity with the bean and a push flag as
 * extras. Any exception while building the content is logged and the dialog is dismissed.
 */
package com.welterel.shufoo.android;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welterel.shufoo.android.api.LatestKokochiraDataBean;

/**
 * Kokochira通知ダイアログ
 *
 */
public class KokochiraDialog extends Dialog {

    private static final String TAG = "KokochiraDialog";
    private Context mContext = null;

    /**
     * Source for the title, the message and the extras passed on; it must be non-null before show,
     * or the exception path dismisses the dialog.
     */
    private LatestKokochiraDataBean sDataBean = null;


    /**
     * コンストラクタ
     *
     */
    public KokochiraDialog(Context context, int theme, LatestKokochiraDataBean dataBean) {
        super(context, theme);

        sDataBean = dataBean;
        mContext = context;

    }

    @Override
    public void onAttachedToWindow() {
        //スクリーンのフラグを設定
        Window window = getWindow();
        // Window flags are added once the dialog is attached, so it can show above the lock screen
        // and turn the screen on.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public void show() {

        try{

            // super.show runs first and the layout is set afterwards, so every findViewById below
            // sees the push_dialog views.
            super.show();

            // レイアウトを設定
            setContentView(R.layout.push_dialog);

            KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);

            // Opaque black when the lock screen restricts input; otherwise black at alpha 128,
            // about half transparent.
            if (km.inKeyguardRestrictedInputMode()) {//ロック画面が表示されている状態か
                findViewById(R.id.noticeLayout).setBackgroundColor(0xff000000);
            } else {
                findViewById(R.id.noticeLayout).setBackgroundColor(Color.argb(128,0,0,0));
            }

            // ショップ名
            TextView shopTitle = findViewById(R.id.pushDialogTitle);
            shopTitle.setText(sDataBean.getShopName());

            //本文から「ショップ名/」の部分を削除
            String messageText = sDataBean.getPushBody();
            String messageName = sDataBean.getShopName();
            // Removes every occurrence of the shop name followed by a slash, e.g. body ABC/Sale
            // with shop ABC becomes Sale.
            messageText = messageText.replace(messageName + "/", "");

            int lengthCutMessage = 50;
            // A message over 50 characters keeps its first 50 plus ..., so a 60-character message
            // shows as 53 characters.
            if(messageText.length() > lengthCutMessage) {
                messageText = messageText.substring(0, lengthCutMessage);
                messageText = String.format("%s...", messageText);
            }
            TextView message = findViewById(R.id.pushDialogMessage);
            message.setText(messageText);

            Button cancelPush = findViewById(R.id.pushDialogClose);
            cancelPush.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            Button showPush = findViewById(R.id.pushDialogShow);
            showPush.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, LaunchActivity.class);
                    // NEW_TASK allows starting from any context; CLEAR_TOP removes activities
                    // above an existing LaunchActivity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("key_kokochira_push_", true);
                    intent.putExtra("key_kokochira_latest_data_", sDataBean);
                    mContext.startActivity(intent);
                    dismiss();
                }
            });

        }catch(Exception e){

            Log.d(TAG, e.getMessage());
            dismiss();
        }

    }

    @Override
     public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false for Back while showing skips Dialog's default back handling, so Back
        // does not close the dialog; other keys go to super.
        if (isShowing()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
