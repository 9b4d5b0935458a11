/*
 * Stores favourites such as coupons, pickups, flyers and NHK recipes through ContentBookmarkDao.
 * For some categories, older memo entries in MetaMemoDaoImpl2 also count. add builds a recipe
 * record or a shop-scoped record, returns Duplicate or MaxOver when needed, and otherwise inserts.
 * migrateFromMeta turns memos into coupon and pickup favourites by matching them against loaded
 * shop data, then deletes the memos. Removal finds stored rows by content ID and deletes them by
 * androidId.
 */
package com.welterel.shufoo.android.logic

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.dao.ContentBookmarkDao
import com.welterel.shufoo.android.dao.impl.MetaMemoDaoImpl2
import com.welterel.shufoo.android.entities.ContentBookmark
import com.welterel.shufoo.android.entities.MetaMemo
import kotlin.jvm.JvmStatic

object ContentBookmarkLogic {
    fun selectWhereContentCategory(contentCategory: String): List<ContentBookmark.ContentBookmarkDbData> {
        // Descending _id, so the row with the highest ID comes first.
        val orderBy = "_id DESC"
        return ContentBookmarkDao.selectWhereContentCategory(contentCategory, orderBy)
    }

    /*
     * メモからお気に入りへの移行
     */
    fun migrateFromMeta(
        migrateMetaMemos: List<MetaMemo>,
        couponMapper: List<ShopContentsMapper>,
        pickupMapper: List<ShopContentsMapper>
    ): Boolean {
        // Returns false only for an empty list, and true even when no memo matched any content.
        if (migrateMetaMemos.isEmpty()) return false

        with (ContentBookmarkDao) {
            // A memo becomes a coupon only when a mapper has its shopId and one of its coupons has
            // a contentId whose string equals the memo's metaId. mapNotNull drops memos with no
            // match, and pickups follow the same rule.
            val couponBookmarks = migrateMetaMemos.mapNotNull { m->
                couponMapper.firstOrNull { it.shopId == m.shopId }
                    ?.let { mapper-> mapper.coupons.firstOrNull { it.contentId.toString() == m.metaId }
                        ?.let { coupon-> ContentBookmark.ContentBookmarkBasicData(mapper.shopId, "coupon", coupon.contentId!!) }
                    }
            }
            val pickupBookmarks = migrateMetaMemos.mapNotNull { m->
                pickupMapper.firstOrNull { it.shopId == m.shopId }
                    ?.let { mapper-> mapper.pickups.firstOrNull { it.contentId.toString() == m.metaId }
                        ?.let { pickup-> ContentBookmark.ContentBookmarkBasicData(mapper.shopId, "pickup", pickup.contentId!!) }
                    }
            }
            // Coupons and pickups are written in one insert call.
            insert(listOf(couponBookmarks, pickupBookmarks).flatten())
        }

        with (MetaMemoDaoImpl2()) {
            // Every memo that listMetas returns is deleted by its sortIndex as a string, whether
            // it was migrated or not.
            val migratedMyMemos = listMetas()
            val list = migratedMyMemos.map { it.sortIndex.toString() }
            deleteBySortIndex(ArrayList(list))
        }

        return true
    }

    @JvmStatic
    fun removeFromContentId(contentCategory: String, contentIds: List<Long>) {
        val contents = ContentBookmarkDao.selectWhereContents(contentCategory, contentIds)
        removeIfNotEmpty(contents)
    }

    /**
     * The delete call is skipped when no stored rows matched.
     */
    private fun removeIfNotEmpty(contents: List<ContentBookmark.ContentBookmarkDbData>) {
        val androidIds = contents.map { it.androidId }
        if (androidIds.isNotEmpty()) {
            ContentBookmarkDao.delete(androidIds)
        }
    }

    @JvmStatic
    fun hasContent(contentCategory: String, contentId: String): Boolean {
        // contentId must parse as a Long, or toLong throws NumberFormatException.
        return ContentBookmarkDao.hasContent(contentCategory, contentId.toLong())
    }

    @JvmStatic
    fun hasShopContent(contentCategory: String, contentId: String, shopId: String): Boolean {
        return ContentBookmarkDao.hasShopContent(contentCategory, contentId.toLong(), shopId)
    }

    /**
     * チラシをお気に入り登録して結果を返す
     * @return 登録結果
     */
    @JvmStatic
    fun addChirashiBookmark(contentId: String, shopId: String): ContentBookmarkAddResult {
        // Flyers are shop-scoped and carry no title or thumbnail.
        return add("chirashi", contentId.toLong(), shopId, null, null)
    }

    @JvmStatic
    fun add(
        contentCategory: String,
        contentId: Long,
        shopId: String?,
        title: String?,
        thumb: String?
    ): ContentBookmarkAddResult {
        // recipe_nhk favourites have no shop and need a title. Every other category is keyed by
        // shopId and ignores title and thumb.
        val data: ContentBookmark.ContentBookmarkData =
            if (contentCategory == "recipe_nhk") {
                ContentBookmark.ContentBookmarkRecipeData(contentCategory, contentId, title!!, thumb)
            } else {
                ContentBookmark.ContentBookmarkBasicData(shopId!!, contentCategory, contentId)
            }

        // check contains
        val containsContentWhenRecipe =
            data as? ContentBookmark.ContentBookmarkRecipeData

        var containsContent = false
        // A recipe counts as a duplicate by category and content ID alone.
        if (containsContentWhenRecipe != null) {
            containsContent =
                ContentBookmarkDao.hasContent(
                    containsContentWhenRecipe.contentCategory,
                    containsContentWhenRecipe.contentId
                )
        }

        var containsShopContent = false
        // Other kinds also need the shop to match, so the same content under another shop is not a
        // duplicate.
        if (containsContentWhenRecipe == null) {
            containsShopContent =
                ContentBookmarkDao.hasShopContent(
                    data.contentCategory,
                    data.contentId,
                    data.shopId!!
                )
        }

        // For categories in BOOKMARK_CONTENT_TYPE_EXTENDS_META, a matching memo also counts as an
        // existing favourite.
        val meta =
            Constants.BOOKMARK_CONTENT_TYPE_EXTENDS_META.contains(contentCategory) &&
                MetaMemoDaoImpl2()
                    .hasContent(data.shopId, data.contentId.toString())
        if (containsContent || containsShopContent || meta) {
            return ContentBookmarkAddResult.Duplicate
        }

        // The limit counts entries per category, not across all favourites.
        var count = ContentBookmarkDao.countContent(data.contentCategory)

        // Memos share the limit of 50 with these categories, so 45 favourites plus 5 memos already
        // gives MaxOver.
        if (Constants.BOOKMARK_CONTENT_TYPE_EXTENDS_META.contains(data.contentCategory)) {
            count += MetaMemoDaoImpl2().countMeta()
        }

        // check size
        if (count >= 50) {
            return ContentBookmarkAddResult.MaxOver
        }

        ContentBookmarkDao.insert(data)
        return ContentBookmarkAddResult.Success
    }
}
