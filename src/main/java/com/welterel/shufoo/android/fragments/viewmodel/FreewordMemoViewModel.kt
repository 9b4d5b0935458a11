/*
 * Holds the in-memory state behind a shopping-memo screen: free-text memos, recipe-derived memos,
 * the shops they reference, a selected shop and a short input history. init loads all of it from
 * the memo table on an IO coroutine and publishes it on the main thread. The read methods then
 * build adapter item lists from these cached lists, while the add, remove and toggle methods write
 * to the memo table and its log table and then patch the cached lists. State changes are reported
 * through onStateChanged, and the history is stored as one comma-joined preference string.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import android.app.Activity
import android.content.Context
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.dao.impl.M_ShoppingMemoItemImpl
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoLogImpl
import com.welterel.shufoo.android.entities.ShoppingMemoEntity
import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity
import com.welterel.shufoo.android.entities.ShoppingMemoShopEntity
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.ModelUtil
import com.welterel.shufoo.android.viewparts.adapter.FreewordMemoShopListAdapter
import com.welterel.shufoo.android.viewparts.adapter.FreewordRecipeMemoListAdapter
import com.welterel.shufoo.android.viewparts.adapter.FreewordTextMemoListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * mActivity is used for dialogs, string resources, preference storage and the item-name lookup.
 */
class FreewordMemoViewModel(private val mActivity: Activity) {

    /**
     * Becomes true only inside init's main-thread block; reload does not change it.
     */
    private var mInitialLoadEnded = false
    val initialLoadEnded: Boolean
        get() = mInitialLoadEnded

    private var mIsShopSelectShowing = false
    var isShopSelectShowing: Boolean
        get() = mIsShopSelectShowing
        set(value) { mIsShopSelectShowing = value }

    private var mSelectedShopId: String? = null
    var selectedShopId: String?
        get() = mSelectedShopId
        set(value) { mSelectedShopId = findShop(value)?.shopId; onStateChanged?.invoke(true) }

    /**
     * Receives true after loading, adding or selecting a shop. After a removal it receives true
     * only when both memo lists have become empty.
     */
    var onStateChanged: ((tryNotify: Boolean) -> Unit)? = null

    private val mFreewordList = mutableListOf<ShoppingMemoEntity>()
    private val mShopList = mutableListOf<ShoppingMemoShopEntity>()
    private val mRecipeList = mutableListOf<ShoppingMemoEntity>()
    /**
     * Every add and removal sets this to false, and nothing in this class sets it back. After
     * that, readRecipes never flags a header for the notice.
     */
    private var mCanShowRecipeNotify = true

    /**
     * Shops are not counted, so a screen with shops but no memos still reports no data.
     */
    val hasData: Boolean
        get() = mFreewordList.isNotEmpty() || mRecipeList.isNotEmpty()

    /**
     * Newest entry first; saveHistory trims it to ten.
     */
    val historyList = mutableListOf<String>()

    companion object {
        // Preference key under which saveHistory and loadHistory store the joined history string.
        private const val HISTORY = "AddFreewordMemoFragment_history_"
    }

    ///////////////////////////////////////////////////////////////////////////

    fun init() {
        // Database reads run on IO. The list writes and the callback are posted to Main so
        // observers are called on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val historyList = loadHistory()

            val recipeList = T_ShoppingMemoImpl().selectRecipes()
            val memoList = T_ShoppingMemoImpl().selectFreewordTexts()
            val shopList = T_ShoppingMemoImpl().selectShops()

            CoroutineScope(Dispatchers.Main).launch {
                this@FreewordMemoViewModel.historyList.clear()
                this@FreewordMemoViewModel.historyList.addAll(historyList)

                mRecipeList.addAll(recipeList)
                mFreewordList.addAll(memoList)
                mShopList.addAll(shopList)

                mInitialLoadEnded = true

                onStateChanged?.invoke(true)
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread and replaces all three lists. It revalidates the
     * selection directly instead of through the setter, so the callback fires only once.
     */
    fun reload(selectedShopId: String?) {
        val recipeList = T_ShoppingMemoImpl().selectRecipes()
        val memoList = T_ShoppingMemoImpl().selectFreewordTexts()
        val shopList = T_ShoppingMemoImpl().selectShops()

        mRecipeList.clear()
        mRecipeList.addAll(recipeList)

        mFreewordList.clear()
        mFreewordList.addAll(memoList)

        mShopList.clear()
        mShopList.addAll(shopList)

        mSelectedShopId = findShop(selectedShopId)?.shopId

        onStateChanged?.invoke(true)
    }

    /**
     * Uses only the argument, not mSelectedShopId. It builds an "all" entry, then one entry per
     * cached shop, then the shop-picker action.
     */
    fun readShopItems(selectedShopId: String? = null): List<FreewordMemoShopListAdapter.Item> {
        val items = mutableListOf(
            FreewordMemoShopListAdapter.Item(
                "all",
                null,
                "すべて",
                selectedShopId == null
            )
        )
        items.addAll(mShopList.map { FreewordMemoShopListAdapter.Item(
            it.shopId,
            null,
            it.shopName,
            selectedShopId == it.shopId)
        })

        items.add(
            FreewordMemoShopListAdapter.Item(
                "select_shop",
                R.drawable.icon_shop_add_link,
                "買うお店を選ぶ",
                false
        ))

        // Falls back to "all" when no id matched. For example, selectedShopId "x" with no shop "x"
        // selects the first entry.
        if(items.none { it.isSelected }) {
            items.first().isSelected = true
        }

        return items
    }

    /**
     * mRecipeList has one row per recipe ingredient. A header is added the first time a recipeId
     * appears, and the children that pass the shop filter follow it. Children sit under their
     * header only if rows of one recipe are adjacent. Rows A1, B1, A2 produce header A, A1, header
     * B, B1, A2.
     */
    fun readRecipes(recipeId: String? = null, isOpened: Boolean = false, filterShopId: String? = null, selectShopId: String? = null): List<FreewordRecipeMemoListAdapter.Item> {
        val retList = mutableListOf<FreewordRecipeMemoListAdapter.Item>()

        for(item in mRecipeList) {
            if (retList.none { it.recipeId == item.recipeId }) {
                retList.add(
                    FreewordRecipeMemoListAdapter.HeaderItem(
                        item.recipeId,
                        item.memoId,
                        item.recipeName,
                        item.recipeThumbnail,
                        mCanShowRecipeNotify && recipeId == item.recipeId,
                        isOpened
                    )
                )
            }

            // A null filter keeps every row. A child is selected when its shopId equals
            // selectShopId, which includes both being null.
            if (filterShopId == null || filterShopId == item.shopId) {
                retList.add(
                    FreewordRecipeMemoListAdapter.ChildItem(
                        item.recipeId,
                        item.memoId,
                        item.recipItemName,
                        item.shopId,
                        item.shopName,
                        item.memoAmount,
                        item.status == "C",
                        selectShopId == item.shopId
                    )
                )
            }
        }

        // 子どもがいないReipeはHeaderもいらないのでここで削除

        removeHasNotChildHeaderItem(retList)

        return retList
    }

    /**
     * flatMap with one or zero elements per memo acts as a filter plus a map. As in readRecipes, a
     * memo without a shop is marked selected when selectShopId is null.
     */
    fun readFreewords(visibleTrailingCheck: Boolean = false, filterShopId : String? = null, selectShopId: String? = null): List<FreewordTextMemoListAdapter.Item> {
        return mFreewordList.flatMap {
            if (filterShopId == null || filterShopId == it.shopId) {
                listOf(
                    FreewordTextMemoListAdapter.Item(
                        it.memoId,
                        it.memoData,
                        it.shopId,
                        it.shopName,
                        it.status == "C",
                        it.shopId == selectShopId,
                        visibleTrailingCheck
                    )
                )
            } else {
                emptyList()
            }
        }
    }

    /**
     * freewordPositions are indices into mFreewordList as it stands now. A recipe id removes every
     * row of that recipe. If nothing matches, the method returns without deleting or notifying.
     */
    fun removeMemos(recipeIds: List<String>, freewordPositions: List<Int>) {
        val freewordEntities = mFreewordList.filterIndexed {index , _ -> index in freewordPositions}
        val recipeEntities = mRecipeList.filter { it.recipeId in recipeIds }

        if (freewordEntities.isEmpty() && recipeEntities.isEmpty()) {
            return
        }

        val impl = T_ShoppingMemoImpl()
        // Both batches are deleted in one call and each deleted row gets a "D" log entry.
        impl.delete(ArrayList(freewordEntities + recipeEntities))

        insertDeleteLog(freewordEntities + recipeEntities)

        mRecipeList.removeIf { it.recipeId in recipeIds }
        mFreewordList.removeAll(freewordEntities)

        mShopList.clear()
        // The shop list is reloaded from the table rather than pruned in memory as the single-item
        // removals do.
        val shopList = impl.selectShops()
        mShopList.addAll(shopList)

        mCanShowRecipeNotify = false

        onStateChanged?.invoke(!hasData)
    }

    /**
     * position indexes mRecipeList rows, not adapter rows, but the whole recipe is deleted. The
     * rows are fetched before the delete so that each one can be logged. If no row was deleted,
     * the cached state is left untouched.
     */
    fun removeRecipeMemo(position: Int) {
        val entity = mRecipeList[position]
        val impl = T_ShoppingMemoImpl()
        val memos = impl.selectRecipe(entity.recipeId)

        if (impl.deleteRecipe(entity.recipeId) < 1) {
            return
        }
        insertDeleteLog(memos)

        mRecipeList.removeIf { it.recipeId == entity.recipeId }
        // ここでショップも調べて一覧に出ないようにする
        mShopList.removeIf { shop -> mRecipeList.none { it.shopId == shop.shopId } && mFreewordList.none { it.shopId == shop.shopId } }

        mCanShowRecipeNotify = false

        onStateChanged?.invoke(!hasData)
    }

    /**
     * position indexes mFreewordList. The cache is changed only after the delete reports at least
     * one row.
     */
    fun removeTextMemo(position: Int) {
        val entity = mFreewordList[position]
        if (T_ShoppingMemoImpl().delete(arrayListOf(entity)) < 1) {
            return
        }
        insertDeleteLog(listOf(entity))

        mFreewordList.removeAt(position)
        // ここでショップも調べて一覧に出ないようにする
        mShopList.removeIf { shop -> mFreewordList.none { it.shopId == shop.shopId } && mRecipeList.none { it.shopId == shop.shopId } }

        mCanShowRecipeNotify = false

        onStateChanged?.invoke(!hasData)
    }

    /**
     * Counts every text memo in the table against a cap of 50. When the cap is reached, it shows a
     * dialog and returns true so the caller can stop.
     */
    fun showFreewordTextMaxOverErrorIfNeed(): Boolean {
        if (T_ShoppingMemoImpl().countTextMemo() >= 50L) {
            Common.showCloseLabelDialog(mActivity, null, mActivity.getString(R.string.dialog_message_memo_add_over, 50))
            return true
        } else {
            return false
        }
    }

    /**
     * Steps run in order: cap check, insert, "N" log, history, analytics, then cache update. A
     * failed insert stops before the log and the history.
     */
    fun addFreewordTextMemo(context: Context,input: String) {
        val dao = T_ShoppingMemoImpl()

        if (showFreewordTextMaxOverErrorIfNeed()) {
            return;
        }

        val entity = ShoppingMemoEntity()
        entity.sectionId = 0
        entity.memoId = dao.createMemoId()
        entity.memoData = input
        entity.status = "N"

        val result = dao.insert(entity)
        if (result < 1) {
            return
        }

        // 履歴
        val logEntity = ShoppingMemoLogEntity()
        logEntity.type = 1
        logEntity.memoId = entity.memoId
        logEntity.baseId = entity.memoId
        logEntity.memoData = entity.memoData
        logEntity.status = "N"
        logEntity.setDate()
        T_ShoppingMemoLogImpl().insert(logEntity)

        addHistory(input)

        AnalyticsLogger.sendAddFreewordLog(context, input)

        mFreewordList.add(entity)

        // Sets the field directly instead of through the setter, so the call below is the only
        // notification.
        mSelectedShopId = null
        mCanShowRecipeNotify = false

        onStateChanged?.invoke(true)
    }

    fun toggleRecipeMemoStatus(listItem: FreewordRecipeMemoListAdapter.ChildItem) {
        // A list item with no matching cached entity is ignored.
        val entity = mRecipeList.find { it.memoId == listItem.memoId } ?: return
        toggleMemoStatus(entity)
    }

    fun toggleFreewordMemoStatus(listItem: FreewordTextMemoListAdapter.Item) {
        val entity = mFreewordList.find { it.memoId == listItem.memoId } ?: return
        toggleMemoStatus(entity)
    }

    /**
     * Any status other than "C" becomes "C", and "C" becomes "R". For example, N→C and C→R. The
     * log is written only when the update touched a row, but the cached status changes either way.
     * No callback fires.
     */
    fun toggleMemoStatus(item: ShoppingMemoEntity) {
        val impl = T_ShoppingMemoImpl()

        val newStatus = if (item.status == "C") "R" else "C"

        if (impl.updateStasu(item.memoId, newStatus) > 0) {
            // 履歴
            val logEntity = ShoppingMemoLogEntity()
            logEntity.type = 1
            logEntity.memoId = item.memoId
            logEntity.baseId = item.memoId
            logEntity.memoData = item.memoData
            logEntity.status = newStatus
            logEntity.setDate()
            T_ShoppingMemoLogImpl().insert(logEntity)
        }

        item.status = newStatus
    }

    /**
     * Empty text returns immediately without querying the item table.
     */
    fun readMemoItems(text: String): List<String> {
        if (text.isEmpty()) {
            return emptyList()
        } else {
            val dao = M_ShoppingMemoItemImpl()

            val list = dao.select(mActivity, text)
            return list.map { it.itemName }
        }
    }

    fun removeHistoryAll() {
        historyList.clear()
        saveHistory()
    }

    /**
     * position indexes historyList, newest first.
     */
    fun removeHistory(position: Int) {
        historyList.removeAt(position)
        saveHistory()
    }

    private fun findShop(selectedShopId: String?): ShoppingMemoShopEntity? {
        return mShopList.find { it.shopId == selectedShopId }
    }

    // 履歴関係

    private fun addHistory(input: String) {
        // Removes any earlier copy so the input moves to the front. For example, [b, a, c] plus a
        // gives [a, b, c].
        val work = historyList.filter { it != input }
        historyList.clear()
        historyList.addAll(work)

        historyList.add(0, input)
        saveHistory()
    }

    private fun saveHistory() {
        val sb = StringBuilder()

        // Trims historyList itself, not just the saved copy.
        while (historyList.size > 10) {
            historyList.removeAt(10)
        }

        for (hit in historyList) {
            // Commas inside an entry are written as %2C so they do not split entries; loadHistory
            // turns them back into commas.
            sb.append(hit.replace(",", "%2C"))
            sb.append(",")
        }
        // Drops the trailing separator. Empty pieces are filtered out on load either way.
        if (sb.length > 1) {
            sb.deleteCharAt(sb.length - 1)
        }

        ModelUtil.saveString(mActivity, HISTORY, sb.toString())
    }

    private fun loadHistory(): List<String> {
        // The default empty string splits into one empty piece, which the filter removes, so a
        // missing key yields an empty list.
        val history = ModelUtil.readString(mActivity, HISTORY, "")
        val list = history.split(",")
        return list.filter { it.isNotEmpty() }.map { it.replace("%2C", ",") }
    }

    // Utill的な関係

    private fun insertDeleteLog(entityList: List<ShoppingMemoEntity>) {
        // Builds one "D" log per memo, and all of them are inserted in a single batch.
        val logList = ArrayList<ShoppingMemoLogEntity>()
        for (memo in entityList) {
            val log = ShoppingMemoLogEntity()
            log.type = 1
            log.memoId = memo.memoId
            log.baseId = memo.memoId
            log.memoData = memo.memoData
            log.status = "D"
            log.setDate()
            logList.add(log)
        }
        T_ShoppingMemoLogImpl().insert(logList)
    }

    /**
     * Drops headers with no ChildItem of the same recipeId anywhere in the list, for example when
     * the shop filter excluded all of a recipe's rows. Headers are collected first and then
     * removed, so the list is not modified during forEach.
     */
    private fun removeHasNotChildHeaderItem(items: MutableList<FreewordRecipeMemoListAdapter.Item>) {
        val headerList = mutableListOf<FreewordRecipeMemoListAdapter.Item>()
        items.forEach { item ->
            if (item is FreewordRecipeMemoListAdapter.HeaderItem) {
                if (items.none { it is FreewordRecipeMemoListAdapter.ChildItem && it.recipeId == item.recipeId}) {
                    headerList.add(item)
                }
            }
        }
        items.removeAll(headerList)
    }
}
