/*
 * Runs the first-run tutorial, whose content comes from FirstTourWebFragment placed in a container
 * built in code. onPause records a pause time through ActivityResumeChecker unless the activity is
 * finishing. onResume then either clears that time or, once the checker no longer reports the
 * activity as alive, finishes it. The back key opens a confirmation dialog instead of closing the
 * screen, and the dialog's finish button ends the activity.
 */
package com.welterel.shufoo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welterel.shufoo.android.fragments.FirstTourWebFragment;
import com.welterel.shufoo.android.logic.DialogLogic;
import com.welterel.shufoo.android.util.ActivityResumeChecker;

/**
 * 初回チュートリアル用Activity<BR>
 * 表示コンテンツはFirstTourWebFragmentが行う
 */
public class FirstTourActivity extends FragmentActivity {
	/** 終了確認ダイアログ*/
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルバー非表示

		LinearLayout ll = new LinearLayout(this);
		FrameLayout frameLayout = new FrameLayout(this);
		// The container's id comes from a resource integer and must match the id used in the
		// transaction below, so the fragment lands in this frame.
		frameLayout.setId(getResources().getInteger(R.integer.first_tour_view_id));
		ll.addView(frameLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(ll);

		// 再生成時はFragmentManagerが復元するため追加しない
		if (savedInstanceState != null) {
			return;
		}

		// Fragment初期化
		FirstTourWebFragment firstTourWebFragment = new FirstTourWebFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(getResources().getInteger(R.integer.first_tour_view_id),
				firstTourWebFragment, "FirstTourWebFragment");
		fragmentTransaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (ActivityResumeChecker.isAliveActivity()) {
			// Activity生存判定中の場合は、ロックタイム（時刻）をクリアする。
			ActivityResumeChecker.clearLastPauseDate();
		} else {
			// 生存判定時間の過ぎた後のActivityの復帰の場合は、単に終了する。
			finish();
		}
	}

	@Override
    protected void onPause()
	{
        super.onPause();

        // Activity終了によるpause処理ではない場合、最後に通ったpause処理の時刻を更新する。
        if( !isFinishing() ){
        	ActivityResumeChecker.updateLastPauseDate();
        }
    }

	// デバイスのBackキーが押された場合
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
        	  // ダイアログ表示、アプリ終了確認をする
        	  showFinishCheckDialog();
              // Returning false without calling super keeps the default back action from running,
              // so the activity stays until the dialog's finish button is pressed.
              return false;
        }
        return super.onKeyDown(keyCode, event);
	}

	/**
	 * バックキーで呼び出される、アプリケーション終了確認ダイアログの表示を行う
	 */
	private void showFinishCheckDialog(){
		// Repeated back presses while the dialog is showing do not stack a second dialog.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			return;
		}

		// The negative button is the one that finishes; the positive button only closes the
		// dialog.
		mAlertDialog = new AlertDialog.Builder(this)
		.setMessage(R.string.dialog_message_app_finish)
		.setNegativeButton(R.string.dialog_label_finish,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
		})
		.setPositiveButton(R.string.dialog_label_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//何もしない
					}
		}).create();
		mAlertDialog.setOnDismissListener(null);
		// Not cancelable, so neither back nor a tap outside can close it; the user must choose one
		// of the two buttons.
		mAlertDialog.setCancelable(false);
		mAlertDialog.show();
		DialogLogic.addReference(mAlertDialog);
	}
}
