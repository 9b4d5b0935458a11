/*
 * Starts two screens under Robolectric with the extras the app passes them, and checks what they
 * show. setUp starts StubServer before each test and takes the application as the context for
 * building the intents. The notice test reads the latest dialog that KokochiraDialogActivity
 * shows, compares its title and message, taps close and runs the main looper so the finish reaches
 * the host. The web test reads the URL that the screen's WebView loaded last.
 */
package com.welterel.shufoo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.welterel.shufoo.android.api.LatestKokochiraDataBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Each screen started with the intent the app gives it, showing its layout. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    private Context context;

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** The location notice as the push service starts it: shop name and body; closing it ends the screen. */
    @Test
    public void kokochiraDialogShowsTheNoticeAndCloses() {
        LatestKokochiraDataBean bean = new LatestKokochiraDataBean();
        bean.setShopName("Green Mart Shinjuku");
        // The expected message is only the text after the slash, so the shop-name prefix in the
        // body must not appear in it.
        bean.setPushBody("Green Mart Shinjuku/Today's deals");
        Intent intent = new Intent(context, KokochiraDialogActivity.class).putExtra("key_kokochira_latest_data_", bean);
        FragmentActivity host = Robolectric.buildActivity(KokochiraDialogActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Green Mart Shinjuku", ((TextView) dialog.findViewById(R.id.pushDialogTitle)).getText().toString());
        assertEquals("Today's deals", ((TextView) dialog.findViewById(R.id.pushDialogMessage)).getText().toString());
        dialog.findViewById(R.id.pushDialogClose).performClick();
        // Runs the tasks that the click queued on the main looper before the finish check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    /** An in-feed link opens the in-app browser on its page. */
    @Test
    public void inAppWebScreenLoadsTheLink() {
        String url = "https://www.flyer-app.example/contents/appli_premium_panel/7001.html";
        Intent intent = new Intent(context, WebViewActivity.class).putExtra("key_url_", url);
        FragmentActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.tsiteWebView)).getLastLoadedUrl());
    }
}
