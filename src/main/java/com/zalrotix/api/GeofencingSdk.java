/*
 * Process-wide SDK singleton that owns the application Context, the latest settings and locally
 * stored identifiers. initialize must run first. Its first call creates the instance, whose
 * constructor migrates and cleans stored preferences, then starts every GeofencingServiceModule
 * found by ServiceLoader and logs service counts. Every call returns a Task that completes once a
 * common ID is available, a short wait ends, or a fetch finishes. Later calls only replace the
 * settings and the log limit. Public setters check lengths and write identifiers into separate
 * preference files, and sendLog queues work on one background thread shared by all calls.
 */
package com.zalrotix.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import com.zalrotix.api.internal.delivery.LogWriter;
import com.zalrotix.api.internal.device.DeviceContext;
import com.zalrotix.api.internal.environment.DeviceContextFactory;
import com.zalrotix.api.internal.lifecycle.LifecycleProvider;
import com.zalrotix.api.internal.log.StartupLogBuilder;
import com.zalrotix.api.internal.module.ModuleRegistry;
import com.zalrotix.api.internal.registration.ClientRegistration;
import com.zalrotix.api.internal.services.BleGeofencingService;
import com.zalrotix.api.internal.services.GeofencingServiceModule;
import com.zalrotix.api.internal.services.GpsGeofencingService;
import com.zalrotix.api.internal.services.WifiGeofencingService;
import com.zalrotix.api.internal.settings.SettingsStore;
import com.zalrotix.api.internal.task.TaskSource;
import com.zalrotix.api.internal.util.DeviceIdentifier;
import com.zalrotix.api.internal.util.PreferencesHelper;
import com.zalrotix.api.task.OnFailureListener;
import com.zalrotix.api.task.OnSuccessListener;
import com.zalrotix.api.task.Task;
import com.zalrotix.core.sharedata.CommonIdFetcher;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDKとしての設定/初期化を担当するクラスです.<br>
 * たとえば、APIキーの設定やSDKの元となるContextの保持などを行います.<br>
 * SDKの初期化は{@link #initialize(Context, GeofencingSdkSettings)}メソッドを使って実行します.
 */
public final class GeofencingSdk {

    /**
     * The main file holds the client ID, the common ID and the one-time clean marker; the other
     * three files hold values moved out of it.
     */
    private static final String PREFERENCES_NAME = "com.zalrotix.preferences";
    private static final String LOG_PREFERENCES_NAME = "com.zalrotix.log.value.preferences";
    private static final String EX_ID_PREFERENCES_NAME = "com.zalrotix.ex.id.preferences";
    private static final String AD_ID_PREFERENCES_NAME = "com.zalrotix.ad.id.preferences";

    private static final String KEY_CLIENT_ID = "client_id";

    private static final String KEY_DPC_ID = "key_dpc_id";
    private static final String KEY_ADVERTISING_ID = "key_advertising_id";

    private static final String KEY_EX_VALUE1 = "ex_value1";
    private static final String KEY_EX_VALUE2 = "ex_value2";

    private static final String KEY_COMMON_ID = "common_id";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_REGISTER_TOKEN = "register_token";
    private static final String KEY_REGISTER = "register";
    private static final String KEY_EXCLUSION = "exclusion";

    private static final String APLFENCE_ID_PREFERENCES_NAME = "com.aplfence.id.pref";
    private static final String KEY_REGISTERING_TOKEN = "registering_token";

    /**
     * Assigned only inside initialize, and read under the class lock in both initialize and
     * getInstance.
     */
    private static GeofencingSdk instance;

    static {
        // Runs when the class first loads, before any instance exists, so the registry already
        // holds the initializer when initialize runs.
        ModuleRegistry.register(new ServiceLoaderInitializer());
    }

    private Context context;
    private GeofencingSdkSettings settings;
    private String clientId;

    /**
     * Single-thread executor, so queued sendLog tasks run one at a time in submission order.
     */
    private ExecutorService executor;
    private final PreferencesHelper authPreferences;
    private final PreferencesHelper cachePreferences;

    private GeofencingSdk(final Context context) {
        this.context = context;
        final PreferencesHelper prefHelper = new PreferencesHelper(this.context, PREFERENCES_NAME);
        // A stored client ID is reused; otherwise a random upper-case UUID is generated once and
        // saved, so the ID stays the same across launches.
        clientId = prefHelper.getString(KEY_CLIENT_ID);

        if (clientId == null) {
            clientId = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
            prefHelper.edit().putString(KEY_CLIENT_ID, clientId).save();
        }

        // One editor collects the removals below, so the main file is saved at most once and only
        // if something was moved.
        final PreferencesHelper.PreferencesEditor editor = prefHelper.edit();
        boolean needCommit = false;

        final String ex_value1 = prefHelper.getString(KEY_EX_VALUE1);
        final String ex_value2 = prefHelper.getString(KEY_EX_VALUE2);
        // Copies the external log values into their own file and blanks them in the main file;
        // setExternalLogData later reads and writes only the new file.
        if (ex_value1 != null || ex_value2 != null) {
            new PreferencesHelper(this.context, LOG_PREFERENCES_NAME).edit()
                    .putString(KEY_EX_VALUE1, ex_value1)
                    .putString(KEY_EX_VALUE2, ex_value2).save();
            editor.putString(KEY_EX_VALUE1, null).putString(KEY_EX_VALUE2, null);
            needCommit = true;
        }

        // The DPC and advertising IDs are moved the same way, into the files that setDpcMemberId
        // and setAdvertisingId write.
        final String dpcId = prefHelper.getString(KEY_DPC_ID);
        if (dpcId != null) {
            new PreferencesHelper(this.context, EX_ID_PREFERENCES_NAME).edit()
                    .putString(KEY_DPC_ID, dpcId).save();
            editor.putString(KEY_DPC_ID, null);
            needCommit = true;
        }

        final String advertisingId = prefHelper.getString(KEY_ADVERTISING_ID);
        if (advertisingId != null) {
            new PreferencesHelper(this.context, AD_ID_PREFERENCES_NAME).edit()
                    .putString(KEY_ADVERTISING_ID, advertisingId).save();
            editor.putString(KEY_ADVERTISING_ID, null);
            needCommit = true;
        }

        if (needCommit) {
            editor.save();
        }

        final PreferencesHelper trackingPrefHelper = new PreferencesHelper(this.context,
                "com.zalrotix.continuousdetection.preferences");

        // The same kind of move applies to user IDs between the two continuous-detection
        // preference files, and this one is saved at once.
        final String users = trackingPrefHelper.getString("ex_user_ids");
        if (users != null) {
            new PreferencesHelper(this.context,
                    "com.zalrotix.continuousdetection.uid.preferences").edit()
                    .putString("ex_user_ids", users)
                    .save();
            trackingPrefHelper.edit().putString("ex_user_ids", null).save();
        }

        // One-time reset keyed on the clean marker. When the marker is absent, the settings store,
        // the main file and the personal config file are removed, and the marker is written with
        // the SDK version so later constructions skip this step.
        if (prefHelper.getString("clean") == null) {
            SettingsStore.getInstance(this.context).clear();
            deletePreferences(PREFERENCES_NAME);
            deletePreferences("com.zalrotix.api.personal.config");
            prefHelper.edit().putString("clean", getVersion()).save();
        }

        // Helpers for the auth and cache files are created here and handed out by the
        // package-private getters.
        this.executor = Executors.newSingleThreadExecutor();
        this.authPreferences = new PreferencesHelper(context, "com.appfence.auth.preferences");
        this.cachePreferences = new PreferencesHelper(context,
                "com.appfence.cache.preferences");
    }

    private void deletePreferences(final String name) {
        // API 24 and later have deleteSharedPreferences; older builds remove the XML file in the
        // app's shared_prefs directory directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(name);

        } else {
            final File file = new File("data/data/" + context.getPackageName()
                    + "/shared_prefs", name + ".xml");
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private boolean isSameValue(final String v1, final String v2) {
        // Null and empty compare equal: isSameValue(null, "") is true, while isSameValue("a",
        // null) is false.
        return (TextUtils.isEmpty(v1) ? "" : v1).equals(
                TextUtils.isEmpty(v2) ? "" : v2);
    }

    private boolean isTooLong(final String value) {
        // Null or empty never counts as too long; a 50-character value passes and a 51-character
        // one fails.
        return !TextUtils.isEmpty(value) && value.length() > 50;
    }

    /**
     * シングルトンインスタンスを返却します.
     *
     * @return インスタンス
     */
    public static GeofencingSdk getInstance() {
        // Throws instead of creating the instance lazily, because only initialize has a Context to
        // build it from.
        synchronized (GeofencingSdk.class) {
            if (instance == null) {
                throw new IllegalStateException(
                        "SDK has not been initialized yet. Call GeofencingSdk#initialize(Context, GeofencingSdkSettings) method to initialize SDK.");
            }
            return instance;
        }
    }

    /**
     * SDKの初期化を行います.
     *
     * @param context アプリケーションコンテキスト
     * @param settings 設定情報
     * @return 初期化の状態
     */
    public static Task<Void> initialize(
            final Context context,
            final GeofencingSdkSettings settings) {
        synchronized (GeofencingSdk.class) {
            final TaskSource<Void> source = new TaskSource<>();

            if (context == null) {
                throw new IllegalArgumentException("context must not be null.");
            } else if (settings == null) {
                throw new IllegalArgumentException("settings must not be null.");
            }

            // Set before the instance check so that every call, not only the first, applies the
            // new log limit.
            SettingsStore.getInstance(context.getApplicationContext())
                    .setMaxLogCount(settings.getMaxLogCount());

            // Only the first call builds the instance and loads service modules; later calls go
            // straight to replacing the settings.
            if (instance == null) {
                instance = new GeofencingSdk(context.getApplicationContext());
                // The constructor's one-time clean empties the settings store, so the count is set again.
                SettingsStore.getInstance(context.getApplicationContext())
                        .setMaxLogCount(settings.getMaxLogCount());

                StartupLogBuilder builder = new StartupLogBuilder();
                builder.setTitle("SDK初期化");
                builder.setEvent("init");
                // Code -1 and event "init" mark these entries; the same builder is logged four
                // times, each time with a new message.
                builder.setCode(-1);

                // サービスモジュールの初期化
                final ServiceLoader<GeofencingServiceModule> loader = ServiceLoader.load(
                        GeofencingServiceModule.class);
                // Every module receives the same handle wrapping the new instance.
                final GeofencingSdkHandle handle = new GeofencingSdkHandle(instance);

                int count = 0;
                // Each module that ServiceLoader finds is initialized in iteration order and
                // counted; with two modules, the logged message starts with 2.
                for (final GeofencingServiceModule module : loader) {
                    module.initialize(handle);
                    count++;
                }

                builder.setMessage(count + "個のサービスを読み込みました");
                LogWriter.write(context, builder);

                // This loop and the GPS and Wi-Fi loops below count providers of each service type
                // for the startup log.
                int count_ble = 0;
                for (final BleGeofencingService service : ServiceLoader.load(
                        BleGeofencingService.class)) {
                    count_ble++;
                }

                builder.setMessage("bleサービスを" + count_ble + "個読み込みました");
                LogWriter.write(context, builder);

                int count_gps = 0;
                for (final GpsGeofencingService service : ServiceLoader.load(
                        GpsGeofencingService.class)) {
                    count_gps++;
                }

                builder.setMessage("gpsサービスを" + count_gps + "個読み込みました");
                LogWriter.write(context, builder);

                int count_wifi = 0;
                for (final WifiGeofencingService service : ServiceLoader.load(
                        WifiGeofencingService.class)) {
                    count_wifi++;
                }

                builder.setMessage("wifiサービスを" + count_wifi + "個読み込みました");
                LogWriter.write(context, builder);
            }

            // Every call replaces the settings, so getApiKey returns the key from the most recent
            // initialize.
            instance.settings = settings;

            final PreferencesHelper helper = new PreferencesHelper(context,
                    GeofencingSdk.PREFERENCES_NAME);

            final String common_id = helper.getString(KEY_COMMON_ID);
            final String deviceType = DeviceIdentifier.getDeviceType(context);
            final String hostDeviceType = DeviceIdentifier.getHostDeviceType(context);
            // When the device type and the host device type match, the client is registered and
            // the task waits for the common ID to appear locally; otherwise the ID is fetched and
            // stored below.
            if (deviceType.equals(hostDeviceType)) {
                ClientRegistration.register(context);
                if (common_id == null) {
                    // 共通IDが保存されるまで最大3秒待機する
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Checks the main file once per second, at most three times, then
                            // completes with null whether or not the ID arrived; an interrupted
                            // sleep just moves on to the next check.
                            for (int i = 0; i < 3; i++) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ignore) {
                                }
                                final PreferencesHelper helper = new PreferencesHelper(
                                        context, PREFERENCES_NAME);
                                if (helper.getString(KEY_COMMON_ID) != null) {
                                    break;
                                }
                            }

                            source.setResult(null);
                        }
                    }).start();

                } else {
                    source.setResult(null);
                }

            } else if (common_id == null) {
                // The task completes after the fetched id is stored, or with the fetch's failure.
                new CommonIdFetcher(context).fetch().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String commonId) {
                        // Stored in the main file, where getCommonId and the waiting loop read it.
                        helper.edit().putString(KEY_COMMON_ID, commonId).save();
                        helper.getString(KEY_PUSH_TOKEN);
                        source.setResult(null);
                    }

                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        source.setException(e);
                    }
                });

            } else {
                source.setResult(null);
            }
            // The Task never carries a value; its completion only signals that the common-ID step
            // has ended.
            return source.getTask();
        }
    }

    /**
     * Builds one SHA-1 digest over all signing certificates of this package and formats it as
     * upper-case hex pairs joined by colons, so the 20 bytes give 59 characters; returns null if
     * SHA-1 or the package is unavailable.
     */
    String getSignatureHash() {
        String hash = null;

        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (final Signature signature : info.signatures) {
                digest.update(signature.toByteArray());
            }

            final byte[] messageDigest = digest.digest();
            final StringBuilder builder = new StringBuilder();
            for (final byte b : messageDigest) {
                // Writes the high nibble and then the low nibble of each byte, so 0x0A becomes
                // "0a" before upper-casing.
                builder.append(Character.forDigit((b >> 4) & 0xF, 16));
                builder.append(Character.forDigit((b & 0xF), 16));
                builder.append(":");
            }
            // Drops the colon added after the last byte.
            builder.delete(builder.length() - 1, builder.length());
            hash = builder.toString().toUpperCase(Locale.ENGLISH);

        } catch (final NoSuchAlgorithmException | PackageManager.NameNotFoundException ignore) {
            // ignore
        }

        return hash;
    }

    String getApiKey() {
        return settings.getApiKey();
    }

    Context getContext() {
        return context;
    }

    PreferencesHelper getAuthPreferences() {
        return authPreferences;
    }

    DeviceContext getDeviceContext() {
        // Builds a new DeviceContext on every call rather than caching one.
        return DeviceContextFactory.create(context);
    }

    PreferencesHelper getCachePreferences() {
        return cachePreferences;
    }

    /**
     * アプリケーションのライフサイクル通知用のコンポーネントを返却します.
     */
    public ApplicationLifecycle getApplicationLifecycle() {
        return LifecycleProvider.getInstance();
    }

    /**
     * クライアントIDを取得します.
     *
     * @return クライアントID
     */
    public String getClientId() {
        // Re-reads the stored ID on every call and falls back to the in-memory value when the file
        // has none.
        final PreferencesHelper prefHelper = new PreferencesHelper(
                context, PREFERENCES_NAME);
        final String storedClientId = prefHelper.getString(KEY_CLIENT_ID);
        if (storedClientId != null) {
            clientId = storedClientId;
        }
        return clientId;
    }

    /**
     * ジオフェンスサービスで利用される共通IDを取得します.
     */
    public String getCommonId() {
        final PreferencesHelper helper = new PreferencesHelper(
                context, PREFERENCES_NAME);
        // Null until a common ID has been stored under this key.
        return helper.getString(KEY_COMMON_ID);
    }

    /**
     * SDKのバージョンを取得します.
     */
    public String getVersion() {
        // This string also serves as the clean marker's value in the constructor.
        return "1.3.2";
    }

    /**
     * ログを送出します.
     *
     * @param callback 送出結果の通知先
     */
    public void sendLog(final SendLogCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        // The anonymous subclass hands the task's Boolean result to the callback in onPostExecute;
        // the Context is passed as the task's argument.
        new SendLogTask() {
            @Override
            protected void onPostExecute(final Boolean result) {
                callback.onComplete(result);
            }
        }
                .executeOnExecutor(executor, context);
    }

    /**
     * 広告ＩＤを設定します.
     *
     * @param advertisingId 広告ＩＤ
     */
    public void setAdvertisingId(final String advertisingId) {
        // Null is accepted and stored, which clears the value; only strings longer than 36
        // characters are rejected.
        if (advertisingId != null && advertisingId.length() > 36) {
            throw new IllegalArgumentException(
                    "The number of characters must be fewer 36 characters.");
        }

        new PreferencesHelper(context, AD_ID_PREFERENCES_NAME).edit()
                .putString(KEY_ADVERTISING_ID, advertisingId).save();
    }

    /**
     * DPC会員IDを設定します.
     *
     * @param dpcMemberId DPC会員ID
     */
    public void setDpcMemberId(final String dpcMemberId) {
        if (dpcMemberId != null) {
            int len = dpcMemberId.length();
            // Null skips the check; otherwise the length must be 12 to 16 inclusive, so 11 or 17
            // characters throw.
            if (12 > len || len > 16) {
                throw new IllegalArgumentException(
                        "The number of characters must be between 12 and 16 characters.");
            }
        }

        new PreferencesHelper(context, EX_ID_PREFERENCES_NAME).edit()
                .putString(KEY_DPC_ID, dpcMemberId).save();
    }

    /**
     * 外部ログ情報向けの項目値を設定(上書き)します.
     *
     * @param value1 　外部ログ情報１
     * @param value2 　外部ログ情報２
     */
    public void setExternalLogData(final String value1, final String value2) {
        if (isTooLong(value1)) {
            throw new IllegalArgumentException("value1 must not be more than 50 characters.");
        }

        if (isTooLong(value2)) {
            throw new IllegalArgumentException("value2 must not be more than 50 characters.");
        }

        final PreferencesHelper helper = new PreferencesHelper(
                context, LOG_PREFERENCES_NAME);
        final String orgValue1 = helper.getString(KEY_EX_VALUE1);
        final String orgValue2 = helper.getString(KEY_EX_VALUE2);
        // Writes only when either value changed, treating null and empty alike, so repeating the
        // same pair causes no disk write.
        if (!isSameValue(value1, orgValue1) || !isSameValue(value2, orgValue2)) {
            helper.edit().putString(KEY_EX_VALUE1, value1).putString(KEY_EX_VALUE2, value2).save();
        }
    }
}
