/*
 * Callback that merges incoming string pairs into a map held since construction, saves that map as
 * JSON under "deeplinkAttribution" through AppsFlyerLib.access$8600 while the weakly held Context
 * is still reachable, then hands the map to AppsFlyerLib.access$9000.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$2 implements p.b {
    private AppsFlyerLib ˏ;
    private Map ॱ;
    private WeakReference ˊ;

    AppsFlyerLib$2(AppsFlyerLib appsFlyerLib, Map map, WeakReference weakReference) {
        this.ˏ = appsFlyerLib;
        this.ॱ = map;
        this.ˊ = weakReference;
    }

    @Override
    public final void ˊ(Map<String, String> map) {
        // A key that is already present is overwritten by the incoming value.
        for (String str : map.keySet()) {
            this.ॱ.put(str, map.get(str));
        }
        ˎ(this.ॱ);
        AppsFlyerLib.access$9000(this.ॱ);
    }

    @Override
    public final void ॱ(String str) {
        // With no listener set, the failure is dropped and nothing is saved.
        if (AppsFlyerLib.ˋॱ != null) {
            ˎ(this.ॱ);
            AppsFlyerLib.ˋॱ.onAttributionFailure(str);
        }
    }

    // Stores the attribution data as JSON while the context is still alive.
    private void ˎ(Map<String, String> map) {
        if (this.ˊ.get() != null) {
            AppsFlyerLib.access$8600((Context) this.ˊ.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }
}
