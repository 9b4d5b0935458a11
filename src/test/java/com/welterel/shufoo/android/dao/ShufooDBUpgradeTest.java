/*
 * Builds a version 40 database file by hand, then lets ShufooDBAccessor open it so the app's
 * upgrade runs, and checks that the old rows survive and the new schema parts exist. The file is
 * written at the path for ShufooDB.DATABASE_NAME before resetAccessor is called, so the accessor
 * finds it already there with a stored version below the current one. Reads go through the entity
 * and DAO helpers, so they also show that the upgraded columns match what those helpers query.
 */
package com.welterel.shufoo.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welterel.shufoo.android.dao.impl.ShufooDB;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.ShoppingMemoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

/** A Shufoo.db from an older app version is upgraded to the current schema and keeps its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShufooDBUpgradeTest {

    @Test
    public void version40KeepsFavoritesClipsAndMemos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The tables as version 40 had them: the shopping memo table still without its later columns.
        File file = context.getDatabasePath(ShufooDB.DATABASE_NAME);
        // The databases directory may not exist yet in a fresh test app, and openOrCreateDatabase
        // needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE ChirashiTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,searchType_ TEXT,shopId_ TEXT,shopName_ TEXT,shopIndex_ INTEGER,groupId_ TEXT,groupIdFirstShop_ INTEGER,categoryId_ TEXT,newShop_ INTEGER,coupon_ INTEGER,id_ TEXT,title_ TEXT,thumb_ TEXT,contentURI_ TEXT,chirashiIndex_ INTEGER,contentId_ TEXT,timeShowPermit_ INTEGER,publishStartTime_ TEXT,publishEndTime_ TEXT,publishDisplayTime_ TEXT,ticker_ TEXT);");
        old.execSQL("CREATE TABLE SearchHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,type_ INTEGER,lat_ TEXT,lng_ TEXT,diff_ TEXT,shopName_ TEXT,zipcode_ TEXT,searchZipcode_ TEXT,category_ TEXT,prefId_ TEXT,cityCode_ TEXT,date_ TEXT,text_ TEXT);");
        old.execSQL("CREATE TABLE FavoriteTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shopId_ TEXT,shopName_ TEXT,categoryId_ TEXT,index_ INTEGER,address_ TEXT);");
        old.execSQL("CREATE TABLE ClipTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,chirashiId TEXT,createDate TEXT);");
        old.execSQL("CREATE TABLE T_ShoppingMemo (_id INTEGER PRIMARY KEY AUTOINCREMENT,memoId TEXT,favoriteId TEXT,memoData TEXT,status TEXT);");
        old.execSQL("INSERT INTO FavoriteTable (shopId_, shopName_, categoryId_, index_, address_) VALUES ('s1', 'スーパーA', '101', 1, '')");
        old.execSQL("INSERT INTO ClipTable (chirashiId, createDate) VALUES ('c1', '2024-01-01 00:00:00')");
        old.execSQL("INSERT INTO T_ShoppingMemo (memoId, favoriteId, memoData, status) VALUES ('m1', '', '牛乳', 'N')");
        // The stored SQLite user_version is what makes the later open treat this file as version
        // 40.
        old.setVersion(40);
        old.close();

        // Opening the accessor on the old file triggers the upgrade; every assertion below runs
        // against the upgraded file.
        DbTestSupport.resetAccessor(context);

        assertEquals(Collections.singletonList("s1"), Favorite.getFavoriteShopIDs());
        assertEquals(Collections.singletonList("c1"), ClipDao.getClipedIDs());
        T_ShoppingMemoImpl memos = new T_ShoppingMemoImpl();
        assertEquals("牛乳", memos.select("m1").getMemoData());
        // the columns added since then take new memos, and the new tables are there
        ShoppingMemoEntity recipe = new ShoppingMemoEntity();
        recipe.setMemoId("m2");
        recipe.setMemoData("卵");
        recipe.setRecipeId("11");
        recipe.setShopId("s1");
        // The recipe and shop IDs go into columns that version 40 lacked; an insert result of 1
        // and one recipe row found show that those columns exist.
        assertEquals(1, memos.insert(recipe));
        assertEquals(1, memos.selectRecipes().size());
        assertTrue(ContentBookmarkDao.INSTANCE.selectAll("").isEmpty());
        // After the upgrade the schema must report version 46.
        assertEquals(46, ShufooDBAccessor.getReadableDatabase().getVersion());
    }
}
