package com.welterel.shufoo.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.fragments.NotificationPageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main shell's header and tab badges, as the launch fills them from the server and the database. */
@RunWith(RobolectricTestRunner.class)
public class ShellHeaderTest {

    @Before
    public void setUp() {
        Launch.setMyArea(35.6895, 139.6917);
    }

    /** The favourite shops' flyers that started today are counted at the launch and shown on the Favorite tab until it is opened; a guest's My Page tab asks for attention. */
    @Test
    public void favouritesNewFlyersAreCountedOnTheirTab() {
        for (String[] shop : new String[][]{{"1001", "Green Mart Shinjuku"}, {"1003", "Corner Store"}, {"1002", "Drugstore"}}) {
            ContentValues row = new ContentValues();
            row.put(Favorite.SHOP_ID, shop[0]);
            row.put(Favorite.SHOP_NAME, shop[1]);
            row.put(Favorite.INDEX, 1);
            ShufooDBAccessor.getWritableDatabase().insert(Favorite.TABLE_NAME, null, row);
        }
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("")));
        // flyers 2001 (shop 1001) and 2004 (shop 1003) started within the day; 1002's did not
        assertEquals(View.VISIBLE, ((View) shell.findViewById(R.id.favBadge).getParent()).getVisibility());
        assertEquals("2", ((TextView) shell.findViewById(R.id.favBadge)).getText().toString());
        assertEquals("!", ((TextView) shell.findViewById(R.id.badge)).getText().toString());
        assertEquals(View.VISIBLE, shell.findViewById(R.id.badgeLayout).getVisibility());

        ((BottomNavigationView) shell.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.fMenu1);
        Launch.idle();
        assertEquals(View.GONE, ((View) shell.findViewById(R.id.favBadge).getParent()).getVisibility());
    }

    /** On the day's first start the header's notice button has its unread mark; it opens the information page, which clears the mark. */
    @Test
    public void noticeButtonOpensTheInformationPageAndClearsTheUnreadMark() {
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("")));
        View header = shell.findViewById(R.id.app_main_header);
        assertEquals(View.VISIBLE, header.findViewById(R.id.notice_badge).getVisibility());

        header.findViewById(R.id.header_notice).performClick();
        Launch.idle();
        NotificationPageFragment page = Launch.find(shell.getSupportFragmentManager(), NotificationPageFragment.class);
        assertNotNull(page);
        WebView web = page.getWebView();
        assertEquals("https://www.flyer-portal.example/t/appwv/android/v10/information/#shop-news", shadowOf(web).getLastLoadedUrl());

        shell.getSupportFragmentManager().popBackStack();
        Launch.idle();
        assertNull(Launch.find(shell.getSupportFragmentManager(), NotificationPageFragment.class));
        assertTrue(shell.findViewById(R.id.app_main_header).findViewById(R.id.notice_badge).getVisibility() != View.VISIBLE);
    }
}
