/*
 * Handles ordered broadcasts whose intent carries a package name "p" and a hash "h". The hash is
 * checked against the hash of that package's shared secret plus its name. Only when they match is
 * the handler registered for the action run, after which this app's own package and hash are added
 * to the result extras so the next receiver or the sender can check them. The earlier receiver's
 * result code and data are kept in every case.
 */
package com.zalrotix.core.sharedata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrotix.api.internal.crypto.HashUtil;

public class ShareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null)
            return;

        // If reading extras or hashing throws, expectedHash stays null and the request is treated
        // as unverified.
        String actualHash = null;
        String expectedHash = null;
        try {
            String pkg = intent.getStringExtra("p");
            actualHash = intent.getStringExtra("h");
            expectedHash = HashUtil.hash(ShareData.getSecret(context, pkg) + pkg);
        } catch (Exception ignored) { }

        // 結果を連結する
        setResultCode(getResultCode());
        setResultData(getResultData());

        Bundle extras = getResultExtras(true);
        // A missing "h" extra never matches, so the handler is skipped.
        if (actualHash != null && actualHash.equals(expectedHash)) {
            ShareData.Handler handler = ShareHandlers.get(context, action);
            if (handler != null) {
                // ハンドラを実行する
                try {
                    // Handler exceptions are ignored, so this app's package and hash are still
                    // added.
                    handler.handle(intent, extras);
                } catch (Exception ignored) { }

                String pkg = context.getPackageName();
                String secret = ShareData.getSecret(context, pkg);
                extras.putString("p", pkg);
                extras.putString("h", HashUtil.hash(secret + pkg));
            }
        }
        // Also runs on a failed check, passing the existing extras on unchanged.
        setResultExtras(extras);
    }
}
