package com.welterel.shufoo.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl;
import com.welterel.shufoo.android.entities.ShoppingMemoEntity;
import com.welterel.shufoo.android.fragments.FreewordMemoFragment;
import com.welterel.shufoo.android.fragments.MyPageFragment;
import com.welterel.shufoo.android.fragments.ShopInfoWebFragment;
import com.welterel.shufoo.android.logic.FavoriteLogic;
import com.welterel.shufoo.android.viewer.ViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links that open the app on a page, followed to the page's job. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobsTest {

    @Before
    public void setUp() {
        Launch.setMyArea(35.6895, 139.6917);
    }

    /** shufooshopinfo:// opens the shell with the shop's detail page loaded. */
    @Test
    public void aShopLinkOpensTheShopDetail() {
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("shufooshopinfo://1001")));
        ShopInfoWebFragment shop = Launch.find(shell.getSupportFragmentManager(), ShopInfoWebFragment.class);
        assertNotNull("no shop detail", shop);
        Launch.waitFor(() -> shop.getWebView().getUrl() != null);
        assertTrue(shop.getWebView().getUrl(), shop.getWebView().getUrl().contains("/shop/1001"));
    }

    /** shufoomemofreeword:// opens the memo; a memo written there is stored. */
    @Test
    public void aMemoLinkOpensTheMemoWhereAWrittenMemoIsStored() {
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("shufoomemofreeword://")));
        Launch.waitFor(() -> Launch.find(shell.getSupportFragmentManager(), FreewordMemoFragment.class) != null);
        FreewordMemoFragment memo = Launch.find(shell.getSupportFragmentManager(), FreewordMemoFragment.class);
        memo.requireView().findViewById(R.id.addMemo).performClick();
        EditText edit = memo.requireView().findViewById(R.id.search_edit);
        edit.setText("milk 2");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Launch.idle();
        boolean stored = false;
        for (ShoppingMemoEntity e : new T_ShoppingMemoImpl().selectFreewordTexts()) {
            stored |= "milk 2".equals(e.getMemoData());
        }
        assertTrue(stored);
    }

    /** shufoochirashiinfo:// opens the flyer in the viewer (through the main shell); its favourite button adds the flyer's shop. */
    @Test
    public void aFlyerLinkOpensTheViewerWhoseShopIsMadeAFavourite() {
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("shufoochirashiinfo://1001/3001")));
        ViewerActivity viewer = Launch.open(shadowOf(shell).getNextStartedActivity());
        Launch.waitFor(() -> viewer.findViewById(R.id.viewerFavButton).isShown());
        String title = ((TextView) viewer.findViewById(R.id.titleBarTextView)).getText().toString();
        assertTrue(title, title.startsWith("Green Mart") && title.endsWith("Weekend sale")); // the shop name cut to 18
        // its 4 pages as the server lays them out: page 1 alone, then spreads [2,3] and [4]
        assertEquals("1 / 3", ((TextView) viewer.findViewById(R.id.footerTextView)).getText().toString());
        viewer.findViewById(R.id.viewerFavButton).performClick();
        Launch.waitFor(() -> FavoriteLogic.getLocalFavListAsc().contains("1001"));
        // the same shop's other flyer shows its tile, so the viewer's list thread has ended before the next test
        ViewGroup others = viewer.findViewById(R.id.sameShopOthersScrollViewBase);
        Launch.waitFor(() -> others.getChildCount() == 2 && others.getChildAt(1).hasOnClickListeners());
    }

    /** shufoo://launch?page=mini with an empty shop id leaves the home tab with its tabs. */
    @Test
    public void aMiniLinkWithoutAShopIdLeavesTheHomeTabs() {
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("shufoo://launch?page=mini&shopid=")));
        Launch.waitFor(() -> shell.findViewById(R.id.contentTab) != null
                && ((TabLayout) shell.findViewById(R.id.contentTab)).getTabCount() == 6);
        Launch.idle();
    }

    /** shufoo://launch?page=mypresentdetail with an empty present id opens the my page top. */
    @Test
    public void aPresentLinkWithoutAnIdOpensTheMyPageTop() {
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("shufoo://launch?page=mypresentdetail&presendId=")));
        Launch.waitFor(() -> Launch.find(shell.getSupportFragmentManager(), MyPageFragment.class) != null
                && Launch.find(shell.getSupportFragmentManager(), MyPageFragment.class).getWebView().getUrl() != null);
        String url = Launch.find(shell.getSupportFragmentManager(), MyPageFragment.class).getWebView().getUrl();
        assertTrue(url, url.startsWith("https://www.flyer-portal.example/pnt/mypageTop.php"));
    }
}
