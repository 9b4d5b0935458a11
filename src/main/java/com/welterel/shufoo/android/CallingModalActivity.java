/*
 * A FragmentActivity that, when the app returns to the foreground, posts up to three kinds of
 * shopping memo logs, finishes itself if it stayed paused too long, restarts beacon monitoring if
 * it was running, and listens for Bluetooth on/off changes while resumed. Each send method sets
 * its flag while a request is in flight and its API callback clears it, so a later resume skips a
 * kind still being sent. onPause stores the pause time that the next onResume checks, and it
 * unregisters the receiver that onResume registers, so the two calls must stay paired. It also
 * offers helpers for adding fragments, moving to a few allowed my-page tabs, and keeping the
 * screen on.
 */
package com.welterel.shufoo.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welterel.shufoo.android.api.APIShoppingMemoLog;
import com.welterel.shufoo.android.dao.PopinfoDao;
import com.welterel.shufoo.android.helper.GeofencingHelper;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.logic.ShoppingMemoLogLogic;
import jp.valnerio.receiver.BluetoothBroadcastReceiver;
import com.welterel.shufoo.android.util.ActivityResumeChecker;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.welterel.shufoo.android.viewer.ViewerActivity;

import java.util.ArrayList;
import java.util.Map;

import jp.valnerio.manager.BbManager;

public class CallingModalActivity extends FragmentActivity {
	public static final String KEY_FROM_RECMD  = "key_from_recd_";

	/** 送信するログの作成 */
	private ShoppingMemoLogLogic mShoppingMemoLogLogic;

	/** 買い物メモログ送信フラグ */
	private boolean mSendMemoLogFlag;
	/** 買い物メモお気に入りログ送信フラグ */
	private boolean mSendMemoLogFavFlag;
	/** おかいものメタメモログ送信フラグ */
	private boolean mSendMetaMemoLogFlag;

	/**
	 * One receiver instance is reused, so the same object is registered in every onResume and
	 * unregistered in every onPause.
	 */
	private BluetoothBroadcastReceiver bluetoothReceiver = new BluetoothBroadcastReceiver();


	@Override
	protected void onResume() {
		super.onResume();

		// 買い物メモ関連ログの送信
		if (ShufooApp.AppStatus.RETURNED_TO_FOREGROUND.equals(ShufooApp.getInstance().getAppStatus())) {
			// アプリがフォアグラウンドに復帰した場合
			mShoppingMemoLogLogic = new ShoppingMemoLogLogic();
			// The logic object is created just above, and the send methods rely on it, so they
			// must only be called from inside this branch.
			if (!mSendMemoLogFlag){
				sendShoppingMemoLog();
			}
			if (!mSendMemoLogFavFlag) {
				sendShoppingMemoFavLog();
			}
			if (!mSendMetaMemoLogFlag) {
				sendMetaMemoLog();
			}
		}
		
		if (ActivityResumeChecker.isAliveActivity()) {
			// 一定時間経過していない場合は最終停止日時をクリアする
			ActivityResumeChecker.clearLastPauseDate();
		} else {
			// 一定時間経過している場合は画面を終了
			this.finish();
		}
		
		// ビーコンのモニタリング中であれば再開する
		BbManager bbManager = BbManager.getInstance(getApplicationContext());
		// Monitoring is restarted only when it is already active; a stopped manager is left
		// stopped.
		if(bbManager.isMonitoring()){
			bbManager.stopMonitoring();
			bbManager.startMonitoring();
		}
		
		// Bluetoothのオン/オフを判定するレシーバー 処理を登録
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered on every resume; onPause unregisters it, so removing either call leaves the
		// registrations unbalanced.
		CallingModalActivity.this.registerReceiver(bluetoothReceiver, filter);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When the activity is finishing, no pause time is stored, so the next onResume check is
		// not based on a screen that is closing.
		if (!this.isFinishing()) {
			ActivityResumeChecker.updateLastPauseDate();
		}
		// Bluetoothのオン/オフを判定するレシーバー 処理を破棄
		CallingModalActivity.this.unregisterReceiver(bluetoothReceiver);
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if ( ShufooApp.AppStatus.BACKGROUND.equals(ShufooApp.getInstance().getAppStatus()) ) {
			// アプリがバックグラウンドに送られた場合
			if (Common.isBefore4_3){
				return;
			}
			// 位置情報機能利用中のみ送信
			if (PopinfoDao.getUsingPopinfo(this)) {
				GeofencingHelper.deliverLogSender(getApplicationContext());
			}

		}
	}

	/**
	 * 買い物メモログ送信
	 */
	private void sendShoppingMemoLog(){
		try {
			// Type 1 selects plain memo logs; 2 and 3 are used by the favourite and meta log
			// senders, and the same number is passed to the API.
			Map<ArrayList<String>, String> postDatasMap = mShoppingMemoLogLogic.createLogList(this, 1);
			if (postDatasMap == null || postDatasMap.size() == 0) {
				// 送信するログがない場合
				mSendMemoLogFlag = false;
				return;
			}
			// Set before the request starts and cleared only by endMemoApi or by an exception, so
			// while a send is pending a new resume does not post the same logs again.
			mSendMemoLogFlag = true;
			// ログ送信API実行
			APIShoppingMemoLog.AsyncCallback APIShoppingMemoLogAsyncCallback = new APIShoppingMemoLog.AsyncCallback(){

				@Override
				public void endMemoApi() {
					mSendMemoLogFlag = false;
				}

				@Override
				public void endMemoFavApi() {
					// ignore
				}
			};

			APIShoppingMemoLog api = new APIShoppingMemoLog(APIShoppingMemoLogAsyncCallback, postDatasMap, 1);
			api.execute();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building or starting the request clears the flag so the next resume
			// retries.
			mSendMemoLogFlag = false;
		}
	}


	/**
	 * 買い物メモお気に入りログ送信
	 */
	private void sendShoppingMemoFavLog(){
		try {
			Map<ArrayList<String>, String> postDatasMap = mShoppingMemoLogLogic.createLogList(this, 2);
			if (postDatasMap == null || postDatasMap.size() == 0) {
				// 送信するログがない場合
				mSendMemoLogFavFlag = false;
				return;
			}
			mSendMemoLogFavFlag = true;
			// ログ送信API実行
			APIShoppingMemoLog.AsyncCallback APIShoppingMemoLogAsyncCallback = new APIShoppingMemoLog.AsyncCallback(){

				@Override
				public void endMemoFavApi() {
					mSendMemoLogFavFlag = false;
				}

				@Override
				public void endMemoApi() {
					// ignore
				}
			};

			APIShoppingMemoLog api = new APIShoppingMemoLog(APIShoppingMemoLogAsyncCallback, postDatasMap, 2);
			api.execute();
		} catch (Exception e) {
			e.printStackTrace();
			mSendMemoLogFavFlag = false;
		}
	}

	/**
	 * おかいものメタメモログ送信
	 */
	private void sendMetaMemoLog(){
		try {
			Map<ArrayList<String>, String> postDatasMap = mShoppingMemoLogLogic.createLogList(this, 3);
			// Unlike the two senders above, a null map is not checked here; the resulting
			// exception is caught below and clears the flag.
			if (postDatasMap.size() == 0) {
				// 送信するログがない場合
				mSendMetaMemoLogFlag = false;
				return;
			}
			mSendMetaMemoLogFlag = true;
			APIShoppingMemoLog.AsyncCallback APIShoppingMemoFavLogAsyncCallback = new APIShoppingMemoLog.AsyncCallback(){

				@Override
				public void endMemoFavApi() {
					// The meta log request clears its flag through endMemoFavApi, not endMemoApi,
					// so this override is the one that matters for type 3.
					mSendMetaMemoLogFlag = false;
				}

				@Override
				public void endMemoApi() {
					// ignore
				}
			};
			APIShoppingMemoLog api = new APIShoppingMemoLog(APIShoppingMemoFavLogAsyncCallback, postDatasMap, 3);
			api.execute();
		} catch (Exception e) {
			e.printStackTrace();
			mSendMetaMemoLogFlag = false;
		}
	}

	/**
	 * ココチラ詳細フラグメント呼び出し<br>
	 */
	public final void callModalKokochira( String shopID ){
		//ショップIDをIntentに格納
		Intent intent = getIntent();
		// The shop ID is written into this activity's own intent, which the detail fragment can
		// then read; the old kokochira ID extra is removed so it cannot override it.
		intent.putExtra( "shopid", shopID );
		//フラグをリセット
		intent.removeExtra("key_kokochira_id_");

		// The tag is the fragment class name plus "List", for example
		// "...KokochiraDetailWebFragmentList".
		TransitionHelper.callKokochiraDetailWebFragment(CallingModalActivity.this, String.format("%sList", KokochiraDetailWebFragment.class.getName()));
	}

	/**
	 * アクティビティ上でFragmentを追加して起動する
	 *
	 * @param containerId Fragmentを格納するためのコンテナのID
	 * @param fragment Fragment
	 * @param tag 呼び出し時のtag
	 */
	protected final void addFragmentOn(int containerId, Fragment fragment, String tag){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction tr = fragmentManager.beginTransaction();
		// Added to the back stack under the same tag, so Back removes this fragment instead of
		// closing the activity.
		tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.add(containerId, fragment, tag)
				.addToBackStack(tag)
				.commit();
	}

	/**
	 * マイページ呼び出し<br>
	 * @param pageName 呼び出すページ名<br>
	 * ページ名はURLパラメータに利用する文字列。<br>
	 */
	public final boolean callMypage( String pageName ){
		// Takes the text after the first "=", e.g. "page=mymemo" gives "mymemo"; input without "="
		// throws ArrayIndexOutOfBoundsException.
		pageName = pageName.split("=")[1];

		if (!canTransitMypage(pageName)) {
			return false;
		}

		// 呼び出し側が ViewerActivityの場合は ViewerActivityを終了して呼び出し元に切り替え依頼を行う
		if ( this instanceof ViewerActivity ) {
			// A viewer cannot switch tabs itself, so it returns the request as a result: tab index
			// 2 plus the page name, with poptoroot asking the receiver to reset to the root first.
			Intent intent = new Intent();
			intent.putExtra( "poptoroot", true);// 指定タブで画面を生成する前に強制的にRootに戻す
			intent.putExtra( "key_viewer_to_other_tab_", 2 );
			intent.putExtra( "key_viewer_to_mypage_pagename_" , pageName );
			this.setResult(RESULT_OK, intent);
			// setResult must run before finish, or the caller does not get the data.
			super.finish();
			return true;
		} 
		else if ( this instanceof BaseFragmentActivity ) {
			// Returns whatever changeTab reports; other activity types get false.
			return WebTransitionUtil.changeTab((BaseFragmentActivity)this,pageName);			
		} else {
			return false;
		}
	}

	private boolean canTransitMypage(String pageName) {
		// Only these three page names may be opened; any other name makes callMypage return false
		// without navigating.
		return pageName.equals("mymemagree") ||
				pageName.equals("mylogin") ||
				pageName.equals("mymemo");
	}

	/**
	 * 画面を消灯を抑制する<br>
	 */
	public void setKeepScreenOn() {
		Log.d("setKeepScreen", "ON");
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * 画面を消灯を抑制を解除する<br>
	 */
	public void unsetKeepScreenOn() {
		Log.d(this.getLocalClassName(), "setKeepScreen OFF");
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

}
