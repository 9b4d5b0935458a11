package com.welterel.shufoo.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.FirstTourActivity;
import com.welterel.shufoo.android.MyAreaActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.fragments.FirstTourWebFragment;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The first run: tour, my area set on the map, then the main shell. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnTheDevice.class)
public class FirstRunJobTest {

    @Test
    public void theTourSetsAMyAreaAndEndsInTheMainShell() {
        // FCM hands a new install its token; the my area is registered on the push server with it
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        FirstTourActivity tour = Launch.open(Launch.next(Launch.splash("")));
        FirstTourWebFragment page = Launch.find(tour.getSupportFragmentManager(), FirstTourWebFragment.class);
        WebView web = page.getWebView();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "shufoomyarea://url=%2Fcontents%2Fnext.html");
        Intent setArea = shadowOf(tour).getNextStartedActivityForResult().intent;
        assertEquals(MyAreaActivity.class.getName(), setArea.getComponent().getClassName());

        FragmentActivity myArea = Launch.open(setArea);
        myArea.findViewById(R.id.settingButtonForMyArea).performClick();
        Launch.waitFor(myArea::isFinishing);
        assertNotNull(new MyAreaLogic().getMyArea(tour));

        page.onActivityResult(0, shadowOf(myArea).getResultCode(), null);
        Intent shell = shadowOf(tour).getNextStartedActivity();
        assertEquals(BaseFragmentActivity.class.getName(), shell.getComponent().getClassName());
        assertTrue(shell.getStringExtra("key_url_").endsWith("/contents/next.html"));
        assertEquals(Activity.RESULT_OK, shadowOf(myArea).getResultCode());
    }
}
