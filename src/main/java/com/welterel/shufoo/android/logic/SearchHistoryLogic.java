/*
 * Guards calls into the search-history store: each static method answers a null context, an empty
 * key or a bad argument with an empty list or false, and otherwise opens a new SearchHistoryDao
 * through SearchHistoryDaoImpl.newDao and delegates to it. The Key enum ties each history list to
 * its storage key and entry limit, which add looks up before writing.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;
import android.text.TextUtils;

import com.welterel.shufoo.android.dao.SearchHistoryDao;
import com.welterel.shufoo.android.dao.impl.SearchHistoryDaoImpl;
import com.welterel.shufoo.android.entities.HistoryData.History;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryLogic {
    
    /**
     * Each constant supplies its storage key through value() and its entry limit through max(); a
     * new constant also needs a branch in getMaxValue, or add will refuse its key.
     */
    public enum Key {
        BELRALOR_FREE_WORD {
            @Override
            public int max() {
                return 10;
            }
            @Override
            public String value() {
                return Key.SEARCH_HISTORY_BY_BELRALOR_FREE_WORD;
            }
        },
        SEARCH_SHOP {
            @Override
            public int max() {
                return 10;
            }
            @Override
            public String value() {
                return Key.SEARCH_HISTORY_BY_SHOP;
            }
        },
        ;
        
        public abstract int max();
        public abstract String value();
        
        static final String SEARCH_HISTORY_BY_BELRALOR_FREE_WORD = "key_search_history_by_belralor_free_word";
        static final String SEARCH_HISTORY_BY_SHOP = "key_search_history_by_shop";
    }
    
    public SearchHistoryLogic() { }
    
    public static List<History> getAllHistory(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) return new ArrayList<History>();
        SearchHistoryDao dao = SearchHistoryDaoImpl.newDao(context);
        return dao.getAllHistory(key);
    }

    public static boolean delete(Context context, String key, int position) {
        // Negative positions are rejected before the DAO is opened; no upper bound is checked
        // here.
        if (context == null || TextUtils.isEmpty(key) || position < 0) return false;
        SearchHistoryDao dao = SearchHistoryDaoImpl.newDao(context);
        return dao.delete(key, position);
    }

    public static boolean delAll(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) return false;
        SearchHistoryDao dao = SearchHistoryDaoImpl.newDao(context);
        return dao.deleteAll(key);
    }

    /**
     * type and serviceCode are not checked and reach the DAO as given, even when null or empty.
     */
    public static boolean add(Context context, String key, String description, String type, String serviceCode) {
        if (context == null || TextUtils.isEmpty(key)
                || TextUtils.isEmpty(description)) return false;
        int max = getMaxValue(key);
        // An unknown key gives 0 here, so only keys listed in Key can be added to; e.g.
        // key_search_history_by_shop gives 10, which is passed on as the cap.
        if (max == 0) return false;
        
        SearchHistoryDao dao = SearchHistoryDaoImpl.newDao(context);
        return dao.add(key, description, type, serviceCode, max);
    }
    
    private static int getMaxValue(String key) {
        int ret = 0;
        if (key.equals(Key.BELRALOR_FREE_WORD.value())) {
            ret = Key.BELRALOR_FREE_WORD.max();
        } else if (key.equals(Key.SEARCH_SHOP.value())) {
            ret = Key.SEARCH_SHOP.max();
        }
        return ret;
    }
}
