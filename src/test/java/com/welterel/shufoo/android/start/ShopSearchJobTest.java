/*
 * Drives the main shell's shop-search tab under Robolectric through three user paths: listing the
 * shops near the map centre and opening one, typing a free word that suggests shops, narrows the
 * list and is kept as history, and choosing a place result that moves the map camera. Each test
 * starts from shopSearchTab, so all three begin with the same my area and tab. Lists and the map
 * are filled after the tab shows, so every assertion comes after a Launch.waitFor condition on the
 * views it reads.
 */
package com.welterel.shufoo.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.fragments.ShopInfoWebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shop search on the map: the shops around the map's centre (the my area) are listed, nearest first. */
@RunWith(RobolectricTestRunner.class)
public class ShopSearchJobTest {

    @Test
    public void theShopsAroundTheMapCentreAreListedAndOneOpensItsPage() {
        BaseFragmentActivity shell = shopSearchTab();
        RecyclerView list = shell.findViewById(R.id.registerShopList);
        // Checking for both the holder and its shopName view keeps the assertions from reading a
        // row that has not been bound yet.
        Launch.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shopName) != null);

        assertEquals(3, list.getAdapter().getItemCount()); // the two shops in Osaka and Sapporo are too far
        RecyclerView.ViewHolder nearest = list.findViewHolderForAdapterPosition(0);
        assertEquals("Green Mart Shinjuku", ((TextView) nearest.itemView.findViewById(R.id.shopName)).getText().toString());
        // The click goes to itemLayout inside the row, and the page that opens is identified by
        // the shop id in its arguments, which should be 1001 for the nearest row.
        nearest.itemView.findViewById(R.id.itemLayout).performClick();
        Launch.idle();
        ShopInfoWebFragment page = Launch.find(shell.getSupportFragmentManager(), ShopInfoWebFragment.class);
        assertNotNull(page);
        assertEquals("1001", page.requireArguments().getString("key_name_shop_id_"));
    }

    @Test
    public void aFreeWordSuggestsShopsListsThemAndIsKeptInTheHistory() {
        BaseFragmentActivity shell = shopSearchTab();
        RecyclerView list = shell.findViewById(R.id.registerShopList);
        // Waiting for the first three shops means the later drop to two can come only from the
        // search.
        Launch.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        EditText edit = shell.findViewById(R.id.search_edit);
        edit.requestFocus();
        edit.setText("green");
        RecyclerView[] found = {null};
        // The one-element array lets the lambda hand out the view it looked up. Waiting for
        // position 2 makes sure at least three suggestion rows are bound before row 1 is read.
        Launch.waitFor(() -> (found[0] = shell.findViewById(R.id.resultList)) != null
                && found[0].findViewHolderForAdapterPosition(2) != null);
        assertEquals("Green Mart Shinjuku", ((TextView) found[0].findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title)).getText().toString());

        // Sends the keyboard's search action, which turns the typed word into a list search.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Launch.waitFor(() -> list.getAdapter().getItemCount() == 2); // the two Green Marts
        // Clearing the field and focusing it again brings up the history list, whose first row
        // should be the word just searched.
        shell.findViewById(R.id.clear_search_edit).performClick();
        edit.requestFocus();
        RecyclerView history = shell.findViewById(R.id.historyList);
        Launch.waitFor(() -> history.findViewHolderForAdapterPosition(0) != null);
        assertEquals("green", ((TextView) history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.history)).getText().toString());
    }

    @Test
    public void aPlaceFoundByAFreeWordMovesTheMapThereAtItsZoom() {
        BaseFragmentActivity shell = shopSearchTab();
        RecyclerView list = shell.findViewById(R.id.registerShopList);
        Launch.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // The map arrives through a callback, so a one-element array carries it out of the lambda.
        MapboxMap[] map = {null};
        ((MapView) shell.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        Launch.waitFor(() -> map[0] != null);
        // The zoom is recorded before the search so the move can be checked to keep it.
        double zoom = map[0].getCameraPosition().zoom;

        EditText edit = shell.findViewById(R.id.search_edit);
        edit.requestFocus();
        edit.setText("tower");
        // the search area shows, laid out, as the user types
        View placeTab = ((TabLayout) shell.findViewById(R.id.tab)).getTabAt(1).view;
        // ViewPager2's first child is its internal RecyclerView. Its adapter positions are the
        // pager's pages, and page 1 belongs to the place tab.
        RecyclerView pages = (RecyclerView) ((ViewPager2) shell.findViewById(R.id.searchPager)).getChildAt(0);
        // Tapping before the tab is shown and the pages are laid out would miss the view.
        Launch.waitFor(() -> placeTab.isShown() && pages.getChildCount() > 0);
        Launch.tap(placeTab);
        RecyclerView[] places = {null};
        Launch.waitFor(() -> pages.findViewHolderForAdapterPosition(1) != null
                && (places[0] = pages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.resultList))
                        .findViewHolderForAdapterPosition(0) != null
                && places[0].findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title) != null);
        View tower = places[0].findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Tokyo Tower", ((TextView) tower.findViewById(R.id.title)).getText().toString());

        // the map goes to the place at the zoom it had
        Launch.tap(tower);
        // The camera target must match the place's coordinates exactly, and the zero delta
        // requires the zoom to be unchanged.
        assertEquals(new LatLng(35.6586, 139.7454), map[0].getCameraPosition().target);
        assertEquals(zoom, map[0].getCameraPosition().zoom, 0);
    }

    /** The shop-search tab of the shell, for a user whose my area is in Shinjuku. */
    private static BaseFragmentActivity shopSearchTab() {
        // The my area is set before the launch so the map centres on this point.
        Launch.setMyArea(35.6895, 139.6917);
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("")));
        ((BottomNavigationView) shell.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.fMenu2);
        // Lets the tab switch finish so the caller finds the shop-search views in place.
        Launch.idle();
        return shell;
    }
}
