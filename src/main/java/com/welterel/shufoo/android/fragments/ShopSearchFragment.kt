/*
 * Runs a map-based shop search screen. A search request is built from the map centre, the header
 * keyword and an optional shop id. Its results go into one shared ShopList, whose change callbacks
 * redraw the vertical list, the horizontal pager and the map markers. A search never starts until
 * the favourite shop ids are loaded, from local storage or from the server, because every result
 * is built against that id list. The map's init callback starts the first search. Later searches
 * come from the re-search button, header selections, history taps, returning from a shop detail
 * screen and retry dialogs. Errors appear in a nested dialog whose button callbacks are kept in
 * companion fields.
 */
package com.welterel.shufoo.android.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.api.APIShopsSearch
import com.welterel.shufoo.android.api.mapper.ShopsSearchRequestMapper
import com.welterel.shufoo.android.constants.Constants
import com.welterel.shufoo.android.entities.CategorySelectItem
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.entities.SearchShop
import com.welterel.shufoo.android.entities.ShopList
import com.welterel.shufoo.android.extension.getDp
import com.welterel.shufoo.android.helper.TransitionHelper
import com.welterel.shufoo.android.helper.UiHelper
import com.welterel.shufoo.android.logic.FavoriteLogic
import com.welterel.shufoo.android.logic.LocationLogic
import com.welterel.shufoo.android.logic.MyPageLogic
import com.welterel.shufoo.android.permissions.LocationPermissionHandler
import com.welterel.shufoo.android.util.AnalyticsLogger
import com.welterel.shufoo.android.util.ModelUtil
import com.welterel.shufoo.android.viewparts.ShopSearchHeader
import com.welterel.shufoo.android.viewparts.ShopSearchMap
import com.welterel.shufoo.android.viewparts.ShopSearchShopList
import com.welterel.shufoo.android.viewparts.adapter.NarrowItem
import com.welterel.shufoo.android.viewparts.adapter.ShopSearchCategoryListRecycleAdapter
import com.welterel.shufoo.android.viewparts.adapter.ShopSearchShopHorizontalRecyclerAdapter

/**
 * Also acts as the listener for the narrow and category dialogs opened on childFragmentManager.
 * Each dialog is told apart by its tag in getNarrowItems, onCheckChanged and
 * onDismissShopSearchNarrowList.
 */
class ShopSearchFragment : ShufooBaseFragment(), ShopSearchNarrowListDialogFragmentListener {
    // 定数
    private val mCategoryItems = listOf(
            CategorySelectItem(
                    null,
                    Constants.ALL_CATEGORY[0][0],
                    Constants.ALL_CATEGORY[0][1],
                    true),
            CategorySelectItem(
                    R.drawable.cate01,
                    Constants.ALL_CATEGORY[1][0],
                    Constants.ALL_CATEGORY[1][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate02,
                    Constants.ALL_CATEGORY[3][0],
                    Constants.ALL_CATEGORY[3][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate03,
                    Constants.ALL_CATEGORY[4][0],
                    Constants.ALL_CATEGORY[4][1],
                    false,
                    "ホームセンター"),
            CategorySelectItem(
                    R.drawable.cate04,
                    Constants.ALL_CATEGORY[5][0],
                    Constants.ALL_CATEGORY[5][1],
                    false,
                    "家電"),
            CategorySelectItem(
                    R.drawable.cate05,
                    Constants.ALL_CATEGORY[7][0],
                    Constants.ALL_CATEGORY[7][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate06,
                    Constants.ALL_CATEGORY[2][0],
                    Constants.ALL_CATEGORY[2][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate07,
                    Constants.ALL_CATEGORY[6][0],
                    Constants.ALL_CATEGORY[6][1],
                    false),

            CategorySelectItem(
                    R.drawable.cate08,
                    Constants.ALL_CATEGORY[8][0],
                    Constants.ALL_CATEGORY[8][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate09,
                    Constants.ALL_CATEGORY[9][0],
                    Constants.ALL_CATEGORY[9][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate10,
                    Constants.ALL_CATEGORY[10][0],
                    Constants.ALL_CATEGORY[10][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate11,
                    Constants.ALL_CATEGORY[11][0],
                    Constants.ALL_CATEGORY[11][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate12,
                    Constants.ALL_CATEGORY[12][0],
                    Constants.ALL_CATEGORY[12][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate13,
                    Constants.ALL_CATEGORY[13][0],
                    Constants.ALL_CATEGORY[13][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate14,
                    Constants.ALL_CATEGORY[14][0],
                    Constants.ALL_CATEGORY[14][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate15,
                    Constants.ALL_CATEGORY[15][0],
                    Constants.ALL_CATEGORY[15][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate16,
                    Constants.ALL_CATEGORY[16][0],
                    Constants.ALL_CATEGORY[16][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate17,
                    Constants.ALL_CATEGORY[17][0],
                    Constants.ALL_CATEGORY[17][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate18,
                    Constants.ALL_CATEGORY[18][0],
                    Constants.ALL_CATEGORY[18][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate19,
                    Constants.ALL_CATEGORY[19][0],
                    Constants.ALL_CATEGORY[19][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate20,
                    Constants.ALL_CATEGORY[20][0],
                    Constants.ALL_CATEGORY[20][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate21,
                    Constants.ALL_CATEGORY[21][0],
                    Constants.ALL_CATEGORY[21][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate22,
                    Constants.ALL_CATEGORY[22][0],
                    Constants.ALL_CATEGORY[22][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate23,
                    Constants.ALL_CATEGORY[23][0],
                    Constants.ALL_CATEGORY[23][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate24,
                    Constants.ALL_CATEGORY[24][0],
                    Constants.ALL_CATEGORY[24][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate25,
                    Constants.ALL_CATEGORY[25][0],
                    Constants.ALL_CATEGORY[25][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate26,
                    Constants.ALL_CATEGORY[26][0],
                    Constants.ALL_CATEGORY[26][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate27,
                    Constants.ALL_CATEGORY[27][0],
                    Constants.ALL_CATEGORY[27][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate28,
                    Constants.ALL_CATEGORY[28][0],
                    Constants.ALL_CATEGORY[28][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate29,
                    Constants.ALL_CATEGORY[29][0],
                    Constants.ALL_CATEGORY[29][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate30,
                    Constants.ALL_CATEGORY[30][0],
                    Constants.ALL_CATEGORY[30][1],
                    false),
            CategorySelectItem(
                    R.drawable.cate31,
                    Constants.ALL_CATEGORY[31][0],
                    Constants.ALL_CATEGORY[31][1],
                    false),
            CategorySelectItem(
                    null,
                    "-1",
                    "その他",
                    false))
    /**
     * Filter options for the narrow dialog. Entry 0 has no icon and is skipped by the subList(1,
     * ...) in onDismissShopSearchNarrowList, so it is never logged. The same item objects are
     * handed both to mShopList and to the header.
     */
    private val mNarrowItems = listOf(
            NarrowItem(null, "掲載中のお店のみ", false),
            NarrowItem(R.drawable.icon_chirashi, "チラシあり", false),
            NarrowItem(R.drawable.icon_coupon, "クーポンあり", false),
            NarrowItem(R.drawable.icon_pickup, "ピックアップあり", false),
            NarrowItem(R.drawable.icon_timeline, "タイムラインあり", false),
            NarrowItem(R.drawable.icon_event, "イベントあり", false)
    )

    // ViewParts
    internal lateinit var mMap: ShopSearchMap
    private lateinit var mShopSearchHeader: ShopSearchHeader
    private lateinit var mNarrowBadge: View
    /**
     * Hidden by every list reset, by startShopListLoading and by its own click handler.
     */
    internal lateinit var mShowListButton: View
    private lateinit var mLocationButton: View
    private lateinit var mNearSearchBtn: View
    private lateinit var mShopSearchShopList: ShopSearchShopList
    /**
     * Pager of shop cards shown while a single shop is selected. Its page order follows
     * mShopList.filtered, which onPageSelected indexes by position.
     */
    private lateinit var mShopSearchHorizontalShopList: ViewPager2
    private lateinit var mShopListBg: View
    /**
     * Re-anchored above whichever list is currently shown, by visibleShopList and
     * selectHorizontalShop. It is hidden while the vertical list is tall.
     */
    private lateinit var mCopyRight: TextView

    // ViewParts>ShopSearchShopList
    private lateinit var mShopSearchHorizontalShopAdapter: ShopSearchShopHorizontalRecyclerAdapter
    /**
     * Besides showing chips, its laid-out bounds give the highlight rectangle for the first-visit
     * tutorial.
     */
    private lateinit var mCategoryList: RecyclerView
    private lateinit var mShopSearchCategoryListRecycleAdapter: ShopSearchCategoryListRecycleAdapter

    // ビジネスロジック
    private var mLastSearchLL: LatLng? = null // 最後に検索時の緯度経度
    /**
     * Keeps doGetCurrentLocation to one request at a time. Both listener callbacks clear it before
     * anything else.
     */
    private var mIsLocationGetting = false // 位置情報取得スレッド実行中フラグ
    /**
     * Makes searchOnCenter drop calls while a request is in flight. It is cleared in the response
     * callback.
     */
    private var mSearching = false // サーバ通信スレッド実行中フラグ
    /**
     * Gates searchOnCenter until favourite ids are loaded. Nothing in this class sets it back to
     * false.
     */
    private var mGotFavorite = false

    private var mLocationPermHandler: LocationPermissionHandler<Fragment>? = null

    /**
     * Consulted by onRequestPermissionsResult only when mLocationPermissionHandler is null. It is
     * cleared after it receives one result.
     */
    internal var mSecondReqLocationPermissionHandler: LocationPermissionHandler<ShopSearchFragment>? = null
    /**
     * Assigned by initPerm. It is given the next permission result and then cleared, so each
     * handler serves one request.
     */
    private var mLocationPermissionHandler: LocationPermissionHandler<ShopSearchFragment>? = null

    /**
     * True while the first-visit tutorial is on screen, so sendLogOnResume logs the tutorial
     * screen instead of the map screen.
     */
    internal var mVisibleTutorial = false

    /**
     * Stays false until the first search response arrives or a favourite sync fails.
     */
    fun canReload(): Boolean = !mFirstLoad

    /**
     * The shop list every view part draws from. The callbacks registered in onViewCreated turn its
     * changes into UI updates.
     */
    internal val mShopList = ShopList()

    /**
     * Besides gating canReload, this makes map-move events ignored until the first response, so
     * the initial camera moves don't show the re-search button.
     */
    private var mFirstLoad = true

    /**
     * Shop ids of the user's favourites, passed to SearchShop.fromMapper for every result. The
     * local path replaces the list object. The server path clears and refills it in place. The
     * header reads it through a lambda, so it always sees the current object.
     */
    internal var mFavShops = mutableListOf<String>()

    /**
     * Dialog whose title, message and button labels are string resource ids kept in the arguments
     * bundle, with -1 meaning absent. The callbacks are static companion fields, so only the
     * latest newInstance call's callbacks apply. Each one runs at most once because it is nulled
     * before it is invoked.
     */
    class ErrorDialogFragment : DialogFragment() {

        // Each setter adds one key and reassigns arguments, so the setters can be called in any
        // order before show.
        private val mBundle = Bundle()

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity)

            // At least one setter must run before the dialog is created, otherwise arguments is
            // null and this throws.
            val args = arguments!!
            val title = args.getInt(KEY_TITLE, -1)
            val message = args.getInt(KEY_MESSAGE, -1)
            val positiveButtonMessage = args.getInt(KEY_POSITIVE_BTN_MESSAGE, -1)
            val negativeButtonMessage = args.getInt(KEY_NEGATIVE_BTN_MESSAGE, -1)

            if (title != -1) {
                builder.setTitle(title)
            }
            if (message != -1) {
                builder.setMessage(message)
            }
            if (positiveButtonMessage != -1) {
                // Pressing the positive button first drops the pending negative callback so it can
                // never fire later. showDialogFragment passes no onPositive, so there Close only
                // discards the retry action.
                builder.setPositiveButton(positiveButtonMessage) { _, _ ->
                    onNegative = null
                    onPositive?.also {
                        onPositive = null
                        it()
                    }
                }
            }
            if (negativeButtonMessage != -1) {
                // Runs and clears the negative callback, such as a retry, then dismisses without
                // requiring saved state.
                builder.setNegativeButton(negativeButtonMessage) { _, _ ->
                    onNegative?.also {
                        onNegative = null
                        it()
                    }
                    dismissAllowingStateLoss()
                }
            }

            return builder.create()
        }

        fun setTitle(title: Int) {
            setIntArgs(KEY_TITLE, title)
        }

        fun setMessage(message: Int) {
            setIntArgs(KEY_MESSAGE, message)
        }

        fun setPositiveButton(positiveButtoMsg: Int) {
            setIntArgs(KEY_POSITIVE_BTN_MESSAGE, positiveButtoMsg)
        }

        fun setNegativeButton(negativeButtonMsg: Int) {
            setIntArgs(KEY_NEGATIVE_BTN_MESSAGE, negativeButtonMsg)
        }

        // All keys go into the one mBundle, so setting the message after the title keeps both.
        private fun setIntArgs(key: String, arg: Int) {
            mBundle.putInt(key, arg)
            arguments = mBundle
        }

        companion object {
            private val KEY_TITLE = "key_title"
            private val KEY_MESSAGE = "key_message"
            private val KEY_POSITIVE_BTN_MESSAGE = "key_positive_btn_message"
            private val KEY_NEGATIVE_BTN_MESSAGE = "key_negative_btn_message"

            val TAG: String = ErrorDialogFragment::class.java.simpleName
            /**
             * Static slots shared by every instance. A second newInstance before the first dialog
             * is answered replaces the first dialog's callbacks.
             */
            private var onPositive: (() -> Unit)? = null
            private var onNegative: (() -> Unit)? = null

            /**
             * Overwrites both static callbacks even when passed null, clearing any left from an
             * earlier dialog.
             */
            fun newInstance(
                    onPositive: (() -> Unit)? = null,
                    onNegative: (() -> Unit)? = null): ErrorDialogFragment {
                this.onPositive = onPositive
                this.onNegative = onNegative
                return ErrorDialogFragment()
            }
        }
    }

    /**
     * Starts a shop search around the map centre, or around latLng when given, optionally narrowed
     * to shopId. A call made while another search runs returns at once, and its onEnd and
     * onSuccess are never called. If favourites are not loaded yet, it first syncs them from the
     * server and re-enters with the same arguments. onEnd runs on every delivered response, before
     * error handling. onSuccess runs only after the results are stored.
     */
    internal fun searchOnCenter(
            latLng: LatLng? = null,
            shopId: String? = null,
            onEnd: (() -> Unit)? = null,
            onSuccess: (() -> Unit)? = null) {
        if (mSearching) {
            return
        }
        if (!mGotFavorite) {
            syncServer {
                searchOnCenter(latLng, shopId, onEnd, onSuccess)
            }
            return
        }
        mSearching = true
        startShopListLoading()
        // A caller-supplied latLng is set on the builder after the map-centre one. The header's
        // address and history handlers pass explicit coordinates, so the search does not depend on
        // the camera animation having finished.
        val mapper = ShopsSearchRequestMapper
                .Builder()
                .latLng(mMap.currentLatLng.latitude,
                        mMap.currentLatLng.longitude)
                .keyword(mShopSearchHeader.keyword)
                .shopId(shopId).run {
                    if (latLng != null) {
                        latLng(latLng.latitude, latLng.longitude)
                    } else {
                        this
                    }
                }
                .build()
        APIShopsSearch().call(
                mapper
        ) { e, list ->
            if (activity == null) {
                return@call
            }
            // These resets run for success and failure alike: the first load is marked done, the
            // header is made ready, the list is collapsed and the header loading ends.
            mFirstLoad = false
            mShopSearchHeader.ready()
            mShopSearchShopList.close()
            mShopSearchHeader.endLoading()
            mSearching = false
            onEnd?.invoke()
            // On failure, the shown shops are cleared and the retry dialog re-runs this search
            // with identical arguments.
            if (e != null) {
                mShopList.clear()
                showRetry {
                    searchOnCenter(latLng, shopId, onEnd, onSuccess)
                }
                return@call
            }
            // Each result is built against the current favourite ids, and a null result list
            // becomes an empty list.
            mShopList.replace(list?.map { SearchShop.fromMapper(it, mFavShops!!) } ?: emptyList())
            mShopSearchHorizontalShopList.visibility = View.GONE
            mNearSearchBtn.visibility = View.GONE
            mLastSearchLL = latLng ?: mMap.currentLatLng
            // The camera is fitted only when shops remain after filtering. An empty result leaves
            // it where it is.
            if (!mShopList.filtered.isEmpty()) {
                mMap.moveCameraDistanceWithShops(mShopList.filtered)
            }
            onSuccess?.invoke()
        }
    }

    /**
     * A logged-in user's favourites come from the server asynchronously. Otherwise the local list
     * is read and function runs synchronously within this call.
     */
    private fun updateFavState(function: () -> Unit) {
        if (MyPageLogic(activity).isLogin) {
            syncServer(function)
        } else {
            mFavShops = FavoriteLogic.getLocalFavListAsc()
            mGotFavorite = true
            function()
        }
    }

    /**
     * Fetches favourite shop ids from the server, stores them and then runs function. On error it
     * marks the first load done, clears the shop list and offers a retry that repeats this sync
     * with the same continuation. In that case function never runs.
     */
    internal fun syncServer(function: () -> Unit) {
        FavoriteLogic.getServerFavList(requireActivity(), { apiFavorite, e ->
            if (activity == null) {
                return@getServerFavList
            }
            if (e != null) {
                mFirstLoad = false
                mShopList.clear()
                showRetry {
                    syncServer(function)
                }
                return@getServerFavList
            }
            // Filled in place rather than replaced, so the header's favShops lambda keeps pointing
            // at the updated list.
            mFavShops!!.clear()
            for (f in apiFavorite!!.shopList) {
                mFavShops!!.add(f.shopId)
            }
            mGotFavorite = true
            function()
        })
    }

    /**
     * Wires the list callbacks, view parts and map, then shows a loading state until the map's
     * init callback triggers the first search. The order matters: mShopList callbacks are set
     * before any search can run. onInitEnded also touches mShopSearchHeader, which is only
     * assigned later in initHeader.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // キーボード表示非表示検出
        (view.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            view.getWindowVisibleDisplayFrame(r)
            val screenHeight = view.rootView.height
            val keyboardHeight = screenHeight - (r.bottom - r.top)
            if (keyboardHeight > 500) {
                (activity as? BaseFragmentActivity)?.hideFooter()
            } else {
                (activity as? BaseFragmentActivity)?.showFooter()
            }
        })

        mShopListBg = view.findViewById(R.id.shopListBg)

        // ShopListへアイテムをセット
        mShopList.categoryItems.addAll(mCategoryItems)
        mShopList.narrowItems.addAll(mNarrowItems)

        // A fresh result set cancels any pending one-shot hook from setupSearchOnNextFilter before
        // redrawing everything.
        mShopList.onShopsChanged = { shops ->
            mShopList.onFilterChanged = null
            setupAllShopStatus(shops)
        }

        // Analytics fire only when a category is being selected, using the first active chip's id.
        // The chips and all lists are then refreshed.
        mShopList.onCategoryChanged = { shops, isSelecting ->
            if (isSelecting) {
                shops.getCategoryItemsToCategoryListItems().firstOrNull {
                    it.isActive
                }?.let {
                    AnalyticsLogger.sendTapShopSearchCategory(activity, it.categoryId)
                }
            }
            mShopSearchCategoryListRecycleAdapter.update(shops.getCategoryItemsToCategoryListItems())
            setupAllShopStatus(shops)
        }
        // The existence check stops a second dialog from stacking on fast taps. The dialog's tag
        // routes its items and checks to the category methods of mShopList.
        mShopList.onOtherCategorySelected = setOnOtherCategorySelected@{
            if (ShopSearchNarrowListDialogFragment.isExists(childFragmentManager)) {
                return@setOnOtherCategorySelected
            }

            AnalyticsLogger.sendTapShopSearchCategory(activity, "-1")

            ShopSearchNarrowListDialogFragment.show(
                    "カテゴリを選ぶ",
                    TAG_CATEGORY_DIALOG,
                    childFragmentManager, 0.9f)
        }
        // INVISIBLE rather than GONE keeps the badge's layout space when no filter is active.
        mShopList.onNarrowChanged = { shops ->
            mNarrowBadge.visibility = if (shops.hasNarrow)
                View.VISIBLE
            else
                View.INVISIBLE
            setupAllShopStatus(shops)
        }

        // Refreshes list, pager and markers after a favourite change. Unlike setupAllShopStatus,
        // it neither collapses the list nor clears the current selection.
        mShopList.onAllFavoriteChanged = { shops ->
            mShopSearchShopList.updateData(shops.filtered)
            mShopSearchHorizontalShopAdapter.load(shops.filtered!!)
            mMap.deleteMarkers()
            mMap.addShopIcon(shops.filtered)
        }

        mNarrowBadge = view.findViewById(R.id.notice_badge)

        // リスト表示切替ボタン
        mShowListButton = view.findViewById(R.id.showListButton)
        // Switches from a single selected shop back to the full list. The camera returns to the
        // last search point and every marker selection is cleared.
        mShowListButton.setOnClickListener {
            AnalyticsLogger.sendTapShopSearchShopListTap(context)
            mShopSearchHorizontalShopList.visibility = View.GONE
            visibleShopList()
            mLastSearchLL?.also {
                mMap.moveCamera(it.latitude, it.longitude)
            }
            mShopSearchShopList.fixHeight()
            resetMarkers()
            mShowListButton.visibility = View.GONE
        }
        mLocationButton = view.findViewById(R.id.myLocationBtn)
        // Ignored unless the button is visible. onHeightChanged makes it INVISIBLE while the list
        // covers most of the map.
        mLocationButton.setOnClickListener {
            if (mLocationButton.visibility != View.VISIBLE) {
                return@setOnClickListener
            }
            AnalyticsLogger.sendTapShopSearchCurrentLocation(context)
            if (mMap.locationNotActivated) {
                return@setOnClickListener
            }
            // The camera is about to move to the user, so the re-search button is offered for the
            // new area.
            mNearSearchBtn.visibility = View.VISIBLE
            getCurrentLocation()
        }
        mNearSearchBtn = view.findViewById(R.id.nearSearchBtn)
        mNearSearchBtn.setOnClickListener {
            AnalyticsLogger.sendTapShopSearchReSearch(context)
            searchOnCenter()
        }
        mCopyRight = view.findViewById(R.id.copyRight)

        mMap = ShopSearchMap(view.findViewById<MapView>(R.id.mapView), activity)
        // Start of the first-search chain: handle any incoming scheme in the header, load
        // favourites, then search at the map centre.
        mMap.onInitEnded = {
            mShopSearchHeader.handleSchemeIfNeed()
            updateFavState {
                searchOnCenter()
            }
        }
        mMap.onGotCopyRight = {
            mCopyRight!!.text = it
        }
        mMap.setOnMoved {
            if (mFirstLoad) {
                return@setOnMoved
            }
            mNearSearchBtn.visibility = View.VISIBLE
            mShopSearchShopList.close()
        }
        // Tapping an already selected marker while the pager is shown only re-centres the camera.
        // Any other marker shrinks the list, then selects that shop and pages the pager to it.
        // Unknown ids are ignored.
        mMap.setOnMarkerSelected { shopId ->
            val shop = mShopList.find(shopId) ?: return@setOnMarkerSelected
            if (shop.isSelecting && mShopSearchHorizontalShopList.visibility == View.VISIBLE) {
                mMap.animateCamera(shop.latitude, shop.longitude)
            } else {
                hideShopSearchShopList {
                    selectShop(shop)
                    selectHorizontalShop(shop)
                }
            }
        }
        // A failed map load offers a retry that runs a plain centre search.
        mMap.onDidFailedMapLoad = {
            showRetry {
                searchOnCenter()
            }
        }
        // The MapView lifecycle is forwarded from here and from the onStart through onDestroy
        // overrides below.
        mMap.onCreate(savedInstanceState)

        // When the launching intent carries a URL, a modal web screen is opened on a later
        // main-loop pass, after this setup has finished.
        val info = ShopSearchScemeInfo()
        info.parse(activity!!.intent)
        if (!TextUtils.isEmpty(info.url)) {
            Handler(Looper.getMainLooper())
                    .post {
                        TransitionHelper.callModalFragment(
                                activity,
                                info.url,
                                null,
                                true,
                                "innerweb",
                                "third_")
                    }
        }

        // These must run before startShopListLoading and the tutorial, which use the lateinit
        // views they assign.
        initHeader(view, info)
        initSearchShopList(view)
        initHorizontalSearchShopList(view)
        initCategoryList(view)

        startShopListLoading()

        // The seen flag is saved as soon as the tutorial is scheduled, so a tutorial that is
        // interrupted is not shown again. view.post waits for layout so the category list and
        // narrow tab report real bounds. The category rectangle is trimmed by 8.getDp() at the
        // bottom.
        if (!ModelUtil.readBoolean(activity, "key_is_shop_search_first_visible_ended", false)) {
            mVisibleTutorial = true
            ModelUtil.saveBoolean(activity, "key_is_shop_search_first_visible_ended", true)
            view.post {
                val narrowTabBg = view.findViewById<View>(R.id.header_narrow_frame)
                (activity as BaseFragmentActivity).showShopSearchTutorial(
                        Rect(
                                mCategoryList.left,
                                mCategoryList.top,
                                mCategoryList.right,
                                mCategoryList.bottom - 8.getDp()
                        ),
                        Rect(
                                narrowTabBg.left,
                                narrowTabBg.top,
                                narrowTabBg.right,
                                narrowTabBg.bottom
                        )) {
                    mVisibleTutorial = false
                    sendLogOnResume()
                }
            }
        }
    }

    /**
     * Full redraw after a list change: the vertical list is shown but collapsed, the pager is
     * hidden, both adapters get the filtered shops and markers are rebuilt with no selection.
     */
    private fun setupAllShopStatus(shops: ShopList) {
        visibleShopList()
        mShopSearchShopList.close()
        mShopSearchHorizontalShopList.visibility = View.GONE
        mShopSearchShopList.updateData(shops.filtered)
        mShopSearchHorizontalShopAdapter.load(shops.filtered)
        mShopSearchShopList.fixHeight()
        mShowListButton.visibility = View.GONE
        resetMarkers()
    }

    /**
     * Selection is cleared between removing and re-adding the icons, so the new markers are drawn
     * unselected.
     */
    private fun resetMarkers() {
        mMap.deleteMarkers()
        mShopList.clearSelectingAll()
        mMap.addShopIcon(mShopList.filtered)
    }

    private fun startShopListLoading() {
        mShopSearchHorizontalShopList.visibility = View.GONE
        mShowListButton.visibility = View.GONE
        visibleShopList()
        mShopSearchShopList.startLoading()
    }

    /**
     * Saves a favourite, then reloads favourite ids and runs function. With more than 99 stored
     * (100 or more), a limit dialog is shown and function is not run. With 99 stored the insert
     * proceeds to 100. On an insert error or a detached fragment nothing happens, so the UI is
     * never toggled.
     */
    private fun addFavorite(
            shopInfo: SearchShop,
            function: () -> Unit) {
        if (Favorite.count() > 99) {
            AlertDialog.Builder(context)
                    .setMessage("お気に入り登録上限の100件に達しました。\n" +
                            "この店舗を登録するには、[お気に入り店舗の管理]で他の店舗を解除してください。")
                    .setPositiveButton(R.string.button_name_close, null)
                    .create()
                    .show()
            return
        }
        Favorite({ e, _, _, _ ->
            if (activity == null) {
                return@Favorite
            }
            if (e != null) {
                return@Favorite
            }
            AnalyticsLogger.sendTapShopSearchEditFav(context, true, shopInfo.id, shopInfo.name)
            updateFavState(function)
        }, "", true, shopInfo.id).apply {
            shopId_ = shopInfo.id
            shopName_ = shopInfo.name
            categoryId_ = shopInfo.categoryId.toString()
            // The address is "〒", the zipcode and a space, followed by address1 and any non-empty
            // address2 and address3, joined with no separators. For example, zipcode "1000001"
            // with parts "A", empty, "C" gives "〒1000001 AC".
            address_ = "〒" + shopInfo.zipcode + " "
            address_ += shopInfo.address1
            if (!TextUtils.isEmpty(shopInfo.address2)) address_ += shopInfo.address2
            if (!TextUtils.isEmpty(shopInfo.address3)) address_ += shopInfo.address3
        }.insert(activity)
    }

    /**
     * Deletes a favourite with the same callback pattern as addFavorite, but without a count
     * limit.
     */
    private fun delFavorite(shopId: String, shopName: String, function: () -> Unit) {
        Favorite({ e, _, _, _ ->
            if (activity == null) {
                return@Favorite
            }
            if (e != null) {
                return@Favorite
            }
            AnalyticsLogger.sendTapShopSearchEditFav(context, false, shopId, shopName)
            updateFavState(function)
        }, "", false, shopId).delete(
                activity,
                shopId)
    }

    /**
     * A tapped chip is selected on mShopList by its categoryName. The adapter starts from
     * mShopList's current category state.
     */
    private fun initCategoryList(view: View) {
        mShopSearchCategoryListRecycleAdapter = ShopSearchCategoryListRecycleAdapter(
                requireActivity(),
                mOnItemClicked = { _, model -> mShopList.selectCategoryOnMap(model.categoryName) })
        mCategoryList = view.findViewById(R.id.categoryList)
        mCategoryList.adapter = mShopSearchCategoryListRecycleAdapter
        mShopSearchCategoryListRecycleAdapter.update(mShopList.getCategoryItemsToCategoryListItems())
    }

    /**
     * Flips the shop's favourite in mShopList and redraws both lists only after the add or delete
     * succeeds and the favourites are reloaded. changed true adds and false removes. onEnd, which
     * callers use to redraw map icons, runs only on that success path.
     */
    private fun toggleFavorite(shop: SearchShop, changed: Boolean, onEnd: () -> Unit) {
        val onUpdateEnd = {
            mShopList.toggleFavorite(shop)
            mShopSearchShopList.updateData(mShopList.filtered)
            mShopSearchHorizontalShopAdapter.load(mShopList.filtered)
            onEnd()
        }

        if (changed) {
            addFavorite(shop, onUpdateEnd)
        } else {
            delFavorite(shop.id, shop.name, onUpdateEnd)
        }
    }

    /**
     * The header reads the activity and the map centre through lambdas, so it always gets current
     * values rather than copies taken at init.
     */
    private fun initHeader(view: View, info: ShopSearchScemeInfo) {
        mShopSearchHeader = view.findViewById(R.id.header)
        mShopSearchHeader.getActivity = {
            activity
        }
        mShopSearchHeader.init(info) { mMap.currentLatLng }

        mShopSearchHeader.addCategoryItems(mCategoryItems)
        mShopSearchHeader.addNarrowItems(mNarrowItems)

        mShopSearchHeader.onRetry = {
            showRetry(it)
        }

        // With no specific shop, every result is shown. More than one shop fits the camera after
        // the next layout pass, exactly one animates to it, and none leaves the camera alone. With
        // a chosen shop, only the entry with its id is kept and selected. The next filter change
        // then starts a fresh centre search.
        mShopSearchHeader.onShopSelected = { item, shops ->
            if (item == null || item.item == null) {
                mShopList.replace(shops)

                if (mShopList.filtered.size > 1) {
                    view.post {
                        mMap.moveCameraDistanceWithShops(mShopList.filtered)
                    }
                } else if (!mShopList.filtered.isEmpty()) {
                    mMap.animateCamera(
                            mShopList.filtered.first().run {
                                latitude
                            },
                            mShopList.filtered.first().run {
                                longitude
                            })
                }
            } else {
                mShopList.replace(shops.filter {
                    item.item.id == it.id
                })

                hideShopListAndSelectShop(item.item.id)
                setupSearchOnNextFilter()
            }
        }

        // A suggestion without an item is ignored. Otherwise the search uses the address
        // coordinates directly rather than waiting for the camera.
        mShopSearchHeader.onAddressSelected = setOnAddressSelected@{
            if (it.item == null) {
                return@setOnAddressSelected
            }
            mMap.animateCamera(it.item.latLng.latitude, it.item.latLng.longitude)
            searchOnCenter(LatLng(it.item.latLng.latitude, it.item.latLng.longitude))
        }

        // Address or station history searches at the stored point. Keyword history searches at the
        // centre. Shop history searches by shop id and selects that shop once results arrive. An
        // entry matching none of the three is only logged.
        mShopSearchHeader.onHistorySelected = {
            AnalyticsLogger
                    .sendTapShopSearchHistory(context, it.getDataTypeName())
            when {
                it.isAddressOrStationHistory -> {
                    mMap.animateCamera(it.lat, it.lng)
                    searchOnCenter(LatLng(it.lat, it.lng))
                }
                it.isKeywordHistory -> searchOnCenter()
                it.isShopHistory -> {
                    mShopSearchHeader.startLoading()
                    searchOnCenter(shopId = it.shopId, onSuccess = {
                        hideShopListAndSelectShop(it.shopId)
                        setupSearchOnNextFilter()
                    })
                }
            }
        }

        // Guarded like the category dialog, so repeated taps open one dialog. Its tag routes to
        // the narrow methods of mShopList.
        mShopSearchHeader.setOnNarrowButtonClicked {
            if (ShopSearchNarrowListDialogFragment.isExists(childFragmentManager)) {
                return@setOnNarrowButtonClicked
            }
            AnalyticsLogger.sendTapShopSearchContentSelect(context)
            ShopSearchNarrowListDialogFragment.show("絞り込み", TAG_CONS_DIALOG, childFragmentManager)

        }

        // Runs when the search area finishes hiding: the chips are reloaded and the map screen
        // view is logged.
        mShopSearchHeader.onSearchAreaHideEnded = {
            mShopSearchCategoryListRecycleAdapter.reload()
            AnalyticsLogger.sendShopSearchMapScreenLog(activity)
        }

        mShopSearchHeader.favShops = {
            mFavShops
        }

        mShopSearchHeader.onClearKeywordOnMap = {
            searchOnCenter()
        }
    }

    private fun initSearchShopList(view: View) {
        mShopSearchShopList = view.findViewById(R.id.shopSearchShopList)
        mShopSearchShopList.init({ shop: SearchShop, favState: Boolean ->
            toggleFavorite(shop, favState) {
                mMap.addShopIcon(mShopList.filtered)
            }
        }, { shop: SearchShop ->
            goShopInfo(shop)
        })

        mShopSearchShopList.onHeightChanged = {
            if (it > mShopSearchShopList.getMaxHeight() * 0.8) {
                mLocationButton.visibility = View.INVISIBLE
                mShopListBg.visibility = View.VISIBLE
                mCopyRight!!.visibility = View.INVISIBLE
                var f = it.toFloat() / view.height
                if (f > 1f) {
                    f = 1f
                }
                mShopListBg.alpha = f
            } else {
                mLocationButton.visibility = View.VISIBLE
                mShopListBg.visibility = View.INVISIBLE
                mCopyRight!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shrinks the list first, then hides the re-search button and selects the shop by id. Nothing
     * is selected if the id is no longer in mShopList.
     */
    internal fun hideShopListAndSelectShop(id: String) {
        hideShopSearchShopList {
            mNearSearchBtn.visibility = View.GONE

            mShopList.find(id)?.also { shop ->
                selectShop(shop)
                selectHorizontalShop(shop)
            }
        }
    }

    /**
     * Jumps without animation, so onPageSelected sees a shop that selectShop has already marked as
     * selecting and does not select it again.
     */
    internal fun selectHorizontalShop(shop: SearchShop) {
        mShopSearchHorizontalShopList.visibility = View.VISIBLE
        (mCopyRight!!.layoutParams as RelativeLayout.LayoutParams).run {
            removeRule(RelativeLayout.ABOVE)
            addRule(RelativeLayout.ABOVE, R.id.shopSearchHorizontalShopList)
        }
        mShopSearchHorizontalShopList.setCurrentItem(mShopList.indexOf(shop), false)
    }

    /**
     * Registers a back-stack listener before navigating. When the stack becomes empty again, the
     * listener removes itself, reloads favourites and re-searches, so changes made on the detail
     * screen show up here.
     */
    private fun goShopInfo(shop: SearchShop) {
        (activity ?: null)?.supportFragmentManager?.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                if ((activity ?: null)?.supportFragmentManager?.backStackEntryCount == 0) {
                    (activity ?: null)?.supportFragmentManager?.removeOnBackStackChangedListener(this)
                    updateFavState {
                        searchOnCenter()
                    }
                }
            }
        })
        AnalyticsLogger.sendTapShopSearchNameSearch(context, shop.categoryId.toString(), shop.id, shop.name)
        TransitionHelper.callShopInfoFragment(
                this,
                shop.id)
    }

    /**
     * The fav and tap callbacks act only for the current page. Taps on the partly visible
     * neighbour pages are ignored.
     */
    private fun initHorizontalSearchShopList(view: View) {
        mShopSearchHorizontalShopAdapter = ShopSearchShopHorizontalRecyclerAdapter(
                requireActivity(),
                { position, shop: SearchShop, favState: Boolean ->
                    if (position == mShopSearchHorizontalShopList.currentItem) {
                        toggleFavorite(shop, favState) {
                            mMap.addShopIcon(mShopList.filtered)
                        }
                    }
                },
                { position, shop: SearchShop ->
                    if (position == mShopSearchHorizontalShopList.currentItem) {
                        goShopInfo(shop)
                    }
                })

        mShopSearchHorizontalShopList = view.findViewById(R.id.shopSearchHorizontalShopList)
        mShopSearchHorizontalShopList.offscreenPageLimit = 2
        // Shifts each page by minus position times an offset. On wide screens the offset is the
        // margin difference less 10.getDp() * 2, otherwise 10.getDp() * 2 itself. So with position
        // 1 on a narrow screen, the next page moves left by 20dp and its edge shows beside the
        // current card.
        mShopSearchHorizontalShopList.setPageTransformer { page, position ->
            val marginDiff = calcHorizontalListHorizontalMargin()
            val w = view.width
            val listMaxWidth = resources.getDimensionPixelOffset(R.dimen.shop_search_list_max_width)
            page.translationX = -position * (if (w > listMaxWidth) {
                marginDiff - (10.getDp() * 2)
            } else {
                (10.getDp() * 2)
            })
        }
        // Swipes select the page's shop. Changes made while the pager is hidden, or to a shop that
        // is already selecting, are ignored, which stops selectHorizontalShop from looping back
        // through selectShop.
        mShopSearchHorizontalShopList.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                if (mShopSearchHorizontalShopList.visibility != View.VISIBLE ||
                        mShopList.filtered[position].isSelecting) {
                    return
                }
                selectShop(mShopList.filtered[position])
            }
        })
        mShopSearchHorizontalShopList.adapter = mShopSearchHorizontalShopAdapter
        // Posted so that view.width is measured. Cards get the fragment width minus 15.getDp() on
        // each side.
        mShopSearchHorizontalShopList.post {
            val w = view.width - (15.getDp() * 2)
            mShopSearchHorizontalShopAdapter.setParentWidth(w)
            mShopSearchHorizontalShopAdapter.setItemHorizontalMargin(calcHorizontalListHorizontalMargin())
        }
    }

    /**
     * The camera move is posted so it runs after the marker redraw and any pending layout.
     */
    private fun selectShop(shop: SearchShop) {
        mShopList.selectShop(shop)
        mMap.addShopIcon(mShopList.filtered)
        view?.post {
            mMap.moveCamera(shop.latitude, shop.longitude)
        }
    }

    /**
     * No-op once detached, since the snackbar needs the activity content view.
     */
    private fun showRational(message: String) {
        if (activity == null || view == null) {
            return
        }
        UiHelper.showSnackbarLong(
                activity,
                activity!!.findViewById(android.R.id.content),
                message)
    }

    /**
     * Jumps to the last known location first. On API 30 and later with location permission already
     * granted, a fresh fix is requested only when no last known location exists. Otherwise the
     * permission handlers are prepared to fetch a fix after a grant, again only when none was
     * known.
     */
    fun getCurrentLocation() {
        val location = mMap.lastKnownLocation()
        location?.run {
            mMap.animateCamera(latitude, longitude, null)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                LocationPermissionHandler
                        .isNormalLocationPermissionGranted(context)) {
            if (location == null) {
                doGetCurrentLocation()
            }
            return
        }
        initPerm(location == null)
        mLocationPermHandler?.requestPermission()
    }

    /**
     * Returns the horizontal space left beside the card content, with d = 15.getDp(). For example,
     * a 1080 px view, an 800 px maximum and d = 45 gives 1080 - (800 - 90) = 370. A view no wider
     * than the maximum always gives 2d, and so does a missing view, because both widths fall back
     * to 0.
     */
    private fun calcHorizontalListHorizontalMargin(): Int {
        val w = view?.width ?: 0
        val listMaxWidth = view?.resources?.getDimensionPixelOffset(R.dimen.shop_search_list_max_width) ?: 0
        return w - if (w > listMaxWidth) {
            listMaxWidth - (15.getDp() * 2)
        } else {
            (w - (15.getDp() * 2))
        }
    }

    /**
     * Requests one fix from the location manager. Without permission it shows the rationale
     * snackbar instead. A null fix offers a retry dialog, and a disabled provider offers a dialog
     * that opens the system location settings.
     */
    internal fun doGetCurrentLocation() {
        if (mIsLocationGetting) {
            return
        }

        if (!LocationPermissionHandler
                        .isNormalLocationPermissionGranted(activity)) {
            showRational(resources.getString(R.string.map_perm_rational))
            return
        }

        mIsLocationGetting = true
        val locMgr = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        LocationLogic().getCurrentLocation(locMgr, object : LocationLogic.LocationLogicListener {
            override fun onLocationResponse(location: Location?) {
                mIsLocationGetting = false
                if (activity == null) {
                    return
                }
                if (location == null) {
                    showDialogFragment(
                            R.string.msg_locate_error,
                            R.string.retry_button_label) {
                        doGetCurrentLocation()
                    }
                    return
                }
                // The location icon is toggled only after a real fix has moved the camera.
                mMap.animateCamera(location.latitude, location.longitude, null)
                mMap.toggleLocationIcon()
            }

            override fun onLocationProviderNotEnabled() {
                mIsLocationGetting = false
                if (activity == null) {
                    return
                }
                showDialogFragment(
                        R.string.locate_prompt,
                        R.string.msg_enable) {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            }
        })
    }

    /**
     * Standard data-error dialog. Its second button runs onRetry.
     */
    private fun showRetry(onRetry: (() -> Unit)? = null) {
        showDialogFragment(
                R.string.error_data,
                R.string.reget_button_label,
                onRetry)
    }

    /**
     * Close is always the positive button, and the given label runs onNegative. The dialog can't
     * be cancelled, so the user must pick one of the two.
     */
    private fun showDialogFragment(
            messageId: Int,
            negativeButtonLabel: Int,
            onNegative: (() -> Unit)? = null) {
        val f = ErrorDialogFragment
                .newInstance(
                        onNegative = onNegative)
                .apply {
                    setMessage(messageId)
                    setPositiveButton(R.string.button_name_close)
                    setNegativeButton(negativeButtonLabel)
                    isCancelable = false
                }

        try {
            f.show(
                    childFragmentManager,
                    ErrorDialogFragment.TAG)
        } catch (e: IllegalStateException) {
            // エラーリトライダイアログ表示中に画面が死んでいた場合は何もしない
        }
    }

    /**
     * Picks a direct background-location request or one made after the foreground grant, depending
     * on what the device allows. In both paths a grant fetches a fix only when shouldGetLocation
     * is true. The rationale is shown only if normal permission is still missing, and the message
     * passed to ngHandler must be non-null.
     */
    private fun initPerm(
            shouldGetLocation: Boolean) {
        val okHandler: () -> Unit = {
            if (shouldGetLocation) {
                doGetCurrentLocation()
            }
        }

        val ngHandler = {
            message: String? ->
            if (!LocationPermissionHandler.isNormalLocationPermissionGranted(
                            activity)) {
                showRational(message!!)
            }
        }
        mLocationPermissionHandler =
                if (LocationPermissionHandler
                                .canDirectBgLocationRequest(requireActivity())) {
                    LocationPermissionHandler.requestBgLocationPermission(
                            this,
                            okHandler,
                            ngHandler)
                } else {
                    LocationPermissionHandler.requestBgLocationPermissionAfterFg(
                            this,
                            { _ ->
                                if (shouldGetLocation) {
                                    doGetCurrentLocation()
                                }
                            },
                            {},
                            ngHandler)
                }
        mLocationPermissionHandler?.rationaleMessageResId = R.string.map_perm_rational
    }

    /**
     * The list becomes invisible and then resizes to 160dp. onEnd runs when the height change
     * completes.
     */
    private fun hideShopSearchShopList(onEnd: (() -> Unit)? = null) {
        mShopSearchShopList.visibility = View.INVISIBLE
        mShopSearchShopList.changeHeight(160.getDp(), onEnd)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // The map is created before the layout holding the MapView is inflated.
        ShopSearchMap.createMap(requireActivity())
        return inflater.inflate(R.layout.fragment_shop_search, container, false)
    }

    /**
     * Forwards a result to one handler only, preferring mLocationPermissionHandler, and clears it
     * so a later result goes to the next pending handler.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults)
        if (null != mLocationPermissionHandler) {
            mLocationPermissionHandler!!.permissionResult(
                    requestCode,
                    permissions,
                    grantResults)
            mLocationPermissionHandler = null
        } else if (null != mSecondReqLocationPermissionHandler) {
            mSecondReqLocationPermissionHandler!!.permissionResult(
                    requestCode,
                    permissions,
                    grantResults)
            mSecondReqLocationPermissionHandler = null
        }
    }

    override fun onStart() {
        super.onStart()
        mMap.onStart()
    }

    override fun onResume() {
        super.onResume()
        mMap.onResume()
        sendLogOnResume()
    }

    /**
     * Arms a one-shot hook. The next filter change clears it, empties the header text and searches
     * at the map centre. onShopsChanged also clears it when new results arrive first.
     */
    internal fun setupSearchOnNextFilter() {
        mShopList.onFilterChanged = {
            mShopList.onFilterChanged = null
            mShopSearchHeader.clearText()
            searchOnCenter()
        }
    }

    /**
     * Logs the screen that matches the header state: -1 is the map, or the tutorial while it is
     * visible, and 0, 1 and 2 are the free-word history, shop and address screens. Any other value
     * logs nothing.
     */
    internal fun sendLogOnResume() {
        (activity as? BaseFragmentActivity)?.apply {
            when (mShopSearchHeader.visibleStatus) {
                -1 -> {
                    if (mVisibleTutorial) {
                        sendShopSearchTutorialScreenLog()
                    } else {
                        AnalyticsLogger.sendShopSearchMapScreenLog(context)
                    }
                }
                0 -> AnalyticsLogger.sendShopSearchFreeWordHistoryScreenLog(context)
                1 -> AnalyticsLogger.sendShopSearchFreeWordShopScreenLog(context)
                2 -> AnalyticsLogger.sendShopSearchFreeWordAddressScreenLog(context)
            }
        }
    }

    private fun visibleShopList() {
        (mCopyRight!!.layoutParams as RelativeLayout.LayoutParams).run {
            removeRule(RelativeLayout.ABOVE)
            addRule(RelativeLayout.ABOVE, R.id.shopSearchShopList)
        }
        mShopSearchShopList.visibility = View.VISIBLE
    }

    override fun onPause() {
        super.onPause()
        mShopSearchHeader.onPause()
        mMap.onPause()
    }

    override fun onStop() {
        super.onStop()
        mMap.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMap.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMap.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        mMap.onDestroy()
    }

    override fun setHierarchy() {
        hierarchy = "first_"
    }

    /**
     * Gives each dialog its items by tag. An unknown tag gets an empty list.
     */
    override fun getNarrowItems(tag: String): List<NarrowItem> {
        return when (tag) {
            TAG_CONS_DIALOG -> {
                mShopList.narrowItems
            }
            TAG_CATEGORY_DIALOG -> {
                mShopList.getCategoryItemsToNarrowListItems()
            }
            else -> {
                listOf()
            }
        }
    }

    /**
     * Routes a checkbox change to the narrow or the category selection by dialog tag. Unknown tags
     * are ignored.
     */
    override fun onCheckChanged(tag: String, index: Int, isChecked: Boolean) {
        when (tag) {
            TAG_CONS_DIALOG -> {
                mShopList.selectNarrow(index)
            }
            TAG_CATEGORY_DIALOG -> {
                mShopList.selectCategoryOnNarrow(index)
            }
        }
    }

    /**
     * On close, logs the checked options. The narrow log skips entry 0. The category log sends the
     * ids and titles of the checked items as two parallel lists.
     */
    override fun onDismissShopSearchNarrowList(tag: String) {
        when (tag) {
            TAG_CONS_DIALOG -> {
                AnalyticsLogger.sendShopSearchContentSelect(
                        context,
                        mShopList.narrowItems
                                .subList(1, mShopList.narrowItems.size)
                                .filter { it.isChecked }
                                .map { it.title }
                )
            }
            TAG_CATEGORY_DIALOG -> {
                AnalyticsLogger.sendShopSearchCategorySelect(
                        context,
                        mShopList.getCategoryItemsFilterUseNarrow()
                                .filter { it.isChecked }
                                .map { it.id },
                        mShopList.getCategoryItemsFilterUseNarrow()
                                .filter { it.isChecked }
                                .map { it.title }
                )
            }
        }
    }

    /**
     * Tags that tell the two dialog kinds apart in the listener callbacks.
     */
    companion object {
        private const val TAG_CONS_DIALOG = "CONS_DIALOG"
        private const val TAG_CATEGORY_DIALOG = "TAG_CATEGORY_DIALOG"

        @JvmStatic
        fun newInstance(): ShopSearchFragment {
            return ShopSearchFragment()
        }
    }
}
