/*
 * Holds the memo screen's state: the starting tab, four bookmark lists (flyer, coupon, pickup,
 * recipe) and the clip list, reported to the UI through nullable callback fields.
 * fetchInitialItems reads the local stores on the IO dispatcher and makes chained API calls, first
 * for shops and then for shop contents. fetchInitialItemsInternal then compares the API results
 * with the stored rows, deletes rows whose shop or content is gone, and fills the lists. The
 * mappers kept from that fetch let reloadChirashis rebuild clips and flyer bookmarks without
 * calling the API again. init is expected before fetching, and listeners added with
 * registerOnInitialFetchEnd get true when the API calls start and false when the lists are ready.
 */
package com.welterel.shufoo.android.fragments.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import com.welterel.shufoo.android.api.APIShopContents
import com.welterel.shufoo.android.api.APIShopContentsType
import com.welterel.shufoo.android.api.APIShops
import com.welterel.shufoo.android.api.mapper.ShopContentsMapper
import com.welterel.shufoo.android.api.mapper.ShopsMapper
import com.welterel.shufoo.android.dao.ContentBookmarkDao
import com.welterel.shufoo.android.dao.impl.MetaMemoDaoImpl2
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl
import com.welterel.shufoo.android.entities.ContentBookmark
import com.welterel.shufoo.android.entities.MetaMemo
import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity
import com.welterel.shufoo.android.fragments.MemoFragment
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.logic.ContentBookmarkLogic
import com.welterel.shufoo.android.util.Logger
import com.welterel.shufoo.android.viewer.helper.TrimMemoHelper
import com.welterel.shufoo.android.viewparts.adapter.BookmarkMemoContentSelectRecyclerAdapter
import com.welterel.shufoo.android.viewparts.adapter.BookmarkMemoRecyclerAdapter
import com.welterel.shufoo.android.viewparts.adapter.ClipMemoRecyclerAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MemoViewModel(private val mContext: Context) {


	/**
	 * Parent tab index computed by init from the intent; stays 0 until init runs.
	 */
	var initialTabPosition: Int = 0

	/**
	 * Recipe id taken once from the launching intent by init; the extra is removed right after
	 * reading.
	 */
	var initialNotifyRecipeId: String? = null

	/**
	 * Set to true by onDetach.
	 */
	var mDetached: Boolean = false

	/** お気に入り一覧 初期化フェッチ開始通知 */
	var onInitialFetchApiStarted: (() -> Unit)? = null

	/** 再取得リトライ通知 */
	var onFetchItemsRetry: ((() -> Unit) -> Unit)? = null

	/** チラシお気に入り リスト更新通知 */
	var onChirashiBookmarksLoaded: ((Boolean) -> Unit)? = null

	/** クーポンお気に入り リスト更新通知 */
	var onCouponBookmarksLoaded: ((Boolean) -> Unit)? = null

	/** ピックアップお気に入り リスト更新通知 */
	var onPickupBookmarksLoaded: ((Boolean) -> Unit)? = null

	/** レシピお気に入り リスト更新通知 */
	var onRecipeBookmarksLoaded: ((Boolean) -> Unit)? = null

	/** 切り抜き一覧 リスト更新通知 */
	var onClipListItemsLoaded: ((Boolean) -> Unit)? = null

	/** 期限切れ項目チェック終了通知 */
	var onExpiredChecked: ((Boolean, Boolean) -> Unit)? = null


	/**
	 * Selects which bookmark list notifyBookmarkListLoaded reports on; Chirashi until init or
	 * changeBookmarkContent replaces it.
	 */
	private var mBookmarkContent = BookmarkMemoContentSelectRecyclerAdapter.ContentType.Chirashi

	/**
	 * Guard for showChirashi so that a second tap cannot start another viewer while one launch is
	 * pending.
	 */
	internal var mChirashiShowing = false

	/** 初期表示フェッチ終了通知リスナー */
	internal val mOnInitialFetchEnds = mutableListOf<(Boolean) -> Unit>()

	/** 初期表示フェッチApi Chirashi Mapper */
	internal var mBookmarkChirashiMapper :List<ShopContentsMapper>? = null

	/** 初期表示フェッチApi Clip Mapper */
	internal var mClipChirashiMapper :List<ShopContentsMapper>? = null

	/**
	 * False while the API chain runs; true once the empty-data path or the callApi callback is
	 * reached.
	 */
	internal var mInitialFetchEnded = false

	/**
	 * Recomputed by fetchInitialItemsInternal and removeBookmarkMemos as "any of the four bookmark
	 * lists is non-empty"; clips are not counted.
	 */
	internal var mHasBookmarkAnyItem = false

	val initialFetchNotEnded : Boolean get() = !mInitialFetchEnded

	val hasNotAnyBookmark : Boolean get() = !mHasBookmarkAnyItem

	val bookmarkContent : BookmarkMemoContentSelectRecyclerAdapter.ContentType get() = mBookmarkContent

	/**
	 * These getters return the backing mutable lists themselves, so later changes to them show
	 * through to holders of these references.
	 */
	val clips : List<ClipMemoRecyclerAdapter.Item> get() = clipItems
	val chirashis : List<BookmarkMemoRecyclerAdapter.ChirashiItem> get() = chirashiItems
	val coupons : List<BookmarkMemoRecyclerAdapter.CouponItem> get() = couponItems
	val pickups : List<BookmarkMemoRecyclerAdapter.PickupItem> get() = pickupItems
	val recipes : List<BookmarkMemoRecyclerAdapter.RecipeItem> get() = recipeItems

	/**
	 * The lists are only appended to during a fetch; only reloadChirashis clears clipItems and
	 * chirashiItems before refilling them.
	 */
	private val clipItems = mutableListOf<ClipMemoRecyclerAdapter.Item>()
	private val chirashiItems = mutableListOf<BookmarkMemoRecyclerAdapter.ChirashiItem>()
	private val couponItems = mutableListOf<BookmarkMemoRecyclerAdapter.CouponItem>()
	private val pickupItems = mutableListOf<BookmarkMemoRecyclerAdapter.PickupItem>()
	private val recipeItems = mutableListOf<BookmarkMemoRecyclerAdapter.RecipeItem>()

	/**
	 * Tab choice comes from an int extra that defaults to Freeword; a value that from() cannot map
	 * also falls back to Freeword.
	 */
	fun init(activity : Activity) {
		var initialTabPosition = MemoFragment.InitialTabPosition.Freeword
		activity.intent?.let {
			val value = it.getIntExtra("key_memo_tab_initial_tab_position", initialTabPosition.value)
			initialTabPosition = MemoFragment.InitialTabPosition.from(value) ?: initialTabPosition
		}
		val recipeId = activity.intent?.getStringExtra("key_memo_tab_notify_recipe_id")
		// Removing the extras after reading means a later init on the same intent falls back to
		// defaults instead of reapplying them.
		activity.intent?.removeExtra("key_memo_tab_notify_recipe_id")
		activity.intent?.removeExtra("key_memo_tab_initial_tab_position")
		// For a scheme launch the URL prefix overrides the extra, picking Clip or Freeword; any
		// other prefix keeps the earlier choice.
		if (activity.intent?.getBooleanExtra("scheme", false) == true) {
			val url = activity.intent.getStringExtra("key_url_") ?: ""
			if (url.startsWith("shufoomemoclip")) {
				initialTabPosition = MemoFragment.InitialTabPosition.Clip
			} else if (url.startsWith("shufoomemofreeword")) {
				initialTabPosition = MemoFragment.InitialTabPosition.Freeword
			}
			// Resetting the flag makes the scheme URL apply only on the first init.
			activity.intent.putExtra("scheme", false)
		}
		// The stored field is the parent tab index, while mBookmarkContent is derived from the
		// unconverted position.
		this.initialTabPosition = MemoFragment.InitialTabPosition.toParentTabPos(initialTabPosition)
		this.initialNotifyRecipeId = recipeId
		mBookmarkContent = BookmarkMemoContentSelectRecyclerAdapter.ContentType.from(initialTabPosition)
	}


	/**
	 * Rereads only the database; the API data comes from the mappers cached by the last fetch. If
	 * either mapper list is still null (no fetch finished), it returns without calling
	 * onReloadEnd.
	 */
	fun reloadChirashis(onReloadEnd: () -> Unit) {
		CoroutineScope(Dispatchers.IO).launch {
			val context = this@MemoViewModel.mContext
			val chirashis = mClipChirashiMapper ?: return@launch
			val favos = mBookmarkChirashiMapper ?: return@launch
			// Clip and bookmark mappers are merged so that a clip or bookmark can find its shop in
			// either API result.
			val chirashiMappers = listOf(chirashis, favos).flatten()
			val clips = MetaMemoDaoImpl2().listClips()
			val clipItems = clips.mapNotNull {
				ClipMemoRecyclerAdapter.Item.create(context, chirashiMappers, it)
			}
			val favoChirashis = ContentBookmarkLogic.selectWhereContentCategory("chirashi")
			CoroutineScope(Dispatchers.Main).launch {
				// 切り抜き一覧とチラシお気に入りを再取得した内容に差し替える
				this@MemoViewModel.clipItems.clear()
				this@MemoViewModel.clipItems.addAll(clipItems)
				chirashiItems.clear()
				// Passing no removed items means nothing is pre-filtered; toChirashiItemOrNull
				// still drops bookmarks whose flyer is absent from the mappers.
				addItems(chirashiMappers, favoChirashis, chirashiItems, emptyList()) { mapper, item ->
					toChirashiItemOrNull(mapper, item)
				}
				onReloadEnd()
			}
		}
	}

	/**
	 * Clearing the listeners stops a fetch that is still running from calling back into a detached
	 * fragment through them.
	 */
	fun onDetach() {
		Logger.debug("onDetach")
		mDetached = true
		mOnInitialFetchEnds.clear()
	}

	fun registerOnInitialFetchEnd(onInitEnd: (Boolean) -> Unit) {
		mOnInitialFetchEnds.add(onInitEnd)
	}


	/**
	 * Switching content always notifies with deletedNotify false, so the chosen callback gets true
	 * even when that list has items.
	 */
	fun changeBookmarkContent(content: BookmarkMemoContentSelectRecyclerAdapter.ContentType) {
		mBookmarkContent = content
		notifyBookmarkListLoaded()
	}

	/**
	 * Collects the ids of checked items across all four bookmark lists; if none are checked it
	 * returns before touching the DAO or sending any notification.
	 */
	fun removeBookmarkMemos() {
		// チェックした項目IDをまとめる
		val deleteItemIds = listOf(chirashiItems, couponItems, pickupItems, recipeItems)
			.flatMap { memos -> memos.filter { it.deleteCheck }.map { it.id } }
			.takeIf { it.isNotEmpty() } ?: return
		// Dao削除
		ContentBookmarkDao.delete(deleteItemIds)
		chirashiItems.removeIf { chirashi ->
			chirashi.deleteCheck
		}
		couponItems.removeIf { coupon ->
			coupon.deleteCheck
		}
		pickupItems.removeIf { pickup ->
			pickup.deleteCheck
		}
		recipeItems.removeIf { recipe ->
			recipe.deleteCheck
		}
			// Recomputed after the in-memory removal so hasNotAnyBookmark matches what is still
			// shown.
			mHasBookmarkAnyItem = (chirashiItems.isNotEmpty()
					|| couponItems.isNotEmpty()
					|| pickupItems.isNotEmpty()
					|| recipeItems.isNotEmpty())
		notifyBookmarkListLoaded(true)
	}

	/**
	 * Rows are deleted by sortIndex. Trim images are removed only when the DAO reports at least
	 * one deleted row, but the checked items leave clipItems in any case.
	 */
	fun removeClipMemos() {
		val deleteItems = clipItems.filter { it.isDeleteChecked }
		val deleteSortIndexList = deleteItems.map { it.metaMemo.sortIndex.toString() }
		val dao = MetaMemoDaoImpl2()
		if (dao.deleteBySortIndex(ArrayList(deleteSortIndexList)) > 0) {
			deleteItems.forEach {
				TrimMemoHelper.deleteTrimMemo(mContext, it.metaMemo)
			}
		}
		clipItems.removeAll(deleteItems) // 削除
		// The callback receives true when no clips remain.
		onClipListItemsLoaded?.invoke(clipItems.isEmpty())
	}

	/**
	 * The flag passed is "list empty OR not a deletion notice". Example: after deleting with 3
	 * coupons left it passes false; on a plain content change it passes true even with items.
	 * Content types without a branch notify nothing.
	 */
	fun notifyBookmarkListLoaded(deletedNotify : Boolean = false) {
		when(mBookmarkContent) {
			BookmarkMemoContentSelectRecyclerAdapter.ContentType.Recipe -> {
				val hasNotItems = recipeItems.isEmpty() || !deletedNotify
				onRecipeBookmarksLoaded?.invoke(hasNotItems)
			}
			BookmarkMemoContentSelectRecyclerAdapter.ContentType.Pickup -> {
				val hasNotItems = pickupItems.isEmpty() || !deletedNotify
				onPickupBookmarksLoaded?.invoke(hasNotItems)
			}
			BookmarkMemoContentSelectRecyclerAdapter.ContentType.Coupon -> {
				val hasNotItems = couponItems.isEmpty() || !deletedNotify
				onCouponBookmarksLoaded?.invoke(hasNotItems)
			}
			BookmarkMemoContentSelectRecyclerAdapter.ContentType.Chirashi -> {
				val hasNotItems = chirashiItems.isEmpty() || !deletedNotify
				onChirashiBookmarksLoaded?.invoke(hasNotItems)
			}
			else -> {}
		}
	}

	/**
	 * Takes no action while an earlier launch is still pending.
	 */
	fun showChirashi(fragment: Fragment, activity: Activity, contentId: String, shopId: String) {
		if (mChirashiShowing) {
			Logger.debug("既にチラシ表示開始済み")
			return
		}
		mChirashiShowing = true
		// The listener clears the flag when the viewer is called or the call is cancelled.
		TransitionHelper.callViewer(activity, contentId, shopId, true,
			ShowChirashiCallListener(fragment, activity, this))
	}


	/** フェッチ */
	fun fetchInitialItems() {
		// All database reads below happen on the IO dispatcher; callbacks to the UI are posted to
		// Main.
		CoroutineScope(Dispatchers.IO).launch {

			// APIに投げるフリーワードショップID
			val favoriteFreewordInfo = T_ShoppingMemoImpl().selectShops()
			val freewordsIds = favoriteFreewordInfo.map { it.shopId }.distinct()


			val favoriteRecipes = T_ShoppingMemoImpl().selectRecipes()
			val recipeIds = favoriteRecipes.map { it.recipeId }.distinct()

			// 切り抜き情報
			val clips = MetaMemoDaoImpl2().listClips()
			// 買い物メモデータ
			val allMetas = MetaMemoDaoImpl2().listMetas()
			// Only the first 50 shopping memo entries feed the coupon and pickup shop IDs.
			val metas = ArrayList(allMetas.take(50))

			// お気に入り情報
			val favos = ContentBookmarkDao.selectAll("_id DESC")

			// With no local data at all, no API is called. Mappers are set to empty lists (not
			// null) so that reloadChirashis can still run, every list callback gets true, and
			// listeners get false.
			if (metas.isEmpty() && clips.isEmpty() && favos.isEmpty() && freewordsIds.isEmpty() && recipeIds.isEmpty()) {
				// 何も情報が無ければ終了
				CoroutineScope(Dispatchers.Main).launch {
					mInitialFetchEnded = true
					mBookmarkChirashiMapper = listOf()
					mClipChirashiMapper = listOf()
					onChirashiBookmarksLoaded?.invoke(true)
					onCouponBookmarksLoaded?.invoke(true)
					onPickupBookmarksLoaded?.invoke(true)
					onRecipeBookmarksLoaded?.invoke(true)
					onClipListItemsLoaded?.invoke(true)
					mOnInitialFetchEnds.forEach {
						it.invoke(false)
					}
				}
				return@launch
			}

			// お気に入り情報を種類ごとに分割
			val contentBookmarks = splitContentItems(favos)
			val favoChirashis = contentBookmarks[0]
			val favoCoupons = contentBookmarks[1]
			val favoPickups = contentBookmarks[2]
			val favoRecipes = contentBookmarks[3]


			// APIフェッチ対象のショップIDを作成 重複は抜く。
			val chirashisShopIds = favoChirashis.map{ it.shopId!! }.distinct()
			val clipsShopIds = clips.map { it.shopId }.distinct()
			val metasShopIds = metas.map { it.shopId }.distinct()
			// クーポンショップIDを抽出
			val couponsShopIds = favoCoupons.map{ it.shopId!! }.toMutableList().apply {
				addAll(metasShopIds)
			}.distinct().take(50)
			val pickupsShopIds = favoPickups.map{ it.shopId!! }.toMutableList().apply {
				addAll(metasShopIds)
			}.distinct().take(50)


			// Posted to Main, so the start notification can arrive after the API calls below have
			// already begun.
			CoroutineScope(Dispatchers.Main).launch {
				mInitialFetchEnded = false
				onInitialFetchApiStarted?.invoke()
				mOnInitialFetchEnds.forEach {
					it.invoke(true)
				}
			}
			// The cached mappers are what reloadChirashis uses later.
			callApi(
				freewordsIds,
				chirashisShopIds,
				clipsShopIds,
				couponsShopIds,
				pickupsShopIds
			) { shopsMapper, chirashiMapper, clipMapper, couponMapper, pickupMapper ->
				mBookmarkChirashiMapper = chirashiMapper
				mClipChirashiMapper = clipMapper
				// The flag turns true before fetchInitialItemsInternal has filled the lists.
				mInitialFetchEnded = true
				fetchInitialItemsInternal(
					freewordsIds,
					favoChirashis,
					favoCoupons,
					favoPickups,
					favoRecipes,
					clips,
					shopsMapper,
					chirashiMapper,
					clipMapper,
					couponMapper,
					pickupMapper
				)
			}
		}
	}

	/**
	 * Deletes stored records that the API no longer backs, then fills the lists from what remains.
	 * Order matters: removed items are computed first and passed to addItems so they are excluded
	 * from display.
	 */
	internal fun fetchInitialItemsInternal(
		freewordShopIds: List<String>,
		chirashis: List<ContentBookmark.ContentBookmarkDbData>,
		coupons: List<ContentBookmark.ContentBookmarkDbData>,
		pickups: List<ContentBookmark.ContentBookmarkDbData>,
		recipes: List<ContentBookmark.ContentBookmarkDbData>,
		clipMemos: ArrayList<MetaMemo>,
		shopsMapper: List<ShopsMapper>,
		chirashiMapper: List<ShopContentsMapper>,
		clipMapper: List<ShopContentsMapper>,
		couponMapper: List<ShopContentsMapper>,
		pickupMapper: List<ShopContentsMapper>
	) {
		// APIで取得できなかったフリーワードショップ
		val notFoundShopIds = freewordShopIds.filter { shopId ->
			shopsMapper.firstOrNull { it.shopId == shopId } == null
		}
		// Freeword shops that the shops API did not return are removed from the shopping memo
		// store; stored recipes are cleared on every run.
		clearFreewordShopsIfNeed(notFoundShopIds)
		T_ShoppingMemoImpl().clearRecipes()

		val removeChirashis = { mapper: ShopContentsMapper, item: ContentBookmark.ContentBookmarkDbData ->
			mapper.chirashis.none { it.contentId == item.contentId }
		}
		// A flyer bookmark counts as removed when its shop is missing from the results or the shop
		// no longer lists its contentId.
		val removedChirashis = removeBookmarkContentList(chirashiMapper, chirashis, removeChirashis)
		removeBookmarkContentIfNeed("chirashi", removedChirashis)

		val removeCoupons = { mapper: ShopContentsMapper, item: ContentBookmark.ContentBookmarkDbData ->
			mapper.coupons.none { it.contentId.toString() == item.contentId.toString() }
		}
		val removedCoupons = removeBookmarkContentList(couponMapper, coupons, removeCoupons)
		removeBookmarkContentIfNeed("coupon", removedCoupons)

		val removePickups = { mapper: ShopContentsMapper, item: ContentBookmark.ContentBookmarkDbData ->
			mapper.pickups.none { it.contentId.toString() == item.contentId.toString() }
		}
		val removedPickups = removeBookmarkContentList(pickupMapper, pickups, removePickups)
		removeBookmarkContentIfNeed("pickup", removedPickups)

		// Stale clips are deleted from the database inside removeClipMemosIfNeed; their androidIds
		// are kept here to filter clipItems.
		val removedClipIds = removeClipMemosIfNeed(clipMapper, clipMemos).map { it.androidId }

		recipeItems.addAll(recipes.map {
			BookmarkMemoRecyclerAdapter.RecipeItem(it.androidId, it.contentId, it.thumbnail, it.title ?: "")
		})
		// Item.create may return null, in which case mapNotNull drops that clip.
		clipItems.addAll(clipMemos.filter { it.androidId !in removedClipIds }.mapNotNull {
			ClipMemoRecyclerAdapter.Item.create(mContext, clipMapper, it)
		})
		removeBookmarkContentIfNeed("recipe", recipes)

		addItems(chirashiMapper, chirashis, chirashiItems, removedChirashis) { mapper, item ->
			toChirashiItemOrNull(mapper, item)
		}
		addItems(couponMapper, coupons, couponItems, removedCoupons) { mapper, item ->
			CouponItemMapper(mapper, item)
		}
		addItems(pickupMapper, pickups, pickupItems, removedPickups) { mapper, item ->
			PickupItemMapper(mapper, item)
		}

		// True when at least one of the four bookmark lists has an item.
		mHasBookmarkAnyItem = listOf(chirashiItems, couponItems, pickupItems, recipeItems)
			.map { it.isNotEmpty() }
			.any { it }

		// First flag: some freeword shop was not found. Second flag: any flyer, coupon, pickup or
		// clip was removed as stale.
		onExpiredChecked?.invoke(
			notFoundShopIds.isNotEmpty(),
			removedChirashis.isNotEmpty()
					|| removedCoupons.isNotEmpty()
					|| removedPickups.isNotEmpty()
					|| removedClipIds.isNotEmpty()
		)
		mOnInitialFetchEnds.forEach {
			it.invoke(false)
		}
	}

	/**
	 * Runs the calls strictly one after another, each starting inside the previous callback:
	 * shops, then bookmark flyers, clip flyers, coupons, pickups. If freeword shops were requested
	 * and the shops call yields null, onEnd gets five empty lists and no content call is made.
	 */
	private fun callApi(
		freewordsIds: List<String>,
		chirashisShopIds: List<String>,
		clipsShopIds: List<String>,
		couponsShopIds: List<String>,
		pickupsShopIds: List<String>,
		onEnd: (
			List<ShopsMapper>,
			List<ShopContentsMapper>,
			List<ShopContentsMapper>,
			List<ShopContentsMapper>,
			List<ShopContentsMapper>
		) -> Unit,
		)
	{
		val runNextApi = { shopsMapper : List<ShopsMapper> ->
			runApi(APIShopContentsType.Chirashis, chirashisShopIds) { chirashisMapper ->
				runApi(APIShopContentsType.Chirashis, clipsShopIds) { clipsMapper ->
					runApi(APIShopContentsType.Coupons, couponsShopIds) { couponsMapper ->
						runApi(APIShopContentsType.Pickups, pickupsShopIds) { pickupsMapper ->
							onEnd.invoke(
								shopsMapper,
								chirashisMapper,
								clipsMapper,
								couponsMapper,
								pickupsMapper
							)
						}
					}
				}
			}
		}
		if (freewordsIds.isEmpty()) runNextApi(emptyList())
		else APIShops().call(freewordsIds) { _, shopsMapper ->
			if (shopsMapper == null) {
				onEnd(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
			} else {
				runNextApi(shopsMapper)
			}
		}
	}

	/**
	 * An empty ID list skips the network and yields an empty list. A null API result also becomes
	 * an empty list, so the caller cannot tell a failed call from a shop with no content.
	 */
	internal fun runApi(
		apiType: APIShopContentsType,
		shopIds: List<String>,
		onEnd : (List<ShopContentsMapper>) -> Unit
	) {
		// 対象ショップが無ければAPIを呼ばずに空で終了
		if (shopIds.isEmpty()) {
			onEnd.invoke(emptyList())
			return
		}
		APIShopContents().call(apiType, shopIds) { mappers, _ ->
			onEnd.invoke(mappers ?: emptyList())
		}
	}

	private fun splitContentItems(
		allContentItems : List<ContentBookmark.ContentBookmarkDbData>
	) : List<List<ContentBookmark.ContentBookmarkDbData>> {
		val favoChirashis = mutableListOf<ContentBookmark.ContentBookmarkDbData>()
		val favoCoupons = mutableListOf<ContentBookmark.ContentBookmarkDbData>()
		val favoPickups = mutableListOf<ContentBookmark.ContentBookmarkDbData>()
		val favoRecipes = mutableListOf<ContentBookmark.ContentBookmarkDbData>()
		allContentItems.forEach {
			if (it.isChirashi) favoChirashis.add(it)
			if (it.isCoupon) favoCoupons.add(it)
			if (it.isPickup) favoPickups.add(it)
			if (it.isRecipe) favoRecipes.add(it)
		}
		return listOf(favoChirashis, favoCoupons, favoPickups, favoRecipes)
	}

	/**
	 * Returns null for trim memos; for any other memo builds a deletion log entry keyed by its
	 * meta id and shop id.
	 */
	private fun checkAndCreateMetaMemoDelLogEntity(metaMemo: MetaMemo): ShoppingMemoLogEntity? {
		if (TrimMemoHelper.isTrimMemo(metaMemo)) {
			return null
		}
		return ShoppingMemoLogEntity().apply {
			type = 3
			memoId = metaMemo.metaId
			baseId = metaMemo.shopId
			status = "D"
			setDate()
		}
	}

	private fun clearFreewordShopsIfNeed(notFoundShopIds : List<String>) {
		if (notFoundShopIds.isEmpty()) return
		// 指定されたお気に入りショップを削除する
		T_ShoppingMemoImpl().clearShops(notFoundShopIds)
	}

	/**
	 * Sends each contentId once; an empty list skips the call to ContentBookmarkLogic.
	 */
	private fun removeBookmarkContentIfNeed(
		contentCategory : String,
		list : List<ContentBookmark.ContentBookmarkDbData>
	) {
		val ids = list.map { it.contentId }.distinct().takeIf { it.isNotEmpty() } ?: return
		ContentBookmarkLogic.removeFromContentId(contentCategory, ids)
	}

	/**
	 * Returns the bookmarks to delete: those whose shop has no mapper, plus those the predicate
	 * rejects. Example: a bookmark for shop A with content 5, where A's mapper lists only content
	 * 7, is returned.
	 */
	private fun removeBookmarkContentList(
		list : List<ShopContentsMapper>,
		preList : List<ContentBookmark.ContentBookmarkDbData>,
		isRemoveContent: (mapper: ShopContentsMapper, item: ContentBookmark.ContentBookmarkDbData) -> Boolean
	) : List<ContentBookmark.ContentBookmarkDbData> {
		val removeList = mutableListOf<ContentBookmark.ContentBookmarkDbData>()
		for (item in preList) {
			val mapper = list.firstOrNull { mapper ->
				mapper.shopId == item.shopId
			} ?: run {
				removeList.add(item)
				continue
			}
			if (isRemoveContent(mapper, item)) {
				removeList.add(item)
			}
		}
		return removeList
	}


	/**
	 * Same rule for clips: a clip is stale when its shop is missing or no flyer's contentId string
	 * equals its contentId. Stale rows are deleted by sortIndex, and the trim image cleanup runs
	 * on every call even when nothing was deleted.
	 */
	private fun removeClipMemosIfNeed(
		list : List<ShopContentsMapper>,
		preList : ArrayList<MetaMemo>
		) : ArrayList<MetaMemo> {
		val removeList = mutableListOf<MetaMemo>()
		for (item in preList) {

			val mapper = list.firstOrNull { mapper ->
				mapper.shopId == item.shopId
			} ?: run {
				removeList.add(item)
				continue
			}
			if (mapper.chirashis.firstOrNull { chirashis ->
					chirashis.contentId.toString() == item.contentId
				} == null) {
				removeList.add(item)
			}
		}
		if (removeList.isNotEmpty()) {
			MetaMemoDaoImpl2().deleteBySortIndex(
				ArrayList(removeList.map { it.sortIndex.toString() })
			)
		}
		TrimMemoHelper.removeTrimImageIfDBNotExists(mContext)
		return ArrayList(removeList)
	}

	/**
	 * A null mapper list does nothing. Items in removedItems (matched by androidId), items with no
	 * mapper for their shop, and items the converter maps to null are skipped; the rest are
	 * appended without clearing the target.
	 */
	private fun <T : BookmarkMemoRecyclerAdapter.Item> addItems(
		mapperList : List<ShopContentsMapper>?,
		dbItems : List<ContentBookmark.ContentBookmarkDbData>,
		items : MutableList<T>,
		removedItems : List<ContentBookmark.ContentBookmarkDbData>,
		converter : (
			mapper: ShopContentsMapper,
			item: ContentBookmark.ContentBookmarkDbData
		) -> T?
	) {
		if (mapperList == null) return
		val updateItems = dbItems.filter {
			it.androidId !in removedItems.map { re -> re.androidId }
		}.mapNotNull {src ->
			converter(
				mapperList.firstOrNull { dest ->
					dest.shopId == src.shopId
				} ?: return@mapNotNull null,
				src
			)
		}
		items.addAll(updateItems)
	}

	/**
	 * Shop name and icon come from the shop mapper, and the first flyer with an equal contentId
	 * supplies the content fields.
	 */
	private fun toChirashiItemOrNull(
		mapper: ShopContentsMapper,
		item: ContentBookmark.ContentBookmarkDbData
	): BookmarkMemoRecyclerAdapter.ChirashiItem? {
		// Returns null when the flyer is no longer listed. The thumbnail and title come from the
		// API result, not the stored bookmark.
		return mapper.chirashis.firstOrNull { it.contentId == item.contentId }?.let {
			BookmarkMemoRecyclerAdapter.ChirashiItem(
				item.androidId,
				it.contentId,
				mapper.shopId,
				mapper.shopName,
				mapper.shopIcon,
				it.thumbnail,
				it.title
			)
		}
	}
}
