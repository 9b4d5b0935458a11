/*
 * Stores a common id in the SDK's preferences, then sends two ordered broadcasts of the common-id
 * action to its own package. The first carries, in its h extra, the hash of the secret plus the
 * package name; the second carries an unrelated value. A final receiver reads the result extras
 * each time, and only the first request should come back with the id and an h.
 */
package com.zalrotix.core.sharedata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.zalrotix.api.internal.crypto.HashUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Another app of the SDK asks for the common id by ordered broadcast; only a request proven by its hash is answered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK alone: the app's start would register and store the server's common id meanwhile
public class ShareReceiverTest {

    @Test
    public void answersTheCommonIdToAProvenRequestOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the id is stored before the first request is sent.
        app.getSharedPreferences("com.zalrotix.preferences", Context.MODE_PRIVATE).edit().putString("common_id", "CID-1").commit();
        String pkg = app.getPackageName();
        List<String> answers = new ArrayList<>();
        // The hash input is the secret followed by the package name.
        for (String hash : new String[]{HashUtil.hash(ShareData.getSecret(app, pkg) + pkg), "forged"}) {
            Intent request = new Intent(ShareData.ACTION_COMMON_ID).setPackage(pkg).putExtra("p", pkg).putExtra("h", hash);
            app.sendOrderedBroadcast(request, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // getResultExtras(true) gives an empty Bundle instead of null, so an
                    // unanswered request reads as "null false".
                    Bundle extras = getResultExtras(true);
                    answers.add(extras.getString("common_id") + " " + (extras.getString("h") != null));
                }
            }, null, Activity.RESULT_OK, null, null);
            // Idling the main looper delivers this broadcast and its final receiver before the
            // next request is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("CID-1 true", "null false"), answers);
    }
}
