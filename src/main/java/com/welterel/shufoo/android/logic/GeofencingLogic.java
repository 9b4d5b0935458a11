/*
 * Starts and stops GPS mesh and beacon genre geofencing, and turns geo point data into a local
 * push. execute asks the API for a geo point's wait time. If no delivery row exists for its
 * kokoId, executeTimerTask arms a GeofencingTimerTask and stores it in sTimerMap under the geo
 * point ID. When the timer fires and the ID is still there, startApiGetLatestKokochiraData caches
 * the notice in sKokochiraDataMap and stamps a delivery date. localPushPreparation then checks the
 * target and favorites before kokochiraLottery. The static maps are shared by every instance and
 * by timer threads.
 */
package com.welterel.shufoo.android.logic;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalrotix.api.GeofencingException;
import com.zalrotix.api.GeofencingServices;
import com.zalrotix.api.client.GpsMeshGeofencingClient;
import com.zalrotix.api.client.GpsMeshGeofencingSettings;
import com.zalrotix.api.client.IBeaconGenreGeofencingClient;
import com.zalrotix.api.client.IBeaconGenreGeofencingSettings;
import com.zalrotix.api.client.ScanManagerSettings;
import com.zalrotix.api.group.Genre;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.GenreListRequest;
import com.zalrotix.api.request.GenreRequest;
import com.zalrotix.api.request.RequestError;
import com.zalrotix.api.task.OnCompleteListener;
import com.zalrotix.api.task.OnFailureListener;
import com.zalrotix.api.task.OnSuccessListener;
import com.zalrotix.api.task.Task;
import com.welterel.shufoo.android.ShufooApp;
import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.APIServerTime;
import com.welterel.shufoo.android.api.ApiGetGeoKokochiraData;
import com.welterel.shufoo.android.api.ApiLatestKokochiraData;
import com.welterel.shufoo.android.api.ApiSetKokochiraPushLog;
import com.welterel.shufoo.android.api.GeoKokochiraDataBean;
import com.welterel.shufoo.android.api.LatestKokochiraDataBean;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.impl.T_KokochiraDeliveryInfoImpl;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.KokochiraDeliveryInfoEntity;
import com.welterel.shufoo.android.helper.GeofencingHelper;
import com.welterel.shufoo.android.receiver.GeofencingEventReceiver;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.PendingIntentUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Drives zalrotix geofencing and the notice push that follows a geo point detection. Each detected
 * geo point gets its own timer, keyed by geo point ID. When the wait ends and the point is still
 * tracked, the latest notice is fetched and checked against the delivery target. One waiting point
 * is then drawn at random, and at most one push is sent per kokoId, as recorded in the delivery
 * info table.
 */
public class GeofencingLogic
{
    /**
     * Log tag for sendDebugLog, which prints only when Constants.isDebug is true.
     */
    private static final String TAG = "GeofencingService";

    /**
     * Shared by the FLAG_NO_CREATE lookup and the FLAG_CANCEL_CURRENT creation in startGeofencing,
     * so both address the same broadcast PendingIntent.
     */
    private static final int GEOFENCING_REQUEST_CODE = 1;

    /**
     * Static and null until initTempData runs; a geo point counts as still waiting only while its
     * ID is a key here, which checkGeoPointStay and kokochiraLottery rely on.
     */
    private static Map<String, GeofencingTimerTask> sTimerMap;
    /**
     * Latest notice per geo point ID; the delete helpers remove an entry together with the
     * sTimerMap entry of the same key.
     */
    private static Map<String, LatestKokochiraDataBean> sKokochiraDataMap;

    /**
     * Target value for which checkDeliveryPropriety allows delivery only when the shop counts as a
     * favorite.
     */
    private static final String DELIVERY_TARGET_FAV_YES = "1";
    /**
     * Target value for which localPushPreparation skips the favorite checks and goes straight to
     * the lottery.
     */
    private static final String DELIVERY_TARGET_ALL = "0";
    /**
     * Genre list from the last successful request in startBeaconGenre; passed to prepare before
     * beacon geofencing starts.
     */
    private List<Genre> mGenres;
    /**
     * Created lazily in startGeofencing and reused on later starts; stopGeofencing takes its own
     * clients from GeofencingServices and does not use these fields.
     */
    private GpsMeshGeofencingClient mGpsMeshGeofencingClient;
    private IBeaconGenreGeofencingClient mIBeaconGenreGeofencingClient;
    /**
     * Per-instance lookup from GeofencingException error codes to log text; filled in the
     * constructor and read by outputGeofencingAPIErrorLog.
     */
    private Map<Integer, String> mGeofencingAPIErrorCodeMap = new HashMap<>();
    /**
     * Always goes through the app singleton, so callbacks and timer threads get the application
     * context and not an Activity's.
     */
    private Context getApplicationContext() {
        return ShufooApp.getInstance().getApplicationContext();
    }

    /**
     * Held while initTempData does its null checks, so two threads cannot each create a map and
     * have one replace the other.
     */
    private final static Object sLock = new Object();

    /**
     * Creates only the maps that are still null, so calling it again keeps every waiting geo
     * point.
     */
    public static void initTempData() {
        synchronized (sLock) {
            if (sTimerMap == null) {
                sTimerMap = new ConcurrentHashMap<>();
            }
            if (sKokochiraDataMap == null) {
                sKokochiraDataMap = new ConcurrentHashMap<>();
            }
        }
    }

    /**
     * コンストラクタ
     */
    public GeofencingLogic() {
        // Error codes with no entry here are logged by their number alone.
        mGeofencingAPIErrorCodeMap.put(GeofencingException.Error.ALREADY_STARTED, "既にジオフェンシングを実行している");
        mGeofencingAPIErrorCodeMap.put(GeofencingException.Error.AUTHORIZATION_FAILED, "認証エラー");
        mGeofencingAPIErrorCodeMap.put(GeofencingException.Error.DISKFULL, "ディスクフル状態により処理ができない");
        mGeofencingAPIErrorCodeMap.put(GeofencingException.Error.ILLEGAL_STATE, "異常な状態により処理が継続できない");
        mGeofencingAPIErrorCodeMap.put(GeofencingException.Error.INTERNAL_ERROR, "内部処理でエラーが発生");
        mGeofencingAPIErrorCodeMap.put(GeofencingException.Error.NETWORK_ERROR, "通信エラーが発生");
        mGeofencingAPIErrorCodeMap.put(GeofencingException.Error.NO_REGISTERED_GENRE, "サーバーに登録されたジャンルが無い、または有効なポイントをもつジャンルが無い");
        mGeofencingAPIErrorCodeMap.put(GeofencingException.Error.NOT_SUPPORTED, "APIを利用するのに必要な機能が端末でサポートされていない");
        mGeofencingAPIErrorCodeMap.put(GeofencingException.Error.PERMISSION_DENIED, "APIを利用するのに必要なパーミッションが得られていない");
        mGeofencingAPIErrorCodeMap.put(GeofencingException.Error.SENSOR_DISABLED, "APIを利用するのに必要な端末のセンサーがユーザーによって無効にされている");

    }

    /**
     * Start Geofencing.
     *
     */
    public void startGeofencing() {

        // The maps must exist before a detection reaches executeTimerTask, which puts into
        // sTimerMap without checking for null.
        initTempData();

        // Configure Scan Manager Settings
        ScanManagerSettings settings = new ScanManagerSettings.Builder()
                .setLocationRequestInterval(5 * 60 * 1000)
                .setBeaconScanInterval(60 * 1000)
                .build();
        // Location requests every 5 minutes (5 * 60 * 1000 = 300000 ms) and beacon scans every
        // 60000 ms; the outcome is only logged, and the starts below do not wait for it.
        GeofencingServices.getScanManagerClient(getApplicationContext())
                .setSettings(settings)
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        sendDebugLog("Interval settings complete." + task.isSuccessful());
                    }
                });

        //ジオフェンシング・クライアント取得
        if (mGpsMeshGeofencingClient == null) {
            // Kept in the field, so repeated starts reuse the same client.
            mGpsMeshGeofencingClient = GeofencingServices.getGpsMeshGeofencingClient(getApplicationContext());
        }
        if (mIBeaconGenreGeofencingClient == null) {
            mIBeaconGenreGeofencingClient = GeofencingServices.getIBeaconGenreGeofencingClient(getApplicationContext());
        }

        //自動ログ送信の開始
        GeofencingHelper.startAutoLogSender(getApplicationContext());

        // Explicit intent to GeofencingEventReceiver; both geofencing types deliver their events
        // through this one PendingIntent.
        Intent intent = new Intent(getApplicationContext(), GeofencingEventReceiver.class);
        //既に登録されているPendingIntentを取得する
        PendingIntent pendingIntent
                = PendingIntentUtil.getMutableBroadcast(getApplicationContext(), GEOFENCING_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);
        //登録されていなければFLAG_CANCEL_CURRENTで作成する
        if (pendingIntent == null) {
            // FLAG_NO_CREATE gave null, so no matching PendingIntent exists yet and one is
            // created; an existing one is reused as it is.
            pendingIntent
                    = PendingIntentUtil.getMutableBroadcast(getApplicationContext(), GEOFENCING_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // Returns before beacon geofencing is running, because that start waits on the genre
        // request and on prepare.
        startBeaconGenre(pendingIntent);
        startGpsMesh(pendingIntent);
    }

    /**
     * Stop Geofencing.
     *
     */
    public void stopGeofencing() {
        // Takes fresh clients from GeofencingServices, so this also works on an instance whose
        // startGeofencing never ran.
        GpsMeshGeofencingClient gpsMeshGeofencingClient = GeofencingServices.getGpsMeshGeofencingClient(getApplicationContext());
        // ジオフェンシングの停止
        gpsMeshGeofencingClient.stopGeofencing();
        // Geofencing Cacheのクリア (GPSメッシュの場合)
        gpsMeshGeofencingClient.clearCache();

        //ビーコンジャンルジオフェンシング・クライアント取得
        IBeaconGenreGeofencingClient iBeaconGenreGeofencingClient = GeofencingServices.getIBeaconGenreGeofencingClient(getApplicationContext());
        // ジオフェンシングの停止
        iBeaconGenreGeofencingClient.stopGeofencing();
        // Geofencing Cacheのクリア (ビーコンジャンルの場合)
        iBeaconGenreGeofencingClient.clearCache();

        //ジオポイント検知中の全ジオポイント情報の削除
        deleteTaskAndKokoDataAll();

        //自動ログ送信の停止
        GeofencingHelper.stopAutoLogSender();
    }

    /**
     * ジオポイントごとのタイマータスク・こころだぜーと情報の削除(すべて)
     */
    private void deleteTaskAndKokoDataAll() {

        // Returns when initTempData never ran; it creates both maps in the same call, so this one
        // check also covers sKokochiraDataMap.
        if (sTimerMap == null)
            return;

        for (Map.Entry<String, GeofencingTimerTask> entry : sTimerMap.entrySet()) {

            GeofencingTimerTask task = entry.getValue();
            // Cancelling stops each pending Timer, so no waiting point reaches the notice API
            // after geofencing has stopped.
            task.cancel();
        }
        sTimerMap.clear();
        sKokochiraDataMap.clear();
    }

    private void sendDebugLog(String data) {
        if (Constants.isDebug) {
            Log.d(TAG, data);
        }
    }

    /**
     * Job ID 1001, location every 15 minutes (900000 ms), cached data kept 15 minutes with at most
     * 5 entries; events go to the shared PendingIntent.
     */
    private void startGpsMesh(PendingIntent pendingIntent) {
        sendDebugLog("[GPSMesh]start preparing GPS mesh data.");

        // ジオフェンシングの設定を構築
        GpsMeshGeofencingSettings gpsMeshGeofencingSettings = new GpsMeshGeofencingSettings.Builder()
                .setJobId(1001)
                .setLocationRequestInterval(TimeUnit.MINUTES.toMillis(15))
                .setCacheExpirationDuration(TimeUnit.MINUTES.toMillis(15))
                .setMaxCacheCount(5)
                .build();
        // 設定したオプションを指定してジオフェンシングを開始
        mGpsMeshGeofencingClient.startGeofencing(gpsMeshGeofencingSettings, pendingIntent)
                // Geofencingの開始に成功
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        sendDebugLog("[GPSMesh]success startGeofencing.");
                    }
                })
                // Geofencingの開始に失敗
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The exception is mapped to a readable message through the constructor's
                        // table.
                        outputGeofencingAPIErrorLog(e);
                    }
                });
    }

    /**
     * Three asynchronous steps in order: fetch the beacon-type genres, prepare the beacon client
     * with them, then start geofencing. Each step runs only from the previous step's success
     * callback, so a failure at any step ends the chain with a log.
     */
    private void startBeaconGenre(PendingIntent pendingIntent) {
        // ビーコンジャンルのデータを取得しつつ、準備を行う
        sendDebugLog("[BeaconGenre]start preparing Beacon genre data.");

        new GenreListRequest.Builder()
                // ビーコンジャンルとして設定したジャンルのみリストに含める
                .setTypes(GenreRequest.TARGET_IBEACON)
                .build()
                // リクエストを実行
                .execute(new Callback<List<Genre>>() {
                    @Override
                    public void onComplete(List<Genre> result) {
                        // リクエストに成功
                        mGenres = result;

                        // Reached only after the genre request succeeded; prepare needs this list
                        // before start.
                        sendDebugLog("[BeaconGenre]end preparing Beacon genre data.");

                        // ビーコンのジャンルジオフェンシングの準備を実行
                        Task<Void> task = GeofencingServices.getIBeaconGenreGeofencingClient(getApplicationContext())
                                // 取得したジャンルのリストを設定
                                .prepare(mGenres);
                        // 準備の完了
                        task.addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                sendDebugLog("[BeaconGenre] Success to prepare Beacon Genres.");
                                // ジオフェンシングの設定を構築
                                IBeaconGenreGeofencingSettings settings = new IBeaconGenreGeofencingSettings.Builder()
                                        .setScanInterval(60 * 1000)
                                        .build();
                                // Runs on the client kept by startGeofencing, only after prepare
                                // has succeeded.
                                Task<Void> startGeofencingTask = mIBeaconGenreGeofencingClient.startGeofencing(settings, pendingIntent);
                                // ジオフェンシング開始成功
                                startGeofencingTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        sendDebugLog("[BeaconGenre] success startGeofencing");
                                    }
                                });
                                // ジオフェンシング開始失敗
                                startGeofencingTask.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        sendDebugLog("[BeaconGenre] failure startGeofencing");
                                        e.printStackTrace();
                                    }
                                });
                            }
                        });
                        // 準備の失敗
                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                outputGeofencingAPIErrorLog(e);
                            }
                        });
                    }

                    // A failed genre request ends here; beacon geofencing is not started, and GPS
                    // mesh is not affected.
                    @Override
                    public void onError(RequestError requestError) {
                        // リクエストに失敗
                        // 発生したエラーの情報を参照可能
                        sendDebugLog("requestError : " + requestError.name());
                    }
                });
    }

    /**
     * A GeofencingException is looked up by its error code; any other exception gets a stack trace
     * instead.
     */
    private void outputGeofencingAPIErrorLog(Exception e) {
        if (e instanceof GeofencingException) {
            int errorCode = ((GeofencingException) e).getError();
            if (mGeofencingAPIErrorCodeMap.containsKey(errorCode)) {
                sendDebugLog("[GPSMesh]failure startGeofencing.: " + mGeofencingAPIErrorCodeMap.get(errorCode));
            } else {
                sendDebugLog("[GPSMesh]failure startGeofencing. unknownError errorCode: " + errorCode);
            }
        } else {
            sendDebugLog("[GPSMesh]failure startGeofencing.");
            e.printStackTrace();
        }
    }

    /**
     * 端末で取得した公共ID毎（ユーザー単位）に実施
     *
     * @param kokoId 公共ID
     */
    public void execute(String kokoId) {

        // A null or empty kokoId does nothing: no API call and no timer.
        if (TextUtils.isEmpty(kokoId)) return;

        startApiGetGeoKokochiraData(kokoId);

    }

    /**
     * API：ジオポイントに基づきこころだぜーと情報（配信条件・配信待ち時間）を取得
     *
     * @param kokoId 公共ID
     */
    private void startApiGetGeoKokochiraData(String kokoId) {

        // The result arrives asynchronously through endAPI.
        ApiGetGeoKokochiraData apiGetGeoKokochiraData = new ApiGetGeoKokochiraData();

        apiGetGeoKokochiraData.getGeoKokochiraData(getApplicationContext(), new ApiGetGeoKokochiraData.ApiGeoKokochiraCallBack() {

            @Override
            public void endAPI(GeoKokochiraDataBean result) {

                // A null result arms no timer for this request.
                if (result == null) {
                    return;
                }
                // GeoKokochiraからこころだぜーとIDより配信済か否か判断
                if (countKokochiraDeliveryInfo(result.getKokoId()) == 0) {
                    // Reached only when the delivery table has no row for the returned kokoId, so
                    // a kokoId that was already pushed never gets a timer.
                    String waitTime = result.getWaitTime();
                    // 取得した配信待ち時間を元にジオポイント単位で独立したタイマータスク発行
                    executeTimerTask(result, waitTime);
                }
            }
        }, kokoId);
    }

    /**
     * タイマータスクの実行
     *
     * @param geoKokochiraDataBean Geo公共こころだぜ―と取得WebAPI
     * @param waitTime             配信待ち時間
     */
    private void executeTimerTask(GeoKokochiraDataBean geoKokochiraDataBean, String waitTime) {

        // waitTime is whole minutes as text; parseInt throws NumberFormatException on null or
        // non-numeric text. Example: "5" gives 5 * 60000 = 300000 ms.
        int wait = Integer.parseInt(waitTime);
        // 60000 = 1 分 * 待ち時間
        long delay = wait * 60000;

        // 配信待ち時間の経過後に実行されるタイマータスク
        GeofencingTimerTask geofencingTimerTask = new GeofencingTimerTask(delay, false);
        // run reads this bean when it fires, so it is set before execute schedules the timer.
        geofencingTimerTask.setGeoKokochiraDataBean(geoKokochiraDataBean);
        // タイマータスク実行
        geofencingTimerTask.execute();
        // This entry makes checkGeoPointStay return true when the timer fires; once a delete
        // helper removes it, run ends without calling the API.
        sTimerMap.put(geoKokochiraDataBean.getGeoPointId(), geofencingTimerTask);
    }

    /**
     * 不要タイマータスク破棄判定
     *
     * @param geoPointId ジオポイントID
     * @return true:タイマー継続、false:タイマータスク破棄
     */
    public boolean checkGeoPointStay(String geoPointId) {

        // A missing or empty map means no point is waiting: the map is created if needed, and
        // false makes the timer give up.
        if (sTimerMap == null || sTimerMap.size() == 0) {
            initTempData();
            return false;
        }
        return sTimerMap.containsKey(geoPointId);
    }

    /**
     * API：こころだぜーと情報取得
     *
     * @param kokoId     公共ID
     * @param geoPointId ジオポイントID（検知しているジオポイント）
     */
    public void startApiGetLatestKokochiraData(String kokoId, String geoPointId) {

        // The callback gets the geo point ID back with the data, so it can key the maps without
        // extra state.
        ApiLatestKokochiraData apiLatestKokochiraData = new ApiLatestKokochiraData();

        apiLatestKokochiraData.getLatestKokochiraData(getApplicationContext(), new ApiLatestKokochiraData.ApiLatestKokochiraCallBack() {

            @Override
            public void endAPI(String geoPointId, LatestKokochiraDataBean latestKokochiraDataBean) {

                // No notice for this point ends its wait, and both its timer and its cached data
                // are dropped.
                if (latestKokochiraDataBean == null) {

                    deleteTaskAndKokoDataOwn(geoPointId);

                } else {

                    // Setting the ID on the bean lets later steps and the delete helpers key both
                    // maps from the bean alone.
                    latestKokochiraDataBean.setGeoPointId(geoPointId);
                    sKokochiraDataMap.put(geoPointId, latestKokochiraDataBean);
                    // When this flag is set, the delivery date comes from device time. Otherwise
                    // the server time API is called first and the flow continues in its callback.
                    if (AndroidUtil.getNoServiceFlag(getApplicationContext())) {
                        //サービスへのお知らせが非表示の場合は、ローカル時間を使う
                        Date localTime = AndroidUtil.getLocalTime();
                        // The bean was put into the map just above, so updateLatestKokochiraData
                        // finds it unless a delete helper removed it in the meantime.
                        updateLatestKokochiraData(latestKokochiraDataBean.getGeoPointId(), localTime);

                        localPushPreparation(latestKokochiraDataBean);
                    } else {
                        // Both branches end in localPushPreparation after the date is stamped.
                        getServerTime(latestKokochiraDataBean, geoPointId);
                    }
                }
            }
        }, kokoId, geoPointId);
    }

    /********************
     * プッシュ配信種類の判別
     *******************/

    /**
     * サーバ時間の取得
     */
    private void getServerTime(final LatestKokochiraDataBean latestKokochiraDataBean, String geoPointId) {

        // The callback continues to updateLatestKokochiraData and localPushPreparation without
        // looking at error.
        APIServerTime.getServerTime(new APIServerTime.ServerTimeHolder() {
            @Override
            public void serverTimeDidLoad(Exception error, Date serverTime) {

                updateLatestKokochiraData(latestKokochiraDataBean.getGeoPointId(), serverTime);
                localPushPreparation(latestKokochiraDataBean);
            }
        });

    }

    /**
     * Writes only while the ID is still cached, so a point deleted while the time request ran gets
     * no date. The format is yyyy/MM/dd HH:mm:ss with a 24-hour clock.
     */
    private void updateLatestKokochiraData(String geoPointId, Date date) {

        //取得した時間をこころだぜーと情報に追加
        if (sKokochiraDataMap.containsKey(geoPointId)) {

            for (Map.Entry<String, LatestKokochiraDataBean> entry : sKokochiraDataMap.entrySet()) {

                if (geoPointId.equals(entry.getKey())) {
                    // The formatter is made per call and not shared between threads;
                    // SimpleDateFormat is not thread-safe.
                    entry.getValue().setDeliveryDate(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE).format(date));
                }
            }
        }
    }

    /**
     * プッシュ配信の準備
     *
     * @param latestKokochiraDataBean こころだぜーと情報
     */
    private void localPushPreparation(LatestKokochiraDataBean latestKokochiraDataBean) {

        //target を参照し、0:対象のユーザ全員に配信、1:お気に入り特売会登録済のユーザのみに配信
        if (checkDeliveryTarget(latestKokochiraDataBean.getTarget())) {

            // Target "0" goes to the lottery with no favorite or login check.
            kokochiraLottery(latestKokochiraDataBean);

        } else {
            // Logged-in users are checked against the server's favorite list; other users are
            // checked against the local Favorite table.
            if (new MyPageLogic(getApplicationContext()).isLogin()) {
                APIFavoriteShopList apiFavoriteShopList = new APIFavoriteShopList(getApplicationContext(), new APIFavoriteShopList.APIFavoriteShopListListener() {

                    @Override
                    public void endAPIFavoriteShopListListener(APIFavoriteShopList client, Exception e) {

                        // エラーが出た場合
                        if (e != null) {
                            // On error, the point's wait ends and the bean attached to the client
                            // supplies the ID.
                            deleteTaskAndKokoDataOwn(client.mLatestKokochiraDataBean.getGeoPointId());
                        } else {

                            //リストを取得できなかった場合
                            if (client == null) {
                                deleteTaskAndKokoDataOwn(latestKokochiraDataBean.getGeoPointId());
                                return;
                            } else {
                                // count ends as 1 when any non-empty shopId in the list equals the
                                // notice's shopId, otherwise 0; it feeds checkDeliveryPropriety.
                                int count = 0;
                                // An empty server list falls back to the local Favorite count for
                                // the notice's shop.
                                if (0 < client.shopList.size()) {

                                    for (APIFavoriteShopList.ShopListBean shopListBean : client.shopList) {

                                        if (TextUtils.isEmpty(shopListBean.shopId))
                                            continue;

                                        //お知らせのあるショップがお気に入りに含まれているかチェック
                                        if (shopListBean.shopId.equals(client.mLatestKokochiraDataBean.getShopId())) {
                                            //含まれていたらカウントを1にする
                                            count = 1;
                                            // The first match is enough, since only a count of 0
                                            // or above 0 matters.
                                            break;
                                        }
                                    }
                                } else {
                                    //お気に入り登録ショップが0件だった場合
                                    count = countFavoriteInfo(latestKokochiraDataBean.getShopId());
                                }

                                //プッシュ配信抽選
                                if (checkDeliveryPropriety(client.mLatestKokochiraDataBean, count)) {
                                    kokochiraLottery(client.mLatestKokochiraDataBean);
                                } else {
                                    // 配信未判定のジオポイント情報クリア
                                    deleteTaskAndKokoDataOwn(client.mLatestKokochiraDataBean.getGeoPointId());
                                }
                            }
                        }
                    }
                });
                // Attached before start, so the callback reads it back from
                // client.mLatestKokochiraDataBean.
                apiFavoriteShopList.mLatestKokochiraDataBean = latestKokochiraDataBean;
                // The rest of this path runs in endAPIFavoriteShopListListener.
                apiFavoriteShopList.start();

            } else {

                // Not logged in: the local Favorite count decides.
                if (checkDeliveryPropriety(latestKokochiraDataBean, countFavoriteInfo(latestKokochiraDataBean.getShopId()))) {
                    //プッシュ配信抽選
                    kokochiraLottery(latestKokochiraDataBean);
                } else {
                    // 配信未判定のジオポイント情報クリア
                    deleteTaskAndKokoDataOwn(latestKokochiraDataBean.getGeoPointId());
                }

            }
        }
    }

    /**
     * @param kokoId 公共ID
     * @return 配信済みこころだぜーとの件数
     */
    private int countKokochiraDeliveryInfo(String kokoId) {

        // Rows already stored for this kokoId; 0 means no push has been recorded for it yet.
        return new T_KokochiraDeliveryInfoImpl().count(getApplicationContext(), kokoId);
    }

    /**
     * お気に入りショップ登録済みか否かの判断
     *
     * @param shopId こころだぜーとの店舗コード
     * @return 0:登録なし、1:登録あり
     */
    private int countFavoriteInfo(String shopId) {
        //Favoriteテーブルに引数のshopIdがあるかどうかのカウント
        return Favorite.count(shopId);
    }

    /**
     * 配信条件が全ユーザー対象か否かの判別
     *
     * @param target 配信条件
     * @return true:全ユーザ、false:会員ユーザのみ
     */
    private boolean checkDeliveryTarget(String target) {
        // Null or any value other than "0" sends the bean through the favorite checks.
        return DELIVERY_TARGET_ALL.equals(target);
    }

    /**
     * プッシュ配信の可否の判断
     *
     * @param latestKokochiraDataBean こころだぜーと情報
     * @param count                   お気に入り店舗登録有無
     * @return true:配信可能、false:配信不可能
     */
    private boolean checkDeliveryPropriety(LatestKokochiraDataBean latestKokochiraDataBean, int count) {

        //プッシュ配信可否のフラグ
        boolean isDelivery = false;

        // targetが1の場合は登録ありで配信可能、それ以外は登録なしで配信可能
        if (DELIVERY_TARGET_FAV_YES.equals(latestKokochiraDataBean.getTarget())) {
            //こころだぜーとがお気に入り登録店舗のものだった場合
            if (count <= 0) {
                // Target "1" with no favorite registration gives no delivery.
                isDelivery = false;
            } else {
                isDelivery = true;
            }

        } else {

            // Any target other than "1" inverts the test: count 0 gives true and count 1 gives
            // false, so such notices reach only users who have not registered the shop.
            if (count > 0) {
                isDelivery = false;
            } else {
                isDelivery = true;
            }
        }

        return isDelivery;
    }

    /**
     * こころだぜーとプッシュ配信抽選
     *
     * @param latestKokochiraDataBean こころだぜーと情報
     */
    private void kokochiraLottery(LatestKokochiraDataBean latestKokochiraDataBean) {

        // 配信の可能性があるタイマータスクが存在しない場合は処理を抜ける
        if (sTimerMap == null) {
            // No map means nothing is waiting; the map is created and the lottery stops.
            initTempData();
            return;
        }
        // The point must still be waiting. Example: with points A and B waiting and A's notice
        // being processed, a draw of B cancels A's timer and drops A's data. A then returns below
        // without a push, while B's timer keeps running.
        if (!sTimerMap.containsKey(latestKokochiraDataBean.getGeoPointId())) {
            return;
        }

        // 配信対象のジオポイントを抽選
        String geoPointId = extractionGeoPointId();

        // 配信待ち時間中の他のタイマータスク破棄
        deleteTaskAndKokoDataOther(geoPointId);

        // 抽選したジオポイントIDが実ジオポイントIDと一致しなければ以降の処理を抜ける
        if (!geoPointId.equals(latestKokochiraDataBean.getGeoPointId())) {
            // Only the bean whose own point won the draw goes on; the others were already removed
            // by deleteTaskAndKokoDataOther.
            return;
        }

        // The kokoId is checked again just before sending, since another point may have pushed it
        // during the wait; app notifications must also be allowed. The row is inserted before the
        // push, so a later check sees this kokoId as delivered.
        if ((countKokochiraDeliveryInfo(latestKokochiraDataBean.getKokoId()) == 0)
                && AndroidUtil.isNotificationEnabled(getApplicationContext())) { //アプリのプッシュ通知許可  true:許可 , false:不許可

            //プッシュ送信
            //こころだぜーとお知らせ情報のDB登録
            insertKokochiraDeliveryInfo(latestKokochiraDataBean);
            //プッシュ配信
            deliveryKokochiraPush(latestKokochiraDataBean);
            //プッシュ配信ログの登録
            //API(setKokochiraPushLog)を使う
            startApiSetKokochiraPushLog(latestKokochiraDataBean);
        }
        // プッシュ配信をするか否かに関わらず、マッチングが完了したタイマータスクは削除
        deleteTaskAndKokoDataOwn(geoPointId);
    }

    /**
     * プッシュ配信対象のジオポイントIDを抽選
     *
     * @return 抽選したジオポイントIDを返す
     */
    private String extractionGeoPointId() {
        // Called only after kokochiraLottery has found its own point in the map.
        Random rand = new Random();
        int size = sTimerMap.size();
        String[] keyArray = sTimerMap.keySet().toArray(new String[size]);
        // The bound is the array's length, not size, so a change to the map between the two reads
        // cannot index past the array.
        int rndNum = rand.nextInt(keyArray.length);
        // Every waiting point has an equal chance; with three points, nextInt(3) gives 0, 1 or 2.
        return keyArray[rndNum];
    }

    /**
     * 抽選したジオポイントの他のタイマータスク・こころだぜーと情報の削除
     *
     * @param geoPointId プッシュ配信対象のジオポイントID
     */
    private void deleteTaskAndKokoDataOther(String geoPointId) {
        // If the winner is no longer in the map, nothing is removed.
        if (sTimerMap.containsKey(geoPointId)) {

            for (Map.Entry<String, GeofencingTimerTask> entry : sTimerMap.entrySet()) {

                //プッシュ配信対象のジオポイントは除外
                if (geoPointId.equals(entry.getKey()))
                    continue;

                // TimerTaskをキャンセル
                GeofencingTimerTask task = entry.getValue();
                // Cancelling first stops the timer, so a removed point cannot fire later.
                task.cancel();

                // Iterating a ConcurrentHashMap's entry set while removing from it throws no
                // ConcurrentModificationException.
                synchronized (sTimerMap) {
                    //その他の地点は削除
                    sTimerMap.remove(entry.getKey());
                    sKokochiraDataMap.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * ジオポイントごとのタイマータスク・こころだぜーと情報の削除
     *
     * @param geoPointId 判定を終了するジオポイント
     */
    public void deleteTaskAndKokoDataOwn(String geoPointId) {

        // Cancels this point's timer and drops both map entries; an ID that is not in the map does
        // nothing.
        if (sTimerMap.containsKey(geoPointId)) {

            for (Map.Entry<String, GeofencingTimerTask> entry : sTimerMap.entrySet()) {

                if (geoPointId.equals(entry.getKey())) {

                    // TimerTaskをキャンセル
                    GeofencingTimerTask task = entry.getValue();
                    task.cancel();

                    synchronized (sTimerMap) {
                        //判定を終了する地点は削除
                        sTimerMap.remove(geoPointId);
                        sKokochiraDataMap.remove(geoPointId);
                    }
                }
            }
        }
    }

    /**
     * こころだぜーとお知らせ情報のDB登録
     *
     * @param latestKokochiraDataBean こころだぜーと情報
     */
    private void insertKokochiraDeliveryInfo(LatestKokochiraDataBean latestKokochiraDataBean) {

        // Writing this row makes countKokochiraDeliveryInfo non-zero for the kokoId, which blocks
        // any later timer or push for it.
        KokochiraDeliveryInfoEntity info = new KokochiraDeliveryInfoEntity();

        info.setKokoId(latestKokochiraDataBean.getKokoId());
        info.setShopId(latestKokochiraDataBean.getShopId());
        info.setShopName(latestKokochiraDataBean.getShopName());
        info.setDeliveryTitle(latestKokochiraDataBean.getTitle());
        info.setDeliveryMessage(latestKokochiraDataBean.getPushBody());
        info.setStartDate(latestKokochiraDataBean.getTermStart());
        info.setEndDate(latestKokochiraDataBean.getTermEnd());
        info.setShopLogoUrl(latestKokochiraDataBean.getLogo());
        // The string set by updateLatestKokochiraData; null when that stamp was skipped.
        info.setDeliveryDate(latestKokochiraDataBean.getDeliveryDate());

        new T_KokochiraDeliveryInfoImpl().insert(info);
    }

    /**
     * こころだぜーとプッシュ配信
     *
     * @param latestKokochiraDataBean こころだぜーと情報
     */
    private void deliveryKokochiraPush(LatestKokochiraDataBean latestKokochiraDataBean) {

        // Shows the push from the bean's contents through the messaging service helper.
        MyFirebaseMessagingService.kokochiraPush(getApplicationContext(), latestKokochiraDataBean);
    }

    /**
     * APIこころだぜーとプッシュ配信ログ
     *
     * @param latestKokochiraDataBean こころだぜーと情報
     */
    private void startApiSetKokochiraPushLog(LatestKokochiraDataBean latestKokochiraDataBean) {

        // Reports the sent push to the server log API; its result is not used here.
        ApiSetKokochiraPushLog apiSetKokochiraPushLog = new ApiSetKokochiraPushLog();
        apiSetKokochiraPushLog.deliverKokochiraPushLog(getApplicationContext(), latestKokochiraDataBean);
    }
}
