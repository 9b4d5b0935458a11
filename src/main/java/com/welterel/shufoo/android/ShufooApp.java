/*
 * Application entry point that sets up process-wide services and tracks whether any activity is
 * visible. onCreate initializes geofencing in every process, but Firebase, the lifecycle
 * callbacks, the notification channel and the beacon manager are set up only in the app's main
 * process. The beacon manager calls back into this class, which turns found or exited beacon
 * content into notifications when the app's push settings allow it. The lifecycle callbacks count
 * started activities and update mAppStatus, which isForeground reads.
 */
package com.welterel.shufoo.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.welterel.shufoo.android.dao.DaoManager;
import com.welterel.shufoo.android.dao.PopinfoDao;
import com.welterel.shufoo.android.helper.GeofencingHelper;
import com.welterel.shufoo.android.logic.ShopSearchHistoryLogic;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.PushUtilKt;

import java.util.List;
import java.util.Map;

import jp.valnerio.entities.coordination.ContentInfo;
import jp.valnerio.entities.coordination.GroupInfo;
import jp.valnerio.entities.coordination.UserGroupInfo;
import jp.valnerio.enumurate.ResultStatusCode;
import jp.valnerio.manager.BbManager;
import jp.valnerio.manager.IBbManager;

public class ShufooApp
  extends Application
  implements IBbManager
{
  /**
   * Set in the constructor, so getInstance returns null only before the Application object exists.
   */
  private static ShufooApp self;

  // ビーコン用
  private BbManager            bbManager           = null;

  /**
   * Starts as FOREGROUND and is changed only by the lifecycle callbacks.
   */
  private AppStatus mAppStatus = AppStatus.FOREGROUND;
	public AppStatus getAppStatus() { return mAppStatus; }
	public boolean isForeground(){
	  // True for RETURNED_TO_FOREGROUND and FOREGROUND; this relies on the declaration order of
	  // AppStatus.
	  return (mAppStatus.ordinal() > AppStatus.BACKGROUND.ordinal());
	}

  public ShufooApp()
  {
    self = this;
  }

  public static ShufooApp getInstance()
  {
    return self;
  }

  public static ShopSearchHistoryLogic sShopSearchHistoryLogic()
  {
    // Creates a new logic object and DAO on each call; nothing is cached.
    return new ShopSearchHistoryLogic(DaoManager.Companion.newShopSearchHistoryDao(getInstance()));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

	GeofencingHelper.initialize();
    initForAppProcess();
  }

  private void initForAppProcess(){
    ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    if(activityManager == null) {
      return;
    }

    int pid = android.os.Process.myPid();

    // Android can run several processes for one app; matching both the main process name and this
    // pid means the setup runs only in the main process.
    for(ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
      Logger.debug("PID:" + processInfo.pid + " Name:" + processInfo.processName);
      if(processInfo.processName.equals("com.welterel.shufoo.android") && processInfo.pid == pid) {
        initAppSettings();
        initValneRioProcess();
      }
    }
  }

  private void initAppSettings() {
    FirebaseApp.initializeApp(this);
    // The callbacks are registered only in the main process, so mAppStatus changes only there.
    registerActivityLifecycleCallbacks(new ShufooActivityLifecycleCallbacks());
    PushUtilKt.setupChannel(this);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex must be installed in attachBaseContext, before any class from a secondary dex is
    // loaded.
    MultiDex.install(base);
  }

  private void initValneRioProcess() {
    bbManager = BbManager.getInstance(getApplicationContext());
    bbManager.delegate = this;
    // Automatic notifications are off; makeValneRioNotification builds them after applying the
    // app's own settings.
    bbManager.isAutoNotifyBeaconContent = false;
    bbManager.initialize("YOUR_VALNERIO_API_KEY");
    bbManager.isForeground = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Uses the "general" channel; initAppSettings, which sets up channels, runs just before this
      // method.
      NotificationChannel notificationChannel = notificationManager.getNotificationChannel("general");
      bbManager.setNotificationChannel(notificationChannel);
    }

    bbManager.registerFcmToken(MyFirebaseMessagingService.getToken(this));
    // Monitoring starts only when the terms flag stored under key_check_term_v6 is true; it
    // defaults to false.
    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("key_check_term_v6", false)) {
      bbManager.startMonitoring();
      Log.d("valnerio", "startMonitoring on ShufooApp");
      String suid = Common.getSUID(this);
      bbManager.setExtraInfo(suid, "");
    }
  }

  @Override
  public void notification(ResultStatusCode code, String errorMessage) {
    // コールバック。特に何もしません。
  }

  @Override
  public void didBeaconExit(final long receivedTime, final List<GroupInfo> groupInfos, final List<UserGroupInfo> userGroupInfos, final List<ContentInfo> contentInfos) {
    // Exit and found events share the same notification path; group info, RSSI and extra info are
    // not used.
    makeValneRioNotification(receivedTime, contentInfos);
  }

  @Override
  public void didBeaconFound(final long receivedTime, final int rssi, final List<GroupInfo> groupInfos, final List<UserGroupInfo> userGroupInfos, final List<ContentInfo> contentInfos, final Map<String, String> extraInfo) {
    makeValneRioNotification(receivedTime, contentInfos);
  }

  private void makeValneRioNotification(final long receivedTime, final List<ContentInfo> contentInfos) {
    // アプリでPush通知をOFFにしている場合はBB内でもPush通知しないようする
    if(!AndroidUtil.isNotificationEnabled(getApplicationContext())) {
      return;
    }

    // アプリのビーコン設定でお知らせ通知がOFFの場合は自動通知をしないようする
    // PopipoDaoの値を参照して判断する
    String popInfoSetting = PopinfoDao.getPopinfoSetting(this);
    // A missing setting counts as off; only the exact value "On" lets notifications through.
    if(popInfoSetting == null) return;
    if(!"On".equals(popInfoSetting)) return;

    // 配信されたメッセージの件数分ノーティフィケーションを表示する
    for (ContentInfo contentInfo : contentInfos) {
      // One notification per delivered content item; an empty list produces none.
      MyFirebaseMessagingService.createValneRioNotification(getApplicationContext(), receivedTime, contentInfo);
    }
  }

  /**
   * mRunning counts activities between onStart and onStop, rising on each start and falling on
   * each stop. Trace: A starts (1, RETURNED_TO_FOREGROUND), B starts (2, FOREGROUND), A stops (1,
   * unchanged), B stops (0, BACKGROUND).
   */
  public class ShufooActivityLifecycleCallbacks implements ActivityLifecycleCallbacks
	{
	  // --- Activityの稼働数を保持用
		private int mRunning = 0;
		// --- Activityの稼働状態を記録 ---
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle)
		{
		}
		@Override
		public void onActivityDestroyed(Activity activity) {

		}
		@Override
		public void onActivityPaused(Activity activity) {

		}
		@Override
		public void onActivityResumed(Activity activity) {

		}
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}
		@Override
		public void onActivityStarted(Activity activity) {
			mRunning++;
			// The status becomes RETURNED_TO_FOREGROUND only when the first activity starts after
			// none were running.
			if(mRunning == 1){
				mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
			}else if (mRunning > 1){
				mAppStatus = AppStatus.FOREGROUND;
			}
		}
		@Override
		public void onActivityStopped(Activity activity) {
			mRunning--;
			//全てのActivityがStopしたときにBACKGOURNDに設定
			if (mRunning == 0){
				mAppStatus = AppStatus.BACKGROUND;
			}
		}
	 }

	  public enum AppStatus{
	    BACKGROUND,
	    RETURNED_TO_FOREGROUND,
	    FOREGROUND
	  }

	@Override
	public void didUpdateLocations(Location location) {

	}
}
