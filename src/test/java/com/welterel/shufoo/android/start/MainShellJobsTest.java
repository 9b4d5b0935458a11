package com.welterel.shufoo.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.FirstTourActivity;
import com.welterel.shufoo.android.LaunchActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.fragments.CurationsWebFragment;
import com.welterel.shufoo.android.fragments.FavoriteShopsFragment;
import com.welterel.shufoo.android.fragments.HomeWebFragment;
import com.welterel.shufoo.android.fragments.MemoFragment;
import com.welterel.shufoo.android.fragments.MyPageFragment;
import com.welterel.shufoo.android.fragments.SettingFragment;
import com.welterel.shufoo.android.fragments.ShopSearchFragment;
import com.welterel.shufoo.android.logic.FavoriteLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** From the launcher to the main shell: the terms on the way, then the tabs and the memo button. */
@RunWith(RobolectricTestRunner.class)
public class MainShellJobsTest {

    @Before
    public void setUp() {
        Launch.setMyArea(35.6895, 139.6917);
    }

    /** A new user is shown the terms; agreeing stores it on the server and here, and the next launch goes straight on. */
    @Test
    public void termsAreAgreedOnceAndRemembered() {
        long before = setTermsPosts();
        FragmentActivity splash = Launch.splash("");
        Launch.waitFor(() -> Launch.terms(splash) != null);
        Intent next = Launch.next(splash);
        assertEquals(BaseFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("key_check_term_v6", false));
        assertEquals(before + 1, setTermsPosts());

        assertNotNull(Launch.next(Launch.splash("")));
        assertEquals(before + 1, setTermsPosts());
    }

    private static long setTermsPosts() {
        return Launch.requests().stream().filter(r -> r.contains("setTerms")).count();
    }

    /** Each tab chosen shows its page; the memo button opens the memo. */
    @Test
    public void eachTabShowsItsPageAndTheMemoButtonOpensTheMemo() {
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("")));
        BottomNavigationView tabs = shell.findViewById(R.id.bottomNavigationView);
        int[] ids = {R.id.fMenu1, R.id.fMenu2, R.id.fMenu3, R.id.fMenu4, R.id.fMenu0};
        Class<?>[] pages = {FavoriteShopsFragment.class, ShopSearchFragment.class, CurationsWebFragment.class,
                MyPageFragment.class, HomeWebFragment.class};
        for (int i = 0; i < ids.length; i++) {
            tabs.setSelectedItemId(ids[i]);
            Launch.idle();
            assertTrue(pages[i].getSimpleName(),
                    pages[i].isInstance(shell.getSupportFragmentManager().findFragmentById(R.id.tabFragmentBase)));
        }
        shell.findViewById(R.id.memoLaunchBtn).performClick();
        Launch.idle();
        assertNotNull(Launch.find(shell.getSupportFragmentManager(), MemoFragment.class));
    }

    /** A favourite link tapped on the home page (a scheme runner) adds the shop to the favourites. */
    @Test
    public void aFavouriteLinkOnTheHomePageAddsTheShop() {
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("")));
        HomeWebFragment home = Launch.find(shell.getSupportFragmentManager(), HomeWebFragment.class);
        WebView page = home.getWebView();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "shufooshopfav://1001");
        Launch.waitFor(() -> FavoriteLogic.getLocalFavListAsc().contains("1001"));
    }

    /** Settings, data reset: the push registration is withdrawn, the data dropped, and the app starts again at its first run. */
    @Test
    public void aDataResetStartsTheAppAgainAtItsFirstRun() {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("")));
        Launch.settings(shell).findViewById(R.id.layoutCacheClear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Intent restart = Launch.next(shell);
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(new MyAreaLogic().getMyArea(shell));
        Intent next = Launch.next(Launch.splash(restart));
        assertEquals(FirstTourActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The user leaves the settings while the data reset runs: the reset still ends with the app started again at its first run. */
    @Test
    public void aDataResetLeftWhileItRunsStillStartsTheAppAgain() {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("")));
        Launch.settings(shell).findViewById(R.id.layoutCacheClear).performClick();
        SettingFragment settings = Launch.find(shell.getSupportFragmentManager(), SettingFragment.class);
        // the reset's background work is held until the user has left
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // back closes the progress dialog, back again the settings
        ShadowDialog.getLatestDialog().onBackPressed();
        shell.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Launch.waitFor(() -> settings.getActivity() == null);
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.runAll();

        Intent restart = Launch.next(shell);
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(new MyAreaLogic().getMyArea(shell));
    }
}
