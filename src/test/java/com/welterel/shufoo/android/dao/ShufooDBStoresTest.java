package com.welterel.shufoo.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.welterel.shufoo.android.dao.impl.M_ShoppingMemoItemImpl;
import com.welterel.shufoo.android.dao.impl.MetaMemoDaoImpl2;
import com.welterel.shufoo.android.dao.impl.T_KokochiraDeliveryInfoImpl;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoLogImpl;
import com.welterel.shufoo.android.entities.ContentBookmark;
import com.welterel.shufoo.android.entities.History;
import com.welterel.shufoo.android.entities.KokochiraDeliveryInfoEntity;
import com.welterel.shufoo.android.entities.MetaMemo;
import com.welterel.shufoo.android.entities.ShoppingMemoEntity;
import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The stores of Shufoo.db, written, read back and deleted through their DAOs as the app calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShufooDBStoresTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DbTestSupport.resetAccessor(context);
    }

    /** As the memo screen does: add a memo, check it off with its log row, delete it with its log row. */
    @Test
    public void memoChangesWriteTheirLogRows() {
        T_ShoppingMemoImpl memos = new T_ShoppingMemoImpl();
        T_ShoppingMemoLogImpl logs = new T_ShoppingMemoLogImpl();
        ShoppingMemoEntity memo = new ShoppingMemoEntity();
        memo.setMemoId(memos.createMemoId());
        memo.setMemoData("牛乳");
        memo.setStatus("N");
        assertEquals(1, memos.insert(memo));

        assertEquals(1, memos.updateStasu(memo.getMemoId(), "C"));
        logs.insert(log(memo, "C"));
        assertEquals("C", memos.select(memo.getMemoId()).getStatus());

        assertEquals(1, memos.delete(new ArrayList<>(Collections.singletonList(memo))));
        logs.insert(log(memo, "D"));
        assertTrue(TextUtils.isEmpty(memos.select(memo.getMemoId()).getMemoId()));

        List<ShoppingMemoLogEntity> rows = logs.select(1);
        assertEquals(2, rows.size());
        assertEquals(memo.getMemoId(), rows.get(1).getMemoId());
        assertEquals("D", rows.get(1).getStatus());
    }

    private static ShoppingMemoLogEntity log(ShoppingMemoEntity memo, String status) {
        ShoppingMemoLogEntity log = new ShoppingMemoLogEntity();
        log.setType(1);
        log.setMemoId(memo.getMemoId());
        log.setBaseId(memo.getMemoId());
        log.setMemoData(memo.getMemoData());
        log.setStatus(status);
        log.setDate();
        return log;
    }

    @Test
    public void clipsAreKeptAndDeleted() {
        ClipDao clips = new ClipDao(null);
        clips.insert(context, "c100");
        assertEquals(Collections.singletonList("c100"), ClipDao.getClipedIDs());
        clips.deleteWithChirashiID(context, "c100");
        assertTrue(ClipDao.getClipedIDs().isEmpty());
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
    public void contentBookmarksAreKeptAndDeleted() {
        assertTrue(ContentBookmarkDao.INSTANCE.insert(new ContentBookmark.ContentBookmarkBasicData("s1", "coupon", 7L)));
        assertTrue(ContentBookmarkDao.INSTANCE.hasShopContent("coupon", 7L, "s1"));
        assertEquals(1L, ContentBookmarkDao.INSTANCE.countContent("coupon"));
        int id = ContentBookmarkDao.INSTANCE.selectAll("").get(0).getAndroidId();
        assertTrue(ContentBookmarkDao.INSTANCE.delete(Collections.singletonList(id)));
        assertFalse(ContentBookmarkDao.INSTANCE.hasContent("coupon", 7L));
    }

    @Test
    public void metaMemosAreKeptAndDeleted() {
        MetaMemoDaoImpl2 dao = new MetaMemoDaoImpl2();
        MetaMemo memo = new MetaMemo();
        memo.setSortIndex(1);
        memo.setMetaId("m1");
        memo.setShopId("s1");
        memo.setName("卵");
        memo.setPrice("198");
        memo.setTaxIncluded("1");
        memo.setShopName("スーパーA");
        memo.setContentId("ct1");
        memo.setTrimIndex("0");
        memo.setStartTime("2024/01/01 00:00:00");
        memo.setEndTime("2099/01/01 00:00:00");
        dao.bulkInsert(new ArrayList<>(Collections.singletonList(memo)));
        assertTrue(dao.hasContent("s1", "m1"));
        assertEquals(1, dao.getListForMetaMemo().size());
        dao.deleteBySortIndex(new ArrayList<>(Collections.singletonList("1")));
        assertFalse(dao.hasContent("s1", "m1"));
    }

    @Test
    public void kokochiraMessagesAreKeptUntilTheyEnd() {
        T_KokochiraDeliveryInfoImpl dao = new T_KokochiraDeliveryInfoImpl();
        KokochiraDeliveryInfoEntity info = new KokochiraDeliveryInfoEntity();
        info.setKokoId("k1");
        info.setShopId("s1");
        info.setShopName("スーパーA");
        info.setDeliveryTitle("タイムセール");
        info.setDeliveryMessage("本日限り");
        info.setStartDate("2024-01-01 00:00:00");
        info.setEndDate("2024-01-02 00:00:00");
        info.setShopLogoUrl("https://www.flyer-service.example/logo/s1.png");
        info.setDeliveryDate("2024-01-01 10:00:00");
        assertTrue(dao.insert(info) > 0);
        assertEquals(1, dao.count(context, "k1"));
        assertEquals("本日限り", dao.selectAsKokoList().get(0).getDeliveryMessage());
        dao.delete("2024-01-03 00:00:00");
        assertTrue(dao.selectAsKokoList().isEmpty());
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
