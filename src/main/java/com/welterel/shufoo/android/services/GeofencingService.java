/*
 * Runs two geofencing engines from the zalrotix SDK: a beacon-genre engine whose events are only
 * logged, and a GPS mesh engine whose check-ins drive a local push flow. On GPS check-in the geo
 * point's campaign data is fetched, and if its kokoId was never delivered a GeofencingTimerTask is
 * started with the wait time and stored in mTimerMap. The public startApiGetLatestKokochiraData
 * stores the latest data in mKokochiraDataMap, stamps a delivery date from the local or server
 * clock, filters by delivery target and favorites, then runs a lottery. The lottery keeps one
 * random pending point, cancels the others and pushes at most once per kokoId. Both maps are keyed
 * by geo point ID and are created by initTempData, which startGeofencing calls before any callback
 * can use them.
 */
package com.welterel.shufoo.android.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zalrotix.api.group.Genre;
import com.zalrotix.api.monitoring.ble.BeaconEventInfo;
import com.zalrotix.api.monitoring.gps.GpsEventInfo;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.GenreListRequest;
import com.zalrotix.api.request.GenreRequest;
import com.zalrotix.api.request.RequestError;
import com.zalrotix.api.util.geofencing.BeaconGeofencingListener;
import com.zalrotix.api.util.geofencing.GeofencingListener;
import com.zalrotix.api.util.geofencing.genre.BeaconGenreBulkFetchGeofencing;
import com.zalrotix.api.util.geofencing.genre.BeaconGenreBulkFetchGeofencingSettings;
import com.zalrotix.api.util.geofencing.genre.PrepareCallback;
import com.zalrotix.api.util.geofencing.mesh.GpsMeshGeofencing;
import com.zalrotix.api.util.geofencing.mesh.GpsMeshGeofencingSettings;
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
import com.welterel.shufoo.android.logic.GeofencingTimerTask;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.PushUtilKt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Started as a sticky foreground service driven by a "command" extra; binding hands out a local
 * binder to this same instance.
 */
public class GeofencingService extends Service {
    /**
     * Log tag used only by sendDebugLog.
     */
    private static final String TAG = "GeofencingService";
    // 配信条件：全ユーザ
    private final String DELIVERY_TARGET_ALL = "0";
    // 配信条件：お店のお気に入りユーザのみ
    private final String DELIVERY_TARGET_FAV_YES = "1";

    /**
     * Replaced on every startGeofencing after stopping the previous engine; stopGeofencing stops
     * it and clears its cache but keeps the reference.
     */
    private GpsMeshGeofencing mGpsMeshGeofencing;
    /**
     * Only built once the genre list request completes, so it can still be null when
     * stopGeofencing or a second startGeofencing runs.
     */
    private BeaconGenreBulkFetchGeofencing mBeaconGenreGeofencing;

    /**
     * An entry lives from the first API's callback until check-out, a failed or rejected delivery
     * check, or a lottery; its presence is what checkGeoPointStay and kokochiraLottery test. Null
     * until initTempData runs.
     */
    private Map<String, GeofencingTimerTask> mTimerMap;//ジオポイントIDをkeyとして保持する。
    /**
     * Filled in the latest-data callback and always removed together with the matching timer entry
     * by the delete helpers.
     */
    private Map<String, LatestKokochiraDataBean> mKokochiraDataMap;//最新のこ、ここデータを、geopointId毎に保持している。
    /**
     * Genre list from the most recent successful request, passed to the beacon engine's prepare.
     */
    private List<Genre> mGenres;

    /**
     * Set by the constructor and never reset here, so getInstance returns the last constructed
     * instance, even after onDestroy.
     */
    private static GeofencingService self;

    /**
     * Local binder; getService returns this instance to in-process clients.
     */
    private final IBinder mBinder = new GeofencingSerivceBinder();

    /*
     * コンストラクタ
     * GeofencingServiceが立ち上がったときにself変数にgeofencingサービスインスタンスをセットしています。
     */
    public GeofencingService() {
        self = this;
    }

    /**
     * Returns null until the system has constructed the service at least once.
     */
    public static GeofencingService getInstance() {
        return self;
    }

    public class GeofencingSerivceBinder extends Binder {
        public GeofencingService getService() {
            return GeofencingService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // フォアグラウンドサービスとして起動する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // When the helper returns null the service keeps running without being promoted to the
            // foreground.
            Notification notification = PushUtilKt.createKokochiraServiceNotification(this);
            if (null != notification){
                startForeground(MyFirebaseMessagingService.ID_KOKOCHIRA_SERVICE, notification);
            }
        }

        // A null intent is what the system delivers when it recreates a START_STICKY service, so a
        // restart resumes geofencing.
        if (intent == null) {
            // intentがnullの場合はジオフェンシングを開始する。
            startGeofencing();
        } else {
            // Values other than "start" and "stop" change nothing beyond the foreground promotion
            // above.
            String command = intent.getStringExtra("command");
            if (command.equals("start")) {
                startGeofencing();
            } else if (command.equals("stop")) {
                stopGeofencing();
                // stopSelf leads to onDestroy, which calls stopGeofencing a second time on the
                // already stopped engines and empty maps.
                stopSelf();
            }
        }
        // Asks the system to recreate the service after it is killed; the restart arrives with the
        // null intent handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /*
     * ジオフェンシング活性化
     */
    public void startGeofencing() {
        // 既存のタイマーを停止する。
        deleteTaskAndKokoDataAll();
        // ユーザデータ等の初期化を行う。
        initTempData();
        // ユーザログバックグランド送信処理開始を行う。
        GeofencingHelper.startAutoLogSender(getApplicationContext());
        // Beaconのジオフェンシングの準備
        new GenreListRequest.Builder()
                .setTypes(GenreRequest.TARGET_IBEACON).build()
                .execute(new Callback<List<Genre>>() {
                    @Override
                    public void onComplete(List<Genre> genreList) {
                        // Runs asynchronously, so the GPS mesh setup below starts without waiting
                        // for the genre list or the beacon preparation.
                        sendDebugLog("[BeaconGenre]start preparing Beacon genre data.");
                        // ジャンルデータ取得
                        mGenres = genreList;
                        // ジャンルBeacon用セットアップ
                        if (mBeaconGenreGeofencing != null) {
                            mBeaconGenreGeofencing.stopGeofencing();
                        }
                        // The previous engine is stopped just above before being replaced, so two
                        // beacon engines never scan at once.
                        mBeaconGenreGeofencing = new BeaconGenreBulkFetchGeofencing(getApplicationContext(), "beaconGenre.db");
                        // ジャンルBeacon用準備
                        mBeaconGenreGeofencing.prepare(mGenres, 1, new PrepareCallback() {

                            @Override
                            public void onPrepared() {
                                // Scan every 60000 ms (one minute), with the same target type 1
                                // that was passed to prepare.
                                sendDebugLog("Success to prepare Beacon Genres.");
                                // セットアップ完了
                                BeaconGenreBulkFetchGeofencingSettings settings = new BeaconGenreBulkFetchGeofencingSettings.Builder()
                                        .setScanInterval(60000L)
                                        .setTargetTypes(1)
                                        .build();
                                mBeaconGenreGeofencing.startGeofencing(settings, new BeaconGeofencingListener() {
                                    @Override
                                    public void onRange(List<BeaconEventInfo> beaconEventInfos) {
                                        // Beacon events are only logged; no timer, lottery or push
                                        // is driven by them.
                                        sendDebugLog("[BeaconGenre] onRange: " + beaconEventInfos.size());
                                    }

                                    @Override
                                    public void onEnter(BeaconEventInfo beaconEventInfo) {
                                        sendDebugLog("[BeaconGenre]Check-in: " + beaconEventInfo.getPoint().getName());
                                    }

                                    @Override
                                    public void onExit(BeaconEventInfo beaconEventInfo) {
                                        sendDebugLog("[BeaconGenre]Check-out: " + beaconEventInfo.getPoint().getName());
                                    }


                                    @Override
                                    public void onError(com.zalrotix.api.util.geofencing.Error error) {
                                        // エラーログ
                                        sendDebugLog(error.name());
                                    }
                                });
                            }

                            @Override
                            public void onError(com.zalrotix.api.util.geofencing.Error error) {
                                // On a failed prepare the new engine is kept but never started.
                                sendDebugLog("Failed to prepare Beacon Genres:" + error.name());
                            }
                        });
                    }

                    @Override
                    public void onError(RequestError requestError) {
                        // On request failure no beacon engine is built and mGenres keeps its
                        // previous value.
                        sendDebugLog("requestError : " + requestError.name());
                    }
                });

        // GPSのジオフェンシング準備
        sendDebugLog("[GPSMesh]start preparing GPS mesh data.");
        // セットアップ設定
        GpsMeshGeofencingSettings settings = new GpsMeshGeofencingSettings.Builder()
                .setLocationRequestInterval(300000L)
                .setCacheExpirationDuration(TimeUnit.MINUTES.toMillis(15))
                .setMaxCacheCount(5)
                .build();
        // GPSメッシュ用をセットアップ
        if (mGpsMeshGeofencing != null) {
            mGpsMeshGeofencing.stopGeofencing();
        }
        // Settings above request a location every 300000 ms (five minutes), expire cached mesh
        // data after 15 minutes and keep at most 5 caches.
        mGpsMeshGeofencing = new GpsMeshGeofencing(getApplicationContext(), "gpsMesh.db");
        // GPSメッシュ用をスタート
        mGpsMeshGeofencing.startGeofencing(settings, new GeofencingListener<GpsEventInfo>() {
            // Check-in（ポイントエリアに入ったとき）発動
            @Override
            public void onEnter(GpsEventInfo eventInfo) {
                // The numeric point ID becomes the map key as a decimal string, e.g. 1234 becomes
                // "1234".
                String geoPointId = Long.toString(eventInfo.getPoint().getId());
                // こちラフェーズ（こ、ここデータの取得）へ
                execute(geoPointId);
                sendDebugLog("[GPSMesh]Check-in:" + geoPointId);
            }

            // Check-out（ポイントエリアから出たとき）発動
            @Override
            public void onExit(GpsEventInfo eventInfo) {
                // Cancels and removes this point's timer and data only if an entry exists;
                // otherwise nothing happens.
                String geoPointId = Long.toString(eventInfo.getPoint().getId());
                // アクティブの taskを解除
                deleteTaskAndKokoDataOwn(geoPointId);
                sendDebugLog("[GPSMesh]Check-out:" + geoPointId);
            }

            @Override
            public void onError(com.zalrotix.api.util.geofencing.Error error) {
                // Geofencingサービス内でエラーが発生した場合
                sendDebugLog("[GPSMesh]Error:" + error.name());
            }
        });
    }

    /*
     * ジオフェンシング不活性化
     */
    public void stopGeofencing() {
        // GPSMesh用削除
        if (mGpsMeshGeofencing != null) {
            // Each engine is stopped and its cache cleared; the references stay set, so the next
            // startGeofencing stops them again before replacing them.
            mGpsMeshGeofencing.stopGeofencing();
            mGpsMeshGeofencing.clearCache();
        }
        // ジャンルBeacon用削除
        if (mBeaconGenreGeofencing != null) {
            mBeaconGenreGeofencing.stopGeofencing();
            mBeaconGenreGeofencing.clearCache();
        }
        // Timers are cancelled and both maps emptied, but the maps stay non-null for later
        // callbacks.
        deleteTaskAndKokoDataAll();
        GeofencingHelper.stopAutoLogSender();
    }

    private void initTempData() {
        // ConcurrentHashMap lets the delete helpers remove entries while iterating entrySet
        // without a ConcurrentModificationException.
        mTimerMap = new ConcurrentHashMap<String, GeofencingTimerTask>();
        mKokochiraDataMap = new ConcurrentHashMap<String, LatestKokochiraDataBean>();
    }

    private void execute(String geoPointId) {
        // An empty ID skips the API call, so no timer is ever created for it.
        if (TextUtils.isEmpty(geoPointId)) {
            return;
        }
        startApiGetGeoKokochiraData(geoPointId);
    }

    /*
     *	こ、ここ取得
     */
    private void startApiGetGeoKokochiraData(String geoPointId) {
        // ジオポイントID(geoPointId)からこ、ここ（こ、ここID) ,待機時間等を取得する
        ApiGetGeoKokochiraData apiGetGeoKokochiraData = new ApiGetGeoKokochiraData();
        // The callback ends on a null bean and starts a timer only when countKokochiraDeliveryInfo
        // reports zero stored deliveries for the kokoId.
        apiGetGeoKokochiraData.getGeoKokochiraData(getApplicationContext(),
                // こ、ここ取得後のコールバック
                new ApiGetGeoKokochiraData.ApiGeoKokochiraCallBack() {
                    @Override
                    public void endAPI(GeoKokochiraDataBean responseBean) {
                        if (responseBean == null) {
                            return;
                        }
                        // 配信済みチェック
                        if (countKokochiraDeliveryInfo(responseBean.getKokoId()) == 0) {
                            // 待機時間(分)
                            String waitTime = responseBean.getWaitTime();
                            // こ、ここデータ、待機時間を設定しタイマーを実行
                            executeTimerTask(responseBean, waitTime);
                        }
                    }
                },
                // パラメータ ジオポイントID
                geoPointId);
    }

    /*
     * こ、ここタイマー実行.
     * 最新のこ、ここデータ取得、抽選、配信フェーズへ
     * @param geoKokochiraDataBean こ、ここデータ
     * @param waitTime 待機時間(分)
     */
    private void executeTimerTask(GeoKokochiraDataBean geoKokochiraDataBean, String waitTime) {

        // Minutes to milliseconds, e.g. "5" gives 5 * 60 * 1000 = 300000; a non-numeric string
        // makes parseInt throw NumberFormatException.
        int waitTimeInt = Integer.parseInt(waitTime) * 60 * 1000;
        // 待機設定 setWaitTime
        GeofencingTimerTask geofencingTimerTask = new GeofencingTimerTask(waitTimeInt, false);
        // 最新のこ、ここデータ取得、抽選、配信フェーズへ
        geofencingTimerTask.setGeoKokochiraDataBean(geoKokochiraDataBean);
        geofencingTimerTask.execute();
        // The key comes from the response bean's geo point ID, not from the ID string passed into
        // startApiGetGeoKokochiraData.
        mTimerMap.put(geoKokochiraDataBean.getGeoPointId(), geofencingTimerTask);

    }

    /*
     * TimerMapを使った管理
     * ジオポイントID: TimerTaskを保持しているに過ぎない。
     */
    public boolean checkGeoPointStay(String geoPointId) {
        // An empty map is recreated together with the data map, discarding any stored kokochira
        // data, and the point is reported as not staying.
        if (mTimerMap == null || mTimerMap.size() == 0) {
            // マップが未初期化または空の場合は初期化する。
            initTempData();
            return false;
        }
        // True only while a timer for this point is pending, i.e. after the first API callback and
        // before any deletion.
        return mTimerMap.containsKey(geoPointId);
    }

    /*
     * 最新のこ、ここ取得
     */
    public void startApiGetLatestKokochiraData(String geoPointId, String kokoId) {

        // The callback removes this point's task on a null response; otherwise it stores the bean
        // and stamps its delivery date before the delivery checks.
        ApiLatestKokochiraData apiLatestKokochiraData = new ApiLatestKokochiraData();

        apiLatestKokochiraData.getLatestKokochiraData(getApplicationContext(),
                // こ、ここ取得後のコールバック
                new ApiLatestKokochiraData.ApiLatestKokochiraCallBack() {
                    @Override
                    public void endAPI(String geoPointId, LatestKokochiraDataBean response) {
                        if (response == null) {
                            deleteTaskAndKokoDataOwn(geoPointId);
                            return;
                        }
                        // The callback's own geoPointId shadows the method argument, and it is
                        // written into the bean so later steps can look up the maps by it.
                        response.setGeoPointId(geoPointId);
                        mKokochiraDataMap.put(geoPointId, response);

                        // 圏外フラグの判定 フラグON：圏外、フラグOFF：圏内
                        boolean noService = AndroidUtil.getNoServiceFlag(getApplicationContext());
                        // With the no-service flag set, the local clock stamps the delivery date
                        // synchronously; otherwise the date comes from the server in a second
                        // callback.
                        if (noService) {
                            // 圏外：現在日時を使用
                            Date date = AndroidUtil.getLocalTime();
                            updateLatestKokochiraData(response.getGeoPointId(), date);
                            localPushPreparation(response);
                        } else {
                            // 圏内：サーバ時間を取得
                            getServerTime(response, geoPointId);
                        }
                    }
                },
                // 引数 ジオポイントID
                geoPointId,
                //こ、ここID
                kokoId);
    }

    /*
     * サーバ日時取得
     */
    private final void getServerTime(final LatestKokochiraDataBean latestKokochiraDataBean, final String geoPointId) {
        APIServerTime.getServerTime(new APIServerTime.ServerTimeHolder() {
            @Override
            public void serverTimeDidLoad(Exception e, Date date) {
                // Stamps the delivery date with the server-provided date, then continues to the
                // delivery checks the same way as the local-clock path.
                updateLatestKokochiraData(latestKokochiraDataBean.getGeoPointId(), date);
                localPushPreparation(latestKokochiraDataBean);
            }
        });
    }

    private void updateLatestKokochiraData(String geoPointId, Date date) {
        // Sets the delivery date only if the point is still in the data map; a point removed
        // meanwhile keeps its bean unchanged.
        if (mKokochiraDataMap.containsKey(geoPointId)) {
            for (Map.Entry<String, LatestKokochiraDataBean> entry : mKokochiraDataMap.entrySet()) {
                String key = entry.getKey();
                if (geoPointId.equals(key)) {
                    LatestKokochiraDataBean deliverData = entry.getValue();
                    // Formatted with the pattern "yyyy/MM/dd HH:mm:ss" and the Japanese locale;
                    // this string is later stored with the delivery record.
                    String deliverDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE).format(date);
                    deliverData.setDeliveryDate(deliverDate);
                }
            }
        }
    }

    /*
     * ローカルPUSHの準備
     */
    private void localPushPreparation(final LatestKokochiraDataBean latestKokochiraDataBean) {
        // 抽選対象としてよいかを取得する。
        //（全ユーザ、もしくはお気に入りユーザのみか）
        if (checkDeliveryTarget(latestKokochiraDataBean.getTarget())) {
            // こ、ここ抽選判定を行う。
            kokochiraLottery(latestKokochiraDataBean);
            // Target "0" skips every favorite check and goes straight to the lottery.
            return;
        }
        // お気に入りか否かにより配信可能か否かの判断を行う。
        MyPageLogic myPageLogic = new MyPageLogic(getApplicationContext());
        // Logged-in users are checked against the server favorite list; others only against the
        // local Favorite count.
        if (myPageLogic.isLogin()) {
            // 会員の場合
            // お気に入りリストを取得する。
            APIFavoriteShopList apiFavoriteShopList = new APIFavoriteShopList(getApplicationContext(), new APIFavoriteShopList.APIFavoriteShopListListener() {
                @Override
                public void endAPIFavoriteShopListListener(APIFavoriteShopList api, Exception e) {
                    // On error the bean attached to the API object supplies the geo point ID whose
                    // task is removed.
                    if (e != null) {
                        // エラーが発生した場合、ジオフェンシングのタスクを終了させる。
                        deleteTaskAndKokoDataOwn(api.mLatestKokochiraDataBean.getGeoPointId());
                        return;
                    }
                    if (api == null) {
                        deleteTaskAndKokoDataOwn(latestKokochiraDataBean.getGeoPointId());
                        return;
                    }
                    // 会員のお気に入り取得
                    List<APIFavoriteShopList.ShopListBean> shopList = api.shopList;
                    // Becomes 1 as soon as one non-empty shop ID in the list equals the bean's
                    // shopId; otherwise it stays 0.
                    int favoriteCount = 0;
                    // お気に入り判定
                    if (shopList.size() > 0) {
                        for (APIFavoriteShopList.ShopListBean shopIdItem : shopList) {
                            String shopId = shopIdItem.shopId;
                            if (TextUtils.isEmpty(shopId)) {
                                continue;
                            }
                            if (shopId.equals(api.mLatestKokochiraDataBean.getShopId())) {
                                favoriteCount = 1;
                                break;
                            }
                        }
                    } else {
                        // An empty server list falls back to the locally stored Favorite count for
                        // the shop.
                        favoriteCount = countFavoriteInfo(api.mLatestKokochiraDataBean.getShopId());
                    }
                    // 配信可否判定
                    if (checkDeliveryPropriety(api.mLatestKokochiraDataBean, favoriteCount) == true) {
                        // 配信可の場合
                        kokochiraLottery(api.mLatestKokochiraDataBean);
                    } else {
                        // 配信不可の場合
                        deleteTaskAndKokoDataOwn(api.mLatestKokochiraDataBean.getGeoPointId());
                    }
                }
            });
            // Attached before start so the callback can read the bean back through
            // api.mLatestKokochiraDataBean.
            apiFavoriteShopList.mLatestKokochiraDataBean = latestKokochiraDataBean;
            apiFavoriteShopList.start();
        } else {
            // 非会員の場合
            // 配信判定
            int favoriteCount = countFavoriteInfo(latestKokochiraDataBean.getShopId());
            // Non-members are judged only by the local favorite count, with the same rule as
            // members.
            boolean deliveryPropriety = checkDeliveryPropriety(latestKokochiraDataBean, favoriteCount);
            // 配信可否
            if (deliveryPropriety) {
                kokochiraLottery(latestKokochiraDataBean);
            } else {
                deleteTaskAndKokoDataOwn(latestKokochiraDataBean.getGeoPointId());
            }
        }
    }

    /**
     * こ、ここ配信済み判別
     *
     * @param kokoId こ、ここID
     * @return 配信済みの件数
     */
    private int countKokochiraDeliveryInfo(String kokoId) {
        // Number of stored deliveries for the kokoId; zero means not yet delivered. It is checked
        // before the timer starts and again before the push.
        T_KokochiraDeliveryInfoImpl tKokochiraDeliveryInfoImpl = new T_KokochiraDeliveryInfoImpl();
        return tKokochiraDeliveryInfoImpl.count(this, kokoId);
    }

    /*
    * お気に入り件数カウント
    */
    private int countFavoriteInfo(String shopId) {
        // Count of locally stored favorites for the shop; any value above zero counts as a
        // favorite.
        return Favorite.count(shopId);
    }

    /*
     * 配信対象かの判断
     */
    private boolean checkDeliveryTarget(String target) {
        // Only the exact string "0" returns true; null or any other value returns false.
        if (DELIVERY_TARGET_ALL.equals(target)) {
            return true;
        } else {
            return false;
        }
    }


    /*
     * 配信可否の判断
     *
     * 配信条件の判定
     */
    private boolean checkDeliveryPropriety(LatestKokochiraDataBean latestKokochiraDataBean, int favoriteCount) {
        /*
         * お気に入り店舗の場合
         */
        if (DELIVERY_TARGET_FAV_YES.equals(latestKokochiraDataBean.getTarget())) {
            // Target "1" needs the shop to be a favorite; a count of 0, e.g. an unmatched server
            // list, rejects delivery.
            if (favoriteCount <= 0) {
                return false;
            }
        } else {
            /*
             * 全店舗の場合
             */
            if (favoriteCount > 0) {
                // Any other target, e.g. "2", is delivered only when the shop is not a favorite:
                // count 0 gives true, count 1 gives false.
                return false;
            }
        }

        return true;
    }


    /*
     * Kokochira Lottery
     */
    private void kokochiraLottery(LatestKokochiraDataBean latestKokochiraDataBean) {
        // Without a map there is nothing to draw from; the maps are created and this delivery is
        // dropped.
        if (mTimerMap == null) {
            initTempData();
            return;
        }

        // 取得したジオポイントIDがまだタイマー管理マップ内にあるか
        if (mTimerMap.containsKey(latestKokochiraDataBean.getGeoPointId()) == false) {
            // The point has already checked out or been removed, so no lottery runs for it.
            return;
        }

        // 抽選を行い、最終的に配信データとするジオポイントIDを取得する。
        // 抽選されなかったジオポイントIDのタイマーを停止し、管理マップから削除する。
        String kokoId = extractionGeoPointId();
        // The draw covers every pending key, including timers still waiting. Example: keys A, B
        // and C with this call for A; if B is drawn, A and C are cancelled and removed, B stays,
        // and the call returns because B is not A.
        deleteTaskAndKokoDataOther(kokoId);

        // 最終的に抽選されたジオポイントIDが上記で取得したジオポイントIDの店舗のこ、ここかどうか
        if (kokoId.equals(latestKokochiraDataBean.getGeoPointId()) == false) return;

        // 配信済みでなければ、配信する
        if (countKokochiraDeliveryInfo(latestKokochiraDataBean.getKokoId()) == 0) {
            // With notifications disabled nothing is recorded, pushed or logged, so the same
            // kokoId can be delivered on a later check-in.
            boolean notification = AndroidUtil.isNotificationEnabled(getApplicationContext());
            if (notification) {
                // 配信されたこ、ここデータを保持
                insertKokochiraDeliveryInfo(latestKokochiraDataBean);
                deliveryKokochiraPush(latestKokochiraDataBean);
                // 配信ログ送信
                startApiSetKokochiraPushLog(latestKokochiraDataBean);
            }
        }

        // 抽選対象のこ、ここをタイマー管理マップと、配信データ管理マップから削除する。
        deleteTaskAndKokoDataOwn(kokoId);
    }

    private String extractionGeoPointId() {
        String geoPointId = "";

        // The caller has just confirmed its key is in the map, so at that moment the array holds
        // at least one key and nextInt gets a positive bound.
        Random r = new Random();
        String[] strAry = mTimerMap.keySet().toArray(new String[mTimerMap.size()]);
        int selectedNumber = r.nextInt(strAry.length);
        geoPointId = strAry[selectedNumber];
        return geoPointId;
    }

    private void deleteTaskAndKokoDataOther(String geoPointId) {
        // An ID that is not pending cancels nothing, so other points keep their timers.
        if (mTimerMap.containsKey(geoPointId) == false) {
            return;
        }
        for (Map.Entry<String, GeofencingTimerTask> entry : mTimerMap.entrySet()) {
            String key = entry.getKey();
            if (geoPointId.equals(key)) {
                // 抽選対象 何もせず次のループ
                continue;
            } else {
                // mTimerMap内にあるこ、ちらを消す。
                entry.getValue().cancel();

                // The lock groups the removals from both maps with other blocks that lock the same
                // map; the maps themselves need no lock.
                synchronized (mTimerMap) {
                    mTimerMap.remove(key);
                    mKokochiraDataMap.remove(key);
                }
            }
        }
    }

    private void deleteTaskAndKokoDataOwn(String geoPointId) {
        // Cancels the one matching timer; every other entry is skipped.
        if (mTimerMap.containsKey(geoPointId) == false) {
            return;
        }
        for (Map.Entry<String, GeofencingTimerTask> entry : mTimerMap.entrySet()) {
            String key = entry.getKey();
            if (geoPointId.equals(key)) {
                entry.getValue().cancel();
                synchronized (mTimerMap) {
                    mTimerMap.remove(geoPointId);
                    mKokochiraDataMap.remove(geoPointId);
                }
            } else {
                continue;
            }
        }
    }

    private void deleteTaskAndKokoDataAll() {
        // Null before the first initTempData, e.g. on the first startGeofencing.
        if (mTimerMap == null) {
            return;
        }
        for (Map.Entry<String, GeofencingTimerTask> entry : mTimerMap.entrySet()) {
            entry.getValue().cancel();
        }
        // Cleared rather than replaced, so the same map objects stay in use until initTempData
        // creates new ones.
        mTimerMap.clear();
        mKokochiraDataMap.clear();
    }

    // 配信されたこ、ここ情報のDB保存
    private void insertKokochiraDeliveryInfo(LatestKokochiraDataBean latestKokochiraDataBean) {
        // データ作成
        KokochiraDeliveryInfoEntity kokochiraDeliveryInfoEntity = new KokochiraDeliveryInfoEntity();
        // Copies the bean into the stored record; the delivery date is the string set by
        // updateLatestKokochiraData.
        kokochiraDeliveryInfoEntity.setKokoId(latestKokochiraDataBean.getKokoId());
        kokochiraDeliveryInfoEntity.setShopId(latestKokochiraDataBean.getShopId());
        kokochiraDeliveryInfoEntity.setShopName(latestKokochiraDataBean.getShopName());
        kokochiraDeliveryInfoEntity.setDeliveryTitle(latestKokochiraDataBean.getTitle());
        kokochiraDeliveryInfoEntity.setDeliveryMessage(latestKokochiraDataBean.getPushBody());
        kokochiraDeliveryInfoEntity.setStartDate(latestKokochiraDataBean.getTermStart());
        kokochiraDeliveryInfoEntity.setEndDate(latestKokochiraDataBean.getTermEnd());
        kokochiraDeliveryInfoEntity.setShopLogoUrl(latestKokochiraDataBean.getLogo());
        kokochiraDeliveryInfoEntity.setDeliveryDate(latestKokochiraDataBean.getDeliveryDate());

        // 登録
        T_KokochiraDeliveryInfoImpl tKokochiraDeliveryInfoImpl = new T_KokochiraDeliveryInfoImpl();
        // Stored records are what countKokochiraDeliveryInfo counts to block repeat deliveries of
        // a kokoId.
        tKokochiraDeliveryInfoImpl.insert(kokochiraDeliveryInfoEntity);
    }


    // こ、ここ配信処理
    private void deliveryKokochiraPush(LatestKokochiraDataBean latestKokochiraDataBean) {
        // The notification is built and shown by MyFirebaseMessagingService from the bean's data.
        MyFirebaseMessagingService.kokochiraPush(getApplicationContext(), latestKokochiraDataBean);
    }

    // こ、ここ配信ログ送信APIのリクエスト
    private void startApiSetKokochiraPushLog(LatestKokochiraDataBean latestKokochiraDataBean) {
        // API
        ApiSetKokochiraPushLog apiSetKokochiraPushLog = new ApiSetKokochiraPushLog();
        // Sends the delivery log for the pushed bean; its result is not checked here.
        apiSetKokochiraPushLog.deliverKokochiraPushLog(getApplicationContext(), latestKokochiraDataBean);
    }


    /** デバッグログ出力 (リリースでは表示しない） */
    private void sendDebugLog(String message) {
        // Logs only when Constants.isDebug is set.
        if (Constants.isDebug) {
            Log.d(TAG, message);
        }
    }

    @Override
    public void onDestroy() {
        // Stops both engines, cancels every timer and stops the log sender before the service is
        // torn down.
        stopGeofencing();
        super.onDestroy();
    }
}
