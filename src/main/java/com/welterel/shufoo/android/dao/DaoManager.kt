/*
 * Hands out one shared instance of each DAO, created on the first request and then kept in
 * companion fields. categoryListDao and myareaDao are computed properties that call their creator
 * on each access, but after the first call they return the cached object.
 */
package com.welterel.shufoo.android.dao

import android.content.Context

import com.welterel.shufoo.android.dao.impl.CategoryListDaoImpl
import com.welterel.shufoo.android.dao.impl.ShopSearchHistoryDaoPref

class DaoManager {
    companion object {

        /**
         * Stays null until the first access creates the instance.
         */
        private var mCategoryListDao: CategoryListDao? = null
        private var mMyAreaDao: IMyAreaDao? = null
        private var mShopSearchHistoryDao: ShopSearchHistoryDao? = null

        val categoryListDao: CategoryListDao
            get() = newCategoryListDao()

        /**
         * JvmStatic lets Java code read this as a static getter on DaoManager rather than through
         * Companion.
         */
        @JvmStatic
        val myareaDao: IMyAreaDao
            get() = newMyAreaDao()


        /**
         * カテゴリー選択保持DAO取得
         *
         * @return カテゴリー選択保持DAO
         */
        private fun newCategoryListDao(): CategoryListDao {
            if (mCategoryListDao == null) {
                mCategoryListDao = CategoryListDaoImpl()
            }
            return mCategoryListDao!!
        }

        private fun newMyAreaDao(): IMyAreaDao {
            if (mMyAreaDao == null) {
                mMyAreaDao = MyAreaDao()
            }
            return mMyAreaDao!!
        }

        /**
         * The context is used only on the first call; later calls return the instance built with
         * that first context and ignore the one passed.
         */
        fun newShopSearchHistoryDao(context: Context): ShopSearchHistoryDao {
            if (mShopSearchHistoryDao == null) {
                mShopSearchHistoryDao = ShopSearchHistoryDaoPref(context)
            }
            return mShopSearchHistoryDao!!
        }
    }
}
