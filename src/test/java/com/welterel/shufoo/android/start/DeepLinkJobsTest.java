package com.welterel.shufoo.android.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl;
import com.welterel.shufoo.android.entities.ShoppingMemoEntity;
import com.welterel.shufoo.android.fragments.FreewordMemoFragment;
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

    /** shufoochirashiinfo:// opens the flyer in the viewer; its favourite button adds the flyer's shop. */
    @Test
    public void aFlyerLinkOpensTheViewerWhoseShopIsMadeAFavourite() {
        ViewerActivity viewer = Launch.open(Launch.next(Launch.splash("shufoochirashiinfo://1001/3001")));
        Launch.waitFor(() -> viewer.findViewById(R.id.viewerFavButton).isShown());
        viewer.findViewById(R.id.viewerFavButton).performClick();
        Launch.waitFor(() -> FavoriteLogic.getLocalFavListAsc().contains("1001"));
    }
}
