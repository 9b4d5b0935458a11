/*
 * Shows the shops near the user's saved area as a selectable list, lets the user pick favorites,
 * and stores them when the next button is pressed. onViewCreated binds the views and builds both
 * adapters, then searchShops fetches up to 50 shops around mMyArea. When a company id is given,
 * the search is limited to that company. Results are copied into mItems by loadItems, preselected
 * by initStatusNoLimited or initStatusLimited, and pushed to the adapters. The isChecked flags in
 * mCategoryItems drive the mFilteredItems getter. Every category change, dialog check or shop tap
 * recomputes that getter and reloads the shop adapter.
 */
package com.welterel.shufoo.android.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.api.APIShopsSearch
import com.welterel.shufoo.android.api.mapper.ShopsSearchMapper
import com.welterel.shufoo.android.api.mapper.ShopsSearchRequestMapper
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao
import com.welterel.shufoo.android.entities.CategorySelectItem
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.entities.MyArea
import com.welterel.shufoo.android.logic.MyAreaLogic
import com.welterel.shufoo.android.logic.MyPageLogic
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.viewparts.MyAreaMap
import com.welterel.shufoo.android.viewparts.adapter.FavoriteShopRegisterRecyclerAdapter
import com.welterel.shufoo.android.viewparts.adapter.NarrowItem
import com.welterel.shufoo.android.viewparts.adapter.ShopSearchCategoryListRecycleAdapter
import com.welterel.shufoo.android.viewparts.adapter.item.ShopSearchCategoryListItem
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler
import kotlin.math.floor

/**
 * お気に入り店舗登録
 */
class FavoriteShopRegisterFragment :
    ShufooBaseFragment(),
    ShopSearchNarrowListDialogFragmentListener {

    /**
     * 店舗リスト
     */
    private lateinit var mShopList: RecyclerView

    /**
     * Built in initShopList. Its tap callback flips isFavorite on the matching mItems entry and
     * reloads the filtered list.
     */
    private lateinit var mFavoriteShopRegisterRecyclerAdapter: FavoriteShopRegisterRecyclerAdapter

    /**
     * カテゴリーリスト
     */
    private lateinit var mCategoryList: RecyclerView

    /**
     * Built in initCategoryList. Chip taps rewrite the isChecked flags in mCategoryItems, except
     * the "-1" chip, which opens the narrowing dialog instead.
     */
    private lateinit var mShopSearchCategoryListRecycleAdapter: ShopSearchCategoryListRecycleAdapter

    /**
     * 0件時表示 - 店舗が存在しない
     */
    private lateinit var mZeroTextNoShop: View
    /**
     * Its text is chosen once in onViewCreated, depending on whether a company id was passed.
     */
    private lateinit var mZeroTextNoShopLabel: TextView

    /**
     * 0件時表示 - フィルタを通過した店舗が存在しない
     */
    private lateinit var mZeroTextFilteredShop: View

    /**
     * ロード中
     */
    private lateinit var mLoading: ProgressBar

    /**
     * 次へボタン
     */
    private lateinit var mNext: View

    /**
     * Must be assigned before searchShops runs, because the request coordinates and the
     * default-location check in initStatusNoLimited both read it.
     */
    private lateinit var mMyArea: MyArea

    /**
     * Holds every fetched shop, and the isFavorite flags live on these objects. mFilteredItems
     * returns lists of the same object references, so a flag set through a filtered list is seen
     * here. The next button reads this full list, so a selected shop that is hidden by the current
     * filter is still registered.
     */
    private val mItems = mutableListOf<FavoriteShopRegisterRecyclerAdapter.Item>()

    /**
     * カテゴリーごとのアイコン画像・リソースと選択状態の保持
     */
    private val mCategoryItems = listOf(
        CategorySelectItem(null, "-2", "おすすめ", false),
        CategorySelectItem(null, Constants.ALL_CATEGORY[0][0], Constants.ALL_CATEGORY[0][1], false),
        CategorySelectItem(R.drawable.cate01, Constants.ALL_CATEGORY[1][0], Constants.ALL_CATEGORY[1][1], false),
        CategorySelectItem(R.drawable.cate02, Constants.ALL_CATEGORY[3][0], Constants.ALL_CATEGORY[3][1], false),
        CategorySelectItem(R.drawable.cate03, Constants.ALL_CATEGORY[4][0], Constants.ALL_CATEGORY[4][1], false, "ホームセンター"),
        CategorySelectItem( R.drawable.cate04, Constants.ALL_CATEGORY[5][0], Constants.ALL_CATEGORY[5][1], false, "家電"),
        CategorySelectItem(R.drawable.cate05, Constants.ALL_CATEGORY[7][0], Constants.ALL_CATEGORY[7][1], false),
        CategorySelectItem(R.drawable.cate06, Constants.ALL_CATEGORY[2][0], Constants.ALL_CATEGORY[2][1], false),
        CategorySelectItem(R.drawable.cate07, Constants.ALL_CATEGORY[6][0], Constants.ALL_CATEGORY[6][1], false),
        CategorySelectItem(R.drawable.cate08, Constants.ALL_CATEGORY[8][0], Constants.ALL_CATEGORY[8][1], false),
        CategorySelectItem(R.drawable.cate09, Constants.ALL_CATEGORY[9][0], Constants.ALL_CATEGORY[9][1], false),
        CategorySelectItem(R.drawable.cate10, Constants.ALL_CATEGORY[10][0], Constants.ALL_CATEGORY[10][1], false),
        CategorySelectItem(R.drawable.cate11, Constants.ALL_CATEGORY[11][0], Constants.ALL_CATEGORY[11][1], false),
        CategorySelectItem(R.drawable.cate12, Constants.ALL_CATEGORY[12][0], Constants.ALL_CATEGORY[12][1], false),
        CategorySelectItem(R.drawable.cate13, Constants.ALL_CATEGORY[13][0], Constants.ALL_CATEGORY[13][1], false),
        CategorySelectItem(R.drawable.cate14, Constants.ALL_CATEGORY[14][0], Constants.ALL_CATEGORY[14][1], false),
        CategorySelectItem(R.drawable.cate15, Constants.ALL_CATEGORY[15][0], Constants.ALL_CATEGORY[15][1], false),
        CategorySelectItem(R.drawable.cate16, Constants.ALL_CATEGORY[16][0], Constants.ALL_CATEGORY[16][1], false),
        CategorySelectItem(R.drawable.cate17, Constants.ALL_CATEGORY[17][0], Constants.ALL_CATEGORY[17][1], false),
        CategorySelectItem(R.drawable.cate18, Constants.ALL_CATEGORY[18][0], Constants.ALL_CATEGORY[18][1], false),
        CategorySelectItem(R.drawable.cate19, Constants.ALL_CATEGORY[19][0], Constants.ALL_CATEGORY[19][1], false),
        CategorySelectItem(R.drawable.cate20, Constants.ALL_CATEGORY[20][0], Constants.ALL_CATEGORY[20][1], false),
        CategorySelectItem(R.drawable.cate21, Constants.ALL_CATEGORY[21][0], Constants.ALL_CATEGORY[21][1], false),
        CategorySelectItem(R.drawable.cate22, Constants.ALL_CATEGORY[22][0], Constants.ALL_CATEGORY[22][1], false),
        CategorySelectItem(R.drawable.cate23, Constants.ALL_CATEGORY[23][0], Constants.ALL_CATEGORY[23][1], false),
        CategorySelectItem(R.drawable.cate24, Constants.ALL_CATEGORY[24][0], Constants.ALL_CATEGORY[24][1], false),
        CategorySelectItem(R.drawable.cate25, Constants.ALL_CATEGORY[25][0], Constants.ALL_CATEGORY[25][1], false),
        CategorySelectItem(R.drawable.cate26, Constants.ALL_CATEGORY[26][0], Constants.ALL_CATEGORY[26][1], false),
        CategorySelectItem(R.drawable.cate27, Constants.ALL_CATEGORY[27][0], Constants.ALL_CATEGORY[27][1], false),
        CategorySelectItem(R.drawable.cate28, Constants.ALL_CATEGORY[28][0], Constants.ALL_CATEGORY[28][1], false),
        CategorySelectItem(R.drawable.cate29, Constants.ALL_CATEGORY[29][0], Constants.ALL_CATEGORY[29][1], false),
        CategorySelectItem(R.drawable.cate30, Constants.ALL_CATEGORY[30][0], Constants.ALL_CATEGORY[30][1], false),
        CategorySelectItem(R.drawable.cate31, Constants.ALL_CATEGORY[31][0], Constants.ALL_CATEGORY[31][1], false),
        CategorySelectItem(null, "-1", "その他", false)
    )

    /**
     * アイコン画像があるカテゴリのみの検索
     *
     */
    private val mHasIconCategories: List<CategorySelectItem> get() = mCategoryItems.filter { it.iconResId != null }

    /**
     * フィルタされた店舗のリスト
     * Adapterに渡すこのリストをcategoryIDでフィルタ、おすすめカテゴリーならそこからも絞り込む
     */
    private val mFilteredItems: List<FavoriteShopRegisterRecyclerAdapter.Item> get() {

        // 企業指定からの場合は、フィルタをかけずに返す
        if (!mCompanyId.isNullOrEmpty()) return mItems

        // A shop passes in three cases: recommend mode is on and its category is a recommend id,
        // "all" is checked, or any checked entry has the same id. Shops whose category was not
        // found in loadItems carry an empty id, so they pass only through the first two rules.
        val filtered = mItems
            .filter {
                when {
                    // おすすめ
                    this.isRecommendCategoryOn && it.categoryId in RECOMMEND_CATEGORY_IDS -> true
                    // すべて
                    mCategoryItems[CATEGORY_ALL_INDEX].isChecked -> true
                    mCategoryItems.any { item -> item.isChecked && item.id == it.categoryId } -> true
                    else -> false
                }
            }

        // In recommend mode, only the first RECOMMEND_SHOP_MAX_COUNT matches are kept. For
        // example, 14 matches give subList(0, 10), and 6 matches give all 6.
        return when {
            this.isRecommendCategoryOn -> {
                val count = when {
                    filtered.size > RECOMMEND_SHOP_MAX_COUNT -> RECOMMEND_SHOP_MAX_COUNT
                    else -> filtered.size
                }

                // 先頭から10件のリストを取得して表示
                filtered.subList(0, count)
            }

            else -> filtered
        }
    }

    /**
     * 限定表示する企業ID
     */
    private var mCompanyId: String? = null

    /**
     * Hides the category chips in company mode. It is read by initCategoryList and layoutShops.
     */
    private val mCategoryListVisibility get() = if (mCompanyId.isNullOrEmpty()) View.VISIBLE else View.GONE

    /**
     * おすすめカテゴリーが表示されているか？
     */
    private val isRecommendCategoryOn get() = mHasRecommendCategory && mCategoryItems[CATEGORY_RECOMMEND_INDEX].isChecked

    /**
     * おすすめカテゴリ表示データを持っているか
     */
    private var mHasRecommendCategory: Boolean = false

    override fun setupAppBar(handler: AppBarHandler?) {
        super.setupAppBar(handler)
        // Removes the header for this screen.
        handler?.setupNoHeader()
    }

    /**
     * 引数から企業IDとホーム遷移フラグを取得する
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or null company id leaves the fragment in normal mode.
        mCompanyId = arguments?.getString(ARG_COMPANY_ID)
        // Falls back to false when no arguments were set, which makes the next button pop the back
        // stack.
        mIsGoHome = arguments?.getBoolean(ARG_GO_HOME) ?: false
    }

    override fun onResume() {
        super.onResume()
        // Sends a separate screen log for normal and company-limited entry on every resume.
        when {
            // 通常
            mCompanyId.isNullOrEmpty() -> AnalyticsLogger.sendFavoriteShopRegisterScreenLog(activity)
            // 企業指定からの流入
            else -> AnalyticsLogger.sendFavoriteShopRegisterLimitedScreenLog(activity)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_favorite_shop_register, container, false)
    }

    /**
     * 次へボタン押下後の遷移先
     * True:ホームタブのトップ遷移、False:前の画面に戻る
     */
    var mIsGoHome: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read first, because searchShops below needs the coordinates.
        mMyArea = MyAreaLogic().getMyArea(activity)

        mZeroTextFilteredShop = view.findViewById(R.id.zeroTextFilteredShop)
        mZeroTextNoShop = view.findViewById(R.id.zeroTextNoShop)
        mZeroTextNoShopLabel = view.findViewById(R.id.zeroTextNoShopLabel)

        //企業指定の有無で0件時のメッセージを変える
        when (mCompanyId.isNullOrEmpty()) {
            // The empty-result message differs between normal and company-limited mode.
            true -> mZeroTextNoShopLabel.setText(R.string.favorite_shop_register_no_shop_normal)
            else -> mZeroTextNoShopLabel.setText(R.string.favorite_shop_register_no_shop_company)
        }

        mLoading = view.findViewById(R.id.loading)
        mNext = view.findViewById(R.id.next)

        // Collects every selected shop in mItems, applies the registration limit, drops duplicates
        // when the user is logged out, inserts the rest, and then finishes through onEnd.
        mNext.setOnClickListener {
            val baseActivity = activity as BaseFragmentActivity?
            //選択された店舗を全て取得
            var fs = mItems.filter { it.isFavorite }.map { createFavorite(it) }

            //登録完了時の処理
            val onEnd = {
                val shopIDs = fs.map { it.shopId_ }
                val shopNames = fs.map { it.shopName_ }
                when (mCompanyId.isNullOrEmpty()) {
                    // fs is a captured var, so onEnd logs the list as it stands when onEnd runs.
                    // That includes any duplicate removal done below.
                    true -> AnalyticsLogger.tapAddFavShopNext(baseActivity, shopIDs, shopNames)
                    else -> AnalyticsLogger.tapAddFavShopLimitedNext(baseActivity, shopIDs, shopNames)
                }

                when (mIsGoHome) {
                    // Either jumps to the home tab top or returns to the previous screen,
                    // depending on mIsGoHome.
                    true -> baseActivity?.goHomeTop()
                    else -> { fragmentManager?.popBackStack() }
                }
            }
            //100件目を超えるかの判定
            when (fs.isNotEmpty()) {
                true -> {
                    // When no favorites are stored yet, the limit and duplicate checks are skipped
                    // and the selection is inserted directly.
                    if (Favorite.count() > 0) {
                        // The sum counts shops that may already be stored, because duplicates are
                        // removed only after this check. When the sum exceeds
                        // Constants.MAX_FAV_SHOP, nothing is inserted, and closing the dialog
                        // still runs onEnd.
                        if (Constants.MAX_FAV_SHOP < fs.size + Favorite.count()) {
                            AlertDialog.Builder(activity)
                                .setMessage("お気に入り登録上限の100件に達したためお気に入り店舗を追加できませんでした。\n" +
                                            "選択した店舗を全て登録するには、[お気に入り店舗の管理]で他の店舗を解除した上で、店舗を検索してお気に入りに登録してください。")
                                .setPositiveButton("閉じる") { _, _ -> onEnd() }
                                .create()
                                .show()
                            return@setOnClickListener
                        }

                        //ログインしていない場合のみ登録済みの店舗を除外
                        if(!MyPageLogic(baseActivity).isLogin) {
                            val favoriteShopIDs = Favorite.getFavoriteShopIDs()
                            // Removes any selected shop whose id is already among the stored
                            // favorite ids.
                            fs = fs.filterNot { f -> favoriteShopIDs.any { fid -> f.shopId_ == fid } }
                        }

                        //登録する店舗がなければ完了
                        if (fs.isEmpty()) {
                            // Every selected shop was already stored, so the screen finishes
                            // without inserting.
                            onEnd()
                            return@setOnClickListener
                        }

                    }

                    //お気に入り登録する
                    Favorite.insertMulti(activity, fs) {
                        // Does nothing if the fragment has been detached from its activity.
                        if (activity == null) return@insertMulti
                        // Any error other than FavoriteMaxExceedException keeps the user on this
                        // screen. A null error or the max-exceeded error both lead to onEnd.
                        if (it != null && it !is PushDeliveryTimeDao.FavoriteMaxExceedException)
                            return@insertMulti
                        onEnd()
                    }
                }

                else -> onEnd()
            }
        }

        mShopList = view.findViewById(R.id.shopList)

        // Both list initializations must come before searchShops, because startLoading changes the
        // visibility of mCategoryList and mShopList.
        initCategoryList(view)
        initShopList(view)

        //店舗を検索して一覧を表示する
        searchShops {
            loadItems(it)
            // An empty result shows the no-shop layout and skips all category setup.
            if (mItems.isEmpty()) {
                layoutZeroNoShop()
                return@searchShops
            }

            this.layoutShops()

            // The initial selection must be set before the adapters are filled, because both
            // adapters read these flags.
            when (mCompanyId.isNullOrEmpty()) {
                true -> initStatusNoLimited()
                else -> initStatusLimited()
            }

            setupCategoryList()
            setupShopList()
        }
    }

    /**
     * 企業指定からの流入以外のステータスの初期化
     *
     */
    private fun initStatusNoLimited() {
        // おすすめカテゴリの店舗があるか
        mHasRecommendCategory = mItems.any { it.categoryId in RECOMMEND_CATEGORY_IDS }
        when {
            // When any fetched shop is in a recommend category, the recommend chip starts checked.
            // Otherwise the "all" chip starts checked.
            mHasRecommendCategory -> {
                //おすすめを選択状態にする
                this.mCategoryItems.first().isChecked = true

                // Truncates to four decimals. For example, 35.681236 becomes floor(356812.36) /
                // 10000 = 35.6812. For negative values, floor moves away from zero.
                val latFloor = floor(mMyArea.lat * 10000.0) / 10000.0
                val lngFloor = floor(mMyArea.lng * 10000.0) / 10000.0
                //デフォルト位置以外の時はおすすめカテゴリの店舗を選択状態にする
                if (
                    MyAreaMap.DEFAULT_LOCATION_DIGIT4.latitude != latFloor &&
                    MyAreaMap.DEFAULT_LOCATION_DIGIT4.longitude != lngFloor) {
                    // Runs only when both latitude and longitude differ from the default. It goes
                    // through mFilteredItems in recommend mode, so at most
                    // RECOMMEND_SHOP_MAX_COUNT shops are preselected.
                    mFilteredItems.forEach { it.isFavorite =  it.categoryId in RECOMMEND_CATEGORY_IDS}
                }
            }
            else -> mCategoryItems[CATEGORY_ALL_INDEX].isChecked = true
        }
    }

    /**
     * In company mode no category is checked, and mFilteredItems returns mItems unchanged, so only
     * the first shop starts selected.
     */
    private fun initStatusLimited() {
        //企業指定からの遷移の場合は、データの先頭を選択状態にする
        mItems.firstOrNull()?.let { it.isFavorite = true }
    }

    override fun setHierarchy() {
        this.hierarchy = "third_"
    }

    /**
     * FavoriteShopRegisterRecyclerAdapter.ItemからFavoriteを生成する。
     *
     * @param shopInfo
     * @return お気に入り
     */
    private fun createFavorite(shopInfo: FavoriteShopRegisterRecyclerAdapter.Item): Favorite =
        Favorite.create(
            shopInfo.shopId,
            shopInfo.shopName,
            shopInfo.categoryId,
            shopInfo.zipcode ?: "",
            shopInfo.address1 ?: "",
            shopInfo.address2,
            shopInfo.address3)

    /**
     * アイテムをロード
     *
     */
    private fun loadItems(mapper: List<ShopsSearchMapper>) {
        // Maps each API record to an adapter item by looking up its category id as a string. An
        // unknown category gives an empty id, an empty title and no icon. A missing logo becomes
        // "" and a missing distance becomes 0, and every item starts unselected.
        val items = mapper.map {
            //ショップ一覧用にデータ整理
            val category = mCategoryItems.find { item -> item.id == it.category_id.toString() }
            FavoriteShopRegisterRecyclerAdapter.Item(
                it.shopId,
                it.logo_path ?: "",
                it.name,
                it.zipcode,
                it.address1,
                it.address2,
                it.address3,
                it.distance ?: 0,
                category?.id ?: "",
                category?.showTitle ?: "",
                category?.iconResId,
                false)
        }

        // The list is a val, so its contents are replaced in place rather than reassigned.
        mItems.clear()
        mItems.addAll(items)
    }

    /**
     * お気に入り登録のレイアウト表示更新
     */
    private fun setupShopList() = mFavoriteShopRegisterRecyclerAdapter.load(mFilteredItems)

    private fun setupCategoryList() {

        // With recommend data present, the chip set from FAVORITE_SHOP_REGISTER_CATEGORY_NORMAL is
        // used. Otherwise the set without the recommend chip is used.
        val categoryTitle = when(mHasRecommendCategory) {
            true -> Constants.FAVORITE_SHOP_REGISTER_CATEGORY_NORMAL
            else -> Constants.FAVORITE_SHOP_REGISTER_CATEGORY_NO_RECOMMEND
        }

        // Keeps only the entries whose showTitle appears in the chosen title set.
        val items = mCategoryItems
            // タイトル採用テキストで表示データ選抜
            .filter { it.showTitle in categoryTitle }
            .map {
                ShopSearchCategoryListItem(
                    it.id,
                    it.showTitle,
                    when {
                        // Non-"other" chips appear checked only while "-1" is unchecked. After a
                        // multi-selection in the dialog, only the "other" chip is highlighted.
                        it.id != "-1" && !mCategoryItems.last().isChecked && it.isChecked -> true
                        it.id == "-1" && it.isChecked -> true
                        else -> false
                    }
                )
            }

        /*
         * おすすめ・業態カテゴリーの表示更新
         */
        mShopSearchCategoryListRecycleAdapter.update(items)
    }

    private fun initShopList(view: View) {
        // Matches the tapped shop by shopId in mItems, flips its selection, then reloads the
        // filtered list.
        mFavoriteShopRegisterRecyclerAdapter = FavoriteShopRegisterRecyclerAdapter(requireActivity()) { shop ->
            mItems.find { it.shopId == shop.shopId }?.let { it.isFavorite = !it.isFavorite }

            /*
             * お気に入り登録のレイアウト表示更新
             */
            setupShopList()
        }

        // Binds the same view that onViewCreated already assigned.
        mShopList = view.findViewById(R.id.shopList)
        mShopList.adapter = mFavoriteShopRegisterRecyclerAdapter
    }

    /**
     * カテゴリ一覧の初期化
     *
     * @param view
     */
    private fun initCategoryList(view: View) {
        mShopSearchCategoryListRecycleAdapter = ShopSearchCategoryListRecycleAdapter(
            requireActivity(),
            ShopSearchCategoryListRecycleAdapter.NormalBackgroundColor.White) { _, item ->
            // ★ 計測
            AnalyticsLogger.tapAddFavShopCategory(activity, item.categoryId)

            when (item.categoryId) {
                // ★ その他を押下
                "-1" -> {
                    val manager = childFragmentManager
                    // Prevents a second dialog when the chip is tapped again while the dialog is
                    // showing.
                    if (ShopSearchNarrowListDialogFragment.isExists(manager))
                        return@ShopSearchCategoryListRecycleAdapter

                    ShopSearchNarrowListDialogFragment.show(
                        "カテゴリを選ぶ", "", manager, 0.9f)
                }

                // ★ 業態カテゴリを押下
                else -> {
                    // Makes the selection single: only the tapped id stays checked, which also
                    // clears "-1" and every category chosen in the dialog. For example, tapping
                    // the "all" chip leaves only index 1 checked.
                    mCategoryItems.forEach { it.isChecked = item.categoryId == it.id }
                    selectedCategoryChanged()
                }
            }
        }

        mCategoryList = view.findViewById(R.id.categoryList)
        mCategoryList.adapter = mShopSearchCategoryListRecycleAdapter
        mCategoryList.visibility = mCategoryListVisibility
    }

    /**
     * カテゴリーを選択した
     *
     */
    private fun selectedCategoryChanged() {
        // The shop list is reloaded first, so the layout choice below reads the adapter's count
        // after the new filter is applied.
        this.setupShopList()
        this.setupCategoryList()
        when {
            mFavoriteShopRegisterRecyclerAdapter.itemCount == 0 -> this.layoutZeroShopFiltered()
            else -> this.layoutShops()
        }
    }

    /**
     * 店舗を検索する。
     *
     */
    private fun searchShops(onSuccess: ((List<ShopsSearchMapper>) -> Unit)? = null) {
        // Ignores the call while a search is in progress. The layout functions hide the spinner,
        // which allows the next search.
        if (this.mLoading.visibility == View.VISIBLE)
            return

        startLoading()

        // Searches around the saved area with a page size of 50. The company id is passed as
        // given, even when it is null.
        val request = ShopsSearchRequestMapper.Builder()
            .latLng(mMyArea.lat, mMyArea.lng)
            .pageSize(50)
            .companyId(mCompanyId)
            .apply {
                // The search type is set only in company mode.
                if (!mCompanyId.isNullOrEmpty())
                    this.searchType(COMPANY_SEARCH_TYPE)
            }
            .build()

        // Results arriving after the fragment is detached are dropped.
        APIShopsSearch().call(request) { err, res ->
            if (activity == null) return@call

            if (err != null || res == null) {
                // layoutZeroNoShop hides the spinner, so the retry below gets past the in-progress
                // guard. The retry reuses the same onSuccess.
                layoutZeroNoShop()
                Common.showRetry(activity, false) { _, _ ->
                    searchShops(onSuccess)
                }
                return@call
            }

            // onSuccess is invoked only for a non-null result.
            onSuccess?.invoke(res)
        }
    }

    /**
     * 読み込み中の体裁
     *
     */
    private fun startLoading() {
        // Only the spinner is visible while a search runs.
        mLoading.visibility = View.VISIBLE
        mCategoryList.visibility = View.GONE
        mZeroTextNoShop.visibility = View.GONE
        mZeroTextFilteredShop.visibility = View.GONE
        mShopList.visibility = View.GONE
    }

    /**
     * 0件時の体裁 - 店舗自体が存在しない
     *
     */
    private fun layoutZeroNoShop() {
        // No results at all: only the no-shop message is visible.
        mLoading.visibility = View.GONE
        mCategoryList.visibility = View.GONE
        mZeroTextNoShop.visibility = View.VISIBLE
        mZeroTextFilteredShop.visibility = View.GONE
        mShopList.visibility = View.GONE
    }

    /**
     * 0件時の体裁 - フィルタを通過した店舗が存在しない
     *
     */
    private fun layoutZeroShopFiltered() {
        mLoading.visibility = View.GONE
        // A filter matched nothing: the chips stay visible so the user can change the category.
        mCategoryList.visibility = View.VISIBLE
        mZeroTextNoShop.visibility = View.GONE
        mZeroTextFilteredShop.visibility = View.VISIBLE
        mShopList.visibility = View.GONE
    }

    /**
     * 通常体裁。
     *
     */
    private fun layoutShops() {
        mLoading.visibility = View.GONE
        // The chips follow the company-mode rule, and the shop list is shown.
        mCategoryList.visibility = mCategoryListVisibility
        mZeroTextNoShop.visibility = View.GONE
        mZeroTextFilteredShop.visibility = View.GONE
        mShopList.visibility = View.VISIBLE
    }

    override fun getNarrowItems(tag: String): List<NarrowItem> {
        // Lists only categories with an icon, which excludes recommend, all and "-1". Its order
        // matches the indices used by onCheckChanged. The tag is not used.
        return this.mHasIconCategories.map {
            NarrowItem(it.iconResId, it.title, it.isChecked)
        }
    }

    override fun onCheckChanged(tag: String, checkIndex: Int, isChecked: Boolean) {
        // checkIndex maps into the same icon-only list that getNarrowItems built. The isChecked
        // argument is ignored, and the stored flag is flipped instead.
        val item = this.mHasIconCategories[checkIndex]
        val checkTarget = this.mCategoryItems.first { it.id == item.id }

        val wasChecked = checkTarget.isChecked
        checkTarget.isChecked = !wasChecked
        // おすすめ、すべてが選択された状態を解除
        this.mCategoryItems[CATEGORY_RECOMMEND_INDEX].isChecked = false
        this.mCategoryItems[CATEGORY_ALL_INDEX].isChecked = false

        val excluded = mCategoryItems.last()
        val categoryItems = this.mHasIconCategories
        val checkedItems = categoryItems.filter { it.isChecked }

        //「その他」の選択状態を更新
        excluded.isChecked = when {
            // "Other" is checked in three cases: more than one icon category is checked, a
            // non-recommend category is checked while recommend data exists, or any category is
            // checked when there is no recommend data. For example, with recommend data and a
            // single recommend category checked, "other" stays unchecked and that category's chip
            // stays highlighted.
            checkedItems.size > 1 -> true
            this.mHasRecommendCategory && categoryItems.any { it.isChecked && it.id !in RECOMMEND_CATEGORY_IDS } -> true
            !this.mHasRecommendCategory && categoryItems.any { it.isChecked } -> true
            else -> false
        }

        // すべて
        mCategoryItems[CATEGORY_ALL_INDEX].isChecked = !mCategoryItems.any { it.isChecked }
        // "All" is rechecked only when nothing at all is checked, so clearing every box in the
        // dialog shows all shops again.
        selectedCategoryChanged()
    }

    override fun onDismissShopSearchNarrowList(tag: String) {
        // ★ 計測
        val excluded = mHasIconCategories
            .filter { it.isChecked }

        // Logs the icon categories left checked when the dialog closes.
        val categoryIDs = excluded.map { it.id }
        val categoryTitles = excluded.map { it.title }
        AnalyticsLogger.sendAddFavShopCategorySelect(context, categoryIDs, categoryTitles)
    }

    companion object {
        private const val ARG_COMPANY_ID = "ARG_COMPANY_ID"
        private const val ARG_GO_HOME = "ARG_GO_HOME"

        /**
         * Passed to the request builder only when a company id is present.
         */
        private const val COMPANY_SEARCH_TYPE = 3

        /**
         * カテゴリのおすすめ登録数を指定する定数
         */
        private const val RECOMMEND_SHOP_MAX_COUNT = 10

        //カテゴリ一覧の配置によって選択状態をフィルタ
        private const val CATEGORY_RECOMMEND_INDEX = 0
        /**
         * These indices rely on the order of mCategoryItems: index 0 is the recommend entry "-2",
         * index 1 is the first ALL_CATEGORY entry, and the last entry is "-1". The recommend ids
         * are the same ids used by the cate01 to cate05 entries.
         */
        private const val CATEGORY_ALL_INDEX = 1

        /**
         * おすすめの表示項目に相当するカテゴリID
         */
        private val RECOMMEND_CATEGORY_IDS = listOf(
            Constants.ALL_CATEGORY[1][0],
            Constants.ALL_CATEGORY[3][0],
            Constants.ALL_CATEGORY[4][0],
            Constants.ALL_CATEGORY[5][0],
            Constants.ALL_CATEGORY[7][0])

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment FavoriteShopRegisterFragment.
         */
        @JvmStatic
        fun newInstance(companyId: String?, isGoHome: Boolean): FavoriteShopRegisterFragment {
            val args = Bundle().apply {
                // A null companyId is stored as is and read back as null in onCreate, which
                // selects normal mode.
                putString(ARG_COMPANY_ID, companyId)
                putBoolean(ARG_GO_HOME, isGoHome)
            }
            return FavoriteShopRegisterFragment().apply { arguments = args }
        }
    }
}
