package com.welterel.shufoo.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welterel.shufoo.android.dao.impl.M_ShoppingMemoItemImpl;
import com.welterel.shufoo.android.entities.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Rules of Shufoo.db's stores: one history row a flyer; the item master seeded once however often the launch asks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShufooDBStoresTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DbTestSupport.resetAccessor(context);
    }

    @Test
    public void historyKeepsOneRowPerFlyer() {
        History h = new History();
        h.id_ = "ch1";
        h.contentId_ = "ct1";
        h.title_ = "週末特売";
        h.dateString_ = "2024-01-01";
        h.insert();
        h.insert();
        assertEquals(Collections.singletonList("ch1,2024-01-01"), History.getChirashiIDs());
        History.deleteHistory("ch1");
        assertNull(History.createChirashiList());
    }

    @Test
    public void itemMasterIsSeededOnceFromTheAsset() {
        M_ShoppingMemoItemImpl items = new M_ShoppingMemoItemImpl();
        items.csvImport(context);
        int seeded = items.select(context).size();
        assertTrue(seeded > 0);
        assertEquals("にんじん", items.select(context, "にんじん").get(0).getItemName());
        items.csvImport(context);
        assertEquals(seeded, items.select(context).size());
    }
}
