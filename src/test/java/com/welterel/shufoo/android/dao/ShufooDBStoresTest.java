/*
 * Exercises the app database's stores directly through their entity classes. setUp resets
 * ShufooDBAccessor's static handle with DbTestSupport.resetAccessor, so each test opens the
 * database of its own Robolectric application and not a handle left by an earlier test. Each test
 * writes through an entity's insert or import method and reads back through its query helpers.
 * Together they check deduplication, a null column, deletion and a seed that can be repeated
 * without adding rows.
 */
package com.welterel.shufoo.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.welterel.shufoo.android.dao.impl.M_ShoppingMemoItemImpl;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.History;
import com.welterel.shufoo.android.entities.SearchHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

/** Rules of Shufoo.db's stores: one history row a flyer; a shop's flyers kept whatever fields the shop lacks; a deleted search history found no more; the item master seeded once however often the launch asks. */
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
        // A second insert of the same flyer must not add a row, so the list still holds one entry:
        // its ID and date joined by a comma.
        h.insert();
        assertEquals(Collections.singletonList("ch1,2024-01-01"), History.getChirashiIDs());
        History.deleteHistory("ch1");
        // Once its only row is deleted, the history yields null, not an empty list.
        assertNull(History.createChirashiList());
    }

    @Test
    public void aShopsFlyerWithoutAGroupIsStored() {
        Chirashi c = new Chirashi();
        c.shopId_ = "1001";
        c.shopName_ = "Green Mart Shinjuku";
        c.id_ = "2001";
        c.title_ = "週末特売";
        c.contentURI_ = "https://contents.flyer-service.example/c/3001/";
        // groupId_ is never set on this flyer, and the stored row must come back with it still
        // null.
        c.thumb_ = c.contentURI_ + "index/img/thumb/thumb_l.jpg";
        c.contentId_ = "3001";
        c.publishStartTime_ = "2024-01-01 00:00:00";
        c.publishEndTime_ = "2024-01-07 23:59:59";
        c.publishDisplayTime_ = "01/01-01/07";
        Chirashi.bulkInsert(new ArrayList<>(Collections.singletonList(c)));
        Cursor cursor = ShufooDBAccessor.getReadableDatabase().query(Chirashi.TABLE_NAME, Chirashi.ALL, null, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        Chirashi stored = Chirashi.createChirashi(cursor);
        cursor.close();
        assertEquals("2001", stored.id_);
        assertNull(stored.groupId_);
    }

    @Test
    public void aDeletedSearchHistoryIsFoundNoMore() {
        SearchHistory h = new SearchHistory();
        h.text_ = "新宿";
        h.date_ = "2024-01-01 10:00:00";
        // insert returns the new row ID, which the lookup takes as a string.
        String id = String.valueOf(h.insert());
        assertEquals("新宿", SearchHistory.searchHistoryWithAndroidId(id).text_);
        SearchHistory.delete(id);
        assertNull(SearchHistory.searchHistoryWithAndroidId(id));
    }

    @Test
    public void itemMasterIsSeededOnceFromTheAsset() {
        M_ShoppingMemoItemImpl items = new M_ShoppingMemoItemImpl();
        items.csvImport(context);
        // The first import seeds the table; this count is kept to compare after a second import,
        // which must add nothing.
        int seeded = items.select(context).size();
        assertTrue(seeded > 0);
        assertEquals("にんじん", items.select(context, "にんじん").get(0).getItemName());
        items.csvImport(context);
        assertEquals(seeded, items.select(context).size());
    }
}
