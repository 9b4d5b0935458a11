package com.welterel.shufoo.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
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
        Launch.setMyArea(35.6895, 139.6917);
        BaseFragmentActivity shell = Launch.open(Launch.next(Launch.splash("")));
        ((BottomNavigationView) shell.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.fMenu2);
        Launch.idle();
        RecyclerView list = shell.findViewById(R.id.registerShopList);
        Launch.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shopName) != null);

        assertEquals(3, list.getAdapter().getItemCount()); // the two shops in Osaka and Sapporo are too far
        RecyclerView.ViewHolder nearest = list.findViewHolderForAdapterPosition(0);
        assertEquals("Green Mart Shinjuku", ((TextView) nearest.itemView.findViewById(R.id.shopName)).getText().toString());
        nearest.itemView.findViewById(R.id.itemLayout).performClick();
        Launch.idle();
        ShopInfoWebFragment page = Launch.find(shell.getSupportFragmentManager(), ShopInfoWebFragment.class);
        assertNotNull(page);
        assertEquals("1001", page.requireArguments().getString("key_name_shop_id_"));
    }
}
