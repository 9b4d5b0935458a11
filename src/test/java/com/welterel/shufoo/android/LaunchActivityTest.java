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

import org.robolectric.RuntimeEnvironment;

import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.logic.MyAreaLogic;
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

import stubserver.StubServer;

/** The splash's routing: first tour, main shell, or the flyer viewer for a flyer link. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private Context context;

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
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

    /** shufoochirashiinfo://shop/contents opens the viewer, which shows the flyer the server holds. */
    @Test
    public void aFlyerLinkOpensTheViewerWithTheFlyer() throws Exception {
        setMyAreaAndAgree();
        Intent next = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("shufoochirashiinfo://1001/3001"),
                context, LaunchActivity.class));
        assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());

        Activity viewer = Robolectric.buildActivity(ViewerActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String title = ((TextView) viewer.findViewById(R.id.titleBarTextView)).getText().toString();
        assertTrue(title, title.contains("Green Mart Shinjuku") && title.contains("Weekend sale"));
        assertEquals("1 / 4", ((TextView) viewer.findViewById(R.id.footerTextView)).getText().toString());
    }

    /** Starts the splash and waits until it starts the next screen. */
    private Intent launch(Intent intent) throws InterruptedException {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 20000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launch).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("the splash started no screen", next);
        return next;
    }

    /** A user who set a my area in Tokyo and agreed to the current terms earlier. */
    private void setMyAreaAndAgree() throws Exception {
        MyArea area = new MyArea();
        area.setLat(35.6895);
        area.setLng(139.6917);
        new MyAreaLogic().updateMyArea(context, area);
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.flyer-service.example/t/flyerapp/terms/setTerms.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("suid=" + Common.getSUID(context) + "&service=3&privacy=2&point=1").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
