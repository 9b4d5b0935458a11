package com.welterel.shufoo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.welterel.shufoo.android.start.Launch;
import com.welterel.shufoo.android.viewer.ViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The splash's routing: first tour, main shell, or the flyer viewer for a flyer link. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = Launch.app();
    }

    @Test
    public void withoutAMyAreaTheFirstTourStarts() throws Exception {
        Intent next = launch(new Intent(context, LaunchActivity.class));
        assertEquals(FirstTourActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withAMyAreaTheMainShellStarts() throws Exception {
        setMyAreaAndAgree();
        Intent next = launch(new Intent(context, LaunchActivity.class));
        assertEquals(BaseFragmentActivity.class.getName(), next.getComponent().getClassName());
    }

    /** shufoochirashiinfo://shop/contents: the splash hands the flyer to the main shell, which opens the viewer on it. */
    @Test
    public void aFlyerLinkOpensTheViewerWithTheFlyer() throws Exception {
        setMyAreaAndAgree();
        Intent next = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("shufoochirashiinfo://1001/3001"),
                context, LaunchActivity.class));
        assertEquals(BaseFragmentActivity.class.getName(), next.getComponent().getClassName());
        Activity shell = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent toViewer = shadowOf(shell).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), toViewer.getComponent().getClassName());

        Activity viewer = Robolectric.buildActivity(ViewerActivity.class, toViewer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String title = ((TextView) viewer.findViewById(R.id.titleBarTextView)).getText().toString();
        assertTrue(title, title.startsWith("Green Mart") && title.endsWith("Weekend sale")); // the shop name cut to 18
        // its 4 pages as the server lays them out: page 1 alone, then spreads [2,3] and [4]
        assertEquals("1 / 3", ((TextView) viewer.findViewById(R.id.footerTextView)).getText().toString());
    }

    /** Starts the splash and runs its looper, the clock on as time goes, until it starts the next screen. */
    private Intent launch(Intent intent) throws InterruptedException {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 20000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the splash checks again every 100 ms
            next = shadowOf(launch).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("the splash started no screen", next);
        return next;
    }

    /** A user who set a my area in Tokyo through the first tour and agreed to the current terms earlier. */
    private void setMyAreaAndAgree() throws Exception {
        Launch.setMyArea(35.6895, 139.6917);
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.flyer-service.example/t/flyerapp/terms/setTerms.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("suid=" + Common.getSUID(context) + "&service=3&privacy=2&point=1").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
