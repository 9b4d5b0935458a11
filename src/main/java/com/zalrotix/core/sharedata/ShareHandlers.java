package com.zalrotix.core.sharedata;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrotix.api.internal.util.PreferencesHelper;

/**
 * The shared-data actions this app answers.
 */
public final class ShareHandlers {

    private ShareHandlers() {
    }

    /**
     * @return the handler of the action, or null when the action is not shared
     */
    public static ShareData.Handler get(final Context context, final String action) {
        if (ShareData.ACTION_COMMON_ID.equals(action)) {
            return new ShareData.Handler() {
                @Override
                public void handle(final Intent intent, final Bundle extras) {
                    final String commonId = new PreferencesHelper(context, "com.zalrotix.preferences").getString("common_id");
                    if (commonId != null) {
                        extras.putString("common_id", commonId);
                    }
                }
            };
        }
        return null;
    }
}
