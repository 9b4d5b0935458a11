// Stand-in for TreasureData (com.treasuredata:td-android-sdk, not served here): only the members the app calls.
// An analytics service is not rebuilt: events are kept in a local buffer with the fields asked to be appended,
// and uploadEvents() empties the buffer, as there is no event server to send them to.
package com.treasuredata.android;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class TreasureData {
    private static TreasureData sharedInstance = new TreasureData(null, null);

    private final String apiKey;
    private final String uuid = UUID.randomUUID().toString();
    private String defaultDatabase;
    private boolean appendUniqId, appendModel, appendLocale;
    private final List<Map<String, Object>> buffer = new ArrayList<>();

    public TreasureData(Context context, String apiKey) {
        this.apiKey = apiKey;
    }

    public static void disableLogging() {
    }

    public static TreasureData sharedInstance() {
        return sharedInstance;
    }

    public static TreasureData initializeSharedInstance(Context context, String apiKey) {
        TreasureData td = new TreasureData(context, apiKey);
        td.defaultDatabase = sharedInstance.defaultDatabase;
        sharedInstance = td;
        return td;
    }

    public void setDefaultDatabase(String database) {
        defaultDatabase = database;
    }

    public void enableAutoAppendUniqId() {
        appendUniqId = true;
    }

    public void enableAutoAppendModelInformation() {
        appendModel = true;
    }

    public void enableAutoAppendLocaleInformation() {
        appendLocale = true;
    }

    public synchronized void addEventWithCallback(String database, String table, Map<String, Object> record, TDCallback callback) {
        if (table == null || record == null) {
            if (callback != null) callback.onError("invalid_param", new IllegalArgumentException("table and record are required"));
            return;
        }
        Map<String, Object> event = new HashMap<>(record);
        event.put("#database", database != null ? database : defaultDatabase);
        event.put("#table", table);
        if (appendUniqId) event.put("td_uuid", uuid);
        if (appendModel) event.put("td_model", Build.MODEL);
        if (appendLocale) event.put("td_locale_lang", Locale.getDefault().getLanguage());
        buffer.add(event);
        if (callback != null) callback.onSuccess();
    }

    public synchronized void uploadEvents() {
        buffer.clear();
    }
}
