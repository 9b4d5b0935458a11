/*
 * Drives a screen that pairs a map of nearby shops with a search box offering two tabs, one for
 * shop names and one for places looked up by free word. Typing waits 400 ms before a five-item
 * suggestion request, and the search action runs a full request whose results fill a paged list.
 * Choosing a place animates the camera, then the visible rectangle is queried and its shops become
 * markers and a list under the map. The fields searchRunning and stopSuggestOnes gate suggestion
 * traffic, mFavShops is shared by the markers and both lists, and mFirstLoad with mFirstMoved keep
 * the first automatic framing apart from user moves. Failures open a nested dialog whose buttons
 * call back into this fragment with an error code.
 */
package com.welterel.shufoo.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.VoidListener;
import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.APIBelralorFreeWord;
import com.welterel.shufoo.android.api.APIShopListByAreaRange;
import com.welterel.shufoo.android.api.mapper.BelralorFreeWordSearchMapper;
import com.welterel.shufoo.android.api.mapper.MapperBase;
import com.welterel.shufoo.android.api.mapper.ShopListByAreaRangeMapper;
import com.welterel.shufoo.android.api.mapper.ShopListByAreaRangeMapper.Shop;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.HistoryData;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.entities.SearchResultData;
import com.welterel.shufoo.android.entities.SearchResultDataType;
import com.welterel.shufoo.android.helper.GoogleMapHelper;
import com.welterel.shufoo.android.helper.SearchHelper;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.CategoryLogic;
import com.welterel.shufoo.android.logic.FavoriteLogic;
import com.welterel.shufoo.android.logic.LocationLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.logic.SearchHistoryLogic;
import com.welterel.shufoo.android.permissions.LocationPermissionHandler;
import com.welterel.shufoo.android.permissions.RuntimePermissionHandler;
import com.welterel.shufoo.android.util.AALogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.CanReloadChecker;
import com.welterel.shufoo.android.util.HttpUtil;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.StringUtils;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.welterel.shufoo.android.viewparts.CategoryMarkerController;
import com.welterel.shufoo.android.viewparts.LoadOnScrollListener;
import com.welterel.shufoo.android.viewparts.MaxHeightCalculator;
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration;
import com.welterel.shufoo.android.viewparts.SearchHistoryList;
import com.welterel.shufoo.android.viewparts.SearchShopTabLayout;
import com.welterel.shufoo.android.viewparts.SearchedShopList;
import com.welterel.shufoo.android.viewparts.adapter.SearchHistoryListAdapter;
import com.welterel.shufoo.android.viewparts.adapter.SearchResultListAdapter;
import com.welterel.shufoo.android.viewparts.adapter.SearchedShopsRecyclerAdapter;
import com.welterel.shufoo.android.viewparts.adapter.holder.SuggestSearchListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Reports through CanReloadChecker that a reload is possible only after the first rectangle reply
 * has been handled, and takes the clicks of the buttons wired in init.
 */
public class SearchShopFragment extends ShufooBaseFragment
        implements
        View.OnClickListener,
        CanReloadChecker {

    /**
     * Positions returned by the tab layout; getCurrentTabPosition yields -1 before mTab is found,
     * which matches neither value.
     */
    private static final int TAB_STATE_SEARCH_SHOP = 0;
    private static final int TAB_STATE_SEARCH_NON_SHOP = 1;

    /**
     * Error codes stored in the dialog arguments and routed back through onNegativeBtnClick: 1
     * retries the location lookup, 2 opens the system location settings, 3 reruns the radius
     * search at the stored area, 4 reruns the rectangle search, 5 refreshes favourites and 6
     * repeats actionSearch.
     */
    private static final int ERROR_1 = 1;
    private static final int ERROR_2 = 2;
    private static final int ERROR_3 = 3;
    private static final int ERROR_4 = 4;
    private static final int ERROR_5 = 5;
    private static final int ERROR_6 = 6;
    // 地図の倍率設定
    private static final float ZOOM21 = 21.0f;
    /**
     * ZOOM21, ZOOM1 and ZOOM16 feed the maximum, minimum and fixed zoom preferences below; 16 is
     * the level used when jumping to a chosen place or to a very close first shop.
     */
    private static final float ZOOM1 = 1.0f;
    private static final float ZOOM16 = 16.0f;

    /**
     * Alias of this fragment for use inside anonymous adapters, where this names the adapter, so
     * the fragment can be passed to TransitionHelper.callShopInfoFragment.
     */
    private final SearchShopFragment self = this;
    /**
     * Item decoration shared by the full result list and the suggestion list; it is created in
     * init before either list is set up.
     */
    @Nullable
    private RecyclerViewItemDecoration mRecyclerViewItemDecoration;
    /**
     * Assigned in inOnMapReady; afterTextChanged and the rectangle startApi return early while it
     * is null.
     */
    private GoogleMap mGoogleMap;
    /**
     * The paging listener currently attached to mSearchedResultList; settingLoadMoreResultData
     * swaps it so one is attached at a time, and clearScrollListener detaches it.
     */
    private LoadOnScrollListener mLoadOnScrollListener = null;
    /**
     * Ids of favourite shops, passed to the marker controller and both lists to draw favourite
     * state. The logged-out refresh assigns a new list while syncServer refills the existing one,
     * so every consumer is handed the list again after each change rather than relying on a shared
     * reference.
     */
    private List<String> mFavShops = new ArrayList<>();
    /**
     * Reason from the latest camera move start; onCameraIdle schedules a rectangle search only
     * when it is a user gesture.
     */
    private int cameraMoveReason;
    /**
     * Rebuilt from the shop ids each time setupShopsRecyclerView receives a non-empty list; an
     * empty list leaves the previous ids in place.
     */
    private List<String> mCurrentVisibleShopIds = new ArrayList<>();
    /**
     * Delays the rectangle search 2 s after a gesture ends; it is cancelled when the next move
     * starts and in onDestroy, so only the last pause sends a request.
     */
    private Timer mUpdateMarkerTimer;
    /**
     * Map height in pixels, set by settingMapView to the screen height divided by 2.5 (a 2000 px
     * screen gives 800) and used as the bottom edge in calcPointConsiderationToBearing.
     */
    private int mMapH;

    /**
     * Root view from onCreateView; nearly every method finds its child views through it.
     */
    private View mView;
    /**
     * Created lazily by setupMarker and reused for later result sets; it is also asked to select,
     * clear and restyle markers.
     */
    private CategoryMarkerController mMarkerController;
    /**
     * Camera target captured by createRectangleLL and read by the rectangle startApi as the search
     * center, so createRectangleLL must run before that call.
     */
    private LatLng mMapCenterLatLng;

    /**
     * NUMBER_OF_OPTIMUM_SHOP is the shop count of the radius search that frames the first view;
     * NUMBER_OF_MAX_SHOP caps the rectangle search and, times five, the second keyword request.
     */
    private static final int NUMBER_OF_OPTIMUM_SHOP = 10;
    private static final int NUMBER_OF_MAX_SHOP = 40;
    // 検索APIで取得する件数
    private static final int NUMBER_OF_SEARCH = 50;
    /**
     * Item count for a full free-word search; NUMBER_OF_SUGGEST limits suggestion requests and
     * also tells the keyword startApi not to show the loading state.
     */
    private static final int NUMBER_OF_BELRALOR_SEARCH = 34;
    private static final int NUMBER_OF_SUGGEST = 5;
    /**
     * The fixed zoom is used when jumping to a chosen place, to a history item or to a first shop
     * closer than 0.5 km; the min and max bound what the user can reach.
     */
    private static final float FIXED_ZOOM_PREFERENCE = ZOOM16;
    private static final float MAX_ZOOM_PREFERENCE = ZOOM21;
    private static final float MIN_ZOOM_PREFERENCE = ZOOM1;

    /**
     * Lists past searches stored under the key of the current tab; it is reloaded on tab switch
     * and after every add or delete.
     */
    private SearchHistoryListAdapter mSearchHistoryListAdapter;

    /**
     * Suggestion adapter shown in mSuggestRecyclerView (searchResultList); full search results
     * live in mSearchedResultListAdapter inside mSearchedResultList (searchedResultList).
     */
    private SuggestSearchListAdapter mSuggestSearchListAdapter;
    private RecyclerView mSuggestRecyclerView;
    private SearchResultListAdapter mSearchedResultListAdapter;
    private RecyclerView mSearchedResultList;

    /**
     * Key listener taken off the search box by hideSearchView so taps on it do not raise the
     * keyboard while the map is shown; it is put back when the box gains focus again.
     */
    private KeyListener mKeyListener;

    /**
     * Set just before a suggestion request is sent and cleared when the text changes, the box
     * empties, the search view hides or a reply arrives, so a suggestion reply that comes back
     * after any of these is dropped.
     */
    private boolean searchRunning = false;
    /**
     * One-shot flag set before the code writes text into the box, so the resulting
     * afterTextChanged sends no suggestion and only resets the flag.
     */
    private boolean stopSuggestOnes = false;
    private RuntimePermissionHandler mLocationPermHandler;

    /**
     * Keyword for the next rectangle search, set by startApiAfterMoveCamera on the shop tab and
     * cleared at the start of endRectangleAPI, so it applies to a single request.
     */
    private String mSearchKeyword = null;
    /**
     * True until the first rectangle reply arrives; while it is true endRectangleAPI updates even
     * when a list covers the map, canReload reports false and any camera move sets mFirstMoved.
     */
    private boolean mFirstLoad = true;
    /**
     * Set when the camera moves before the first rectangle reply; endRadiusAPI then leaves the
     * camera alone, and the clear-text button skips its radius search.
     */
    private boolean mFirstMoved = false;
    /**
     * Key used to register and remove the category listener in onAttach and onDetach.
     */
    private static final String CATEGORY_CHANGE_TAG = SearchShopFragment.class.getName();
    private CategoryLogic mCategoryLogic;
    /**
     * Cached by getMyArea so storage is read once per fragment instance.
     */
    private MyArea mMyArea;
    /**
     * Screen points converted to the map corners; they start from settingMapView for a north-up
     * map and are replaced from calcPointConsiderationToBearing in createRectangleLL.
     */
    @Nullable
    private Point mMapViewStartPoint;
    @Nullable
    private Point mMapViewEndPoint;
    /**
     * Corners last sent to the rectangle search, kept alongside mMapCenterLatLng.
     */
    private LatLng mMapLeftUnderEdgeLatLng;
    private LatLng mMapRightTopEdgeLatLng;

    /**
     * History list view found in initPulldownRecyclerView and bound to mSearchHistoryListAdapter.
     */
    @Nullable
    private SearchHistoryList mSearchHistoryList;
    /**
     * Receiver for favourite changes broadcast locally with this class's simple name as the
     * action; registered in init and unregistered in onDestroy.
     */
    private BroadcastReceiver mFavChangeCheckReceiver;

    /**
     * Called by the tab layout when the shop tab is selected: clears typed text, switches the
     * hint, loads the shop history, sets the shop-name zero-result messages and focuses the box,
     * which brings up history.
     */
    private Function0<Unit> mTabShopSelectListener = new Function0<Unit>() {
        @Override
        public Unit invoke() {
            EditText editText = (EditText) mView.findViewById(R.id.searchShops);
            // 編集途中のテキストをクリア
            editText.getEditableText().clear();
            // ヒントをセット
            setEditHint(editText);
            initHistoryData();
            if (mSuggestSearchListAdapter != null) {
                mSuggestSearchListAdapter.setZeroMsg(R.string.search_result_zero_shop_name);
            }
            if (mSearchedResultListAdapter != null) {
                mSearchedResultListAdapter.setZeroMsg(R.string.search_result_zero_shop_name);
            }

            // カーソル出す
            editText.requestFocus();
            AALogger.openSearchShopTop(getCurrentTabPosition());
            return null;
        }
    };
    /**
     * Same reset for the place tab with the place zero-result messages; unlike the shop listener
     * it leaves focus unchanged.
     */
    private Function0<Unit> mTabAddressSelectListener = new Function0<Unit>() {
        @Override
        public Unit invoke() {
            EditText editText = (EditText) mView.findViewById(R.id.searchShops);
            // 編集途中のテキストをクリア
            editText.getEditableText().clear();
            // ヒントをセット
            setEditHint(editText);
            initHistoryData();
            if (mSuggestSearchListAdapter != null) {
                mSuggestSearchListAdapter.setZeroMsg(R.string.search_result_zero_region);
            }
            if (mSearchedResultListAdapter != null) {
                mSearchedResultListAdapter.setZeroMsg(R.string.search_result_zero_region);
            }
            AALogger.openSearchShopTop(getCurrentTabPosition());
            return null;
        }
    };
    /**
     * Shop list under the map; its maximum height comes from the calculator set in
     * initShopsRecyclerView.
     */
    private SearchedShopList mSearchedShopList;
    /**
     * Latest area request; setCurrentApi cancels it when a new one is registered.
     */
    @Nullable
    private APIShopListByAreaRange mCurrentMapAPI = null;
    /**
     * Progress dialog shown during the first stage of a shop search and closed as soon as that
     * stage replies.
     */
    @Nullable
    private ProgressDialog mProgressDialog;
    /**
     * Tab layout found in init; its listeners and the initial tab are set in initTab.
     */
    @Nullable
    private SearchShopTabLayout mTab;

    public SearchShopFragment() {
    }

    /**
     * Factory for the screen; nothing is passed in, the initial tab and keyword come from the
     * activity intent.
     */
    public static SearchShopFragment newInstance() {
        return new SearchShopFragment();
    }

    /**
     * Keeps the inflated root in mView because init, run later from onActivityCreated, looks up
     * every child view through it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_shop, container, false);
        mView = view;
        return view;
    }

    /**
     * Logs the search screen as opened on the shop tab; the tab listeners log again with the real
     * position on later switches.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AALogger.openSearchShopTop(TAB_STATE_SEARCH_SHOP);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Creates a CategoryLogic per attach, clears any pending selection and listens for fixed
     * categories; when they change while the place tab is on and the map is showing, the visible
     * rectangle is searched again with the new categories.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        mCategoryLogic = new CategoryLogic();
        mCategoryLogic.clearSelecting();
        mCategoryLogic.registerOnCategoryFixed(CATEGORY_CHANGE_TAG, new VoidListener() {
            @Override
            public void on() {
                if (getActivity() == null || mView == null) {
                    return;
                }

                if (SearchShopFragment.this.mTab.isAddressTabSelecting() &&
                        mView.findViewById(R.id.mapView).getVisibility() == View.VISIBLE) {
                    startApi(createRectangleLL());
                }
            }
        });
    }

    /**
     * Removes the category listener registered in onAttach and drops the logic object.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mCategoryLogic != null) {
            mCategoryLogic.removeOnCategoryFixed(CATEGORY_CHANGE_TAG);
            mCategoryLogic = null;
        }
    }

    /**
     * Cancels a pending gesture-triggered search and unregisters the favourite receiver; without
     * an activity the receiver stays registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUpdateMarkerTimer != null) {
            mUpdateMarkerTimer.cancel();
        }
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavChangeCheckReceiver);
        }
    }

    /**
     * init runs here because it needs both the activity's intent and the view inflated in
     * onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();
    }

    /**
     * Forwards results to the location handler, which calls doGetCurrentLocation on a grant or
     * showRational otherwise.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mLocationPermHandler != null) {
            mLocationPermHandler.permissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Makes api the one tracked area request, cancelling the one in flight; suggestion and full
     * shop searches pass through here too, so they also cancel a pending map search.
     */
    @MainThread
    private void setCurrentApi(APIShopListByAreaRange api) {
        if (mCurrentMapAPI == null) {
            mCurrentMapAPI = api;
            return;
        }
        mCurrentMapAPI.cancel();// 現状の実行中のAPIをキャンセル
        mCurrentMapAPI = api;
    }

    /**
     * Shows a permission message in a long snackbar anchored on favoriteShopRegister; does nothing
     * without an activity or view.
     */
    private void showRational(String message) {
        if (getActivity() == null || getView() == null) {
            return;
        }

        UiHelper.showSnackbarLong(getActivity(),
                getView().findViewById(R.id.favoriteShopRegister),
                message);
    }

    private void clearFocus(View view) {
        if (view.hasFocus()) {
            view.clearFocus();
        }
    }

    /**
     * Returns the cached area, else the stored one, else a new area at a fixed fallback
     * coordinate; whichever is chosen is cached.
     */
    private MyArea getMyArea() {
        if (mMyArea != null) {
            return mMyArea;
        }
        MyArea myArea = (new MyAreaLogic()).getMyArea(getActivity());
        if (null == myArea) {
            myArea = new MyArea();
            myArea.setLat(35.689487);
            myArea.setLng(139.691706);
        }
        mMyArea = myArea;
        return mMyArea;
    }

    /**
     * Uses the zip-first processing when the keyword starts with a digit and the plain one
     * otherwise, passing result as the size argument. Callers read values() and keySet() of the
     * returned map and pair them by position, which works because both views of one map walk the
     * entries in the same order.
     */
    private Map<LatLng, String> createBelralorResultMap(String keyword, BelralorFreeWordSearchMapper mapper, int result) {
        Map<LatLng, String> resultMap;
        String zipParseStr = keyword.substring(0, 1);
        if (TextUtils.isDigitsOnly(zipParseStr)) {
            resultMap = SearchHelper.processFreeWordAPIDataPrioritizeZip(mapper, result);
        } else {
            resultMap = SearchHelper.processFreeWordAPIData(mapper, result);
        }
        return resultMap;
    }

    /**
     * Wires the fragment; initTab must run before initSearchEdit because the latter reads the
     * selected tab to decide whether to prefill and which hint to show.
     */
    private void init() {
        UiHelper.safeSetOnClickListener(mView, R.id.myLocationBtn, this);
        UiHelper.safeSetOnClickListener(mView, R.id.delTextBtn, this);
        UiHelper.safeSetOnClickListener(mView, R.id.closeBtn, this);
        UiHelper.safeSetOnClickListener(mView, R.id.category_button, this);

        mRecyclerViewItemDecoration = new RecyclerViewItemDecoration(getActivity());
        mSearchedResultList = (RecyclerView) mView.findViewById(R.id.searchedResultList);
        mSearchedResultList.addItemDecoration(mRecyclerViewItemDecoration);
        // 初期化タブ
        mTab = (SearchShopTabLayout) mView.findViewById(R.id.tab);
        // The activity intent decides the initial tab, an optional keyword and an optional web
        // page.
        final InitInfo info = new InitInfo();
        info.parse(getActivity().getIntent());
        if (!TextUtils.isEmpty(info.url)) {
            // Deferred with a posted runnable so the web modal opens after the rest of init has
            // run.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    TransitionHelper.callModalFragment(getActivity(), info.url, null,
                            true, "innerweb", "third_");
                }
            });
        }
        // Map
        initMap();

        // 店舗検索系 RecyclerView
        initShopsRecyclerView();
        // 履歴リスト RecyclerView
        initPulldownRecyclerView();
        // 検索結果リスト RecyclerView
        initSearchResultRecyclerView();
        // お気に入り変更
        initFavChangeCheckReceiver();
        // Perm
        initPerm();
        initTab(info);
        // 編集インスタンス取得
        EditText editText = (EditText) mView.findViewById(R.id.searchShops);
        initSearchEdit(editText, info);
    }

    /**
     * Location permission flow: requestPermission in getCurrentLocation leads here, to
     * doGetCurrentLocation on a grant or to a snackbar with the handler's message on refusal, with
     * map_perm_rational as the rationale text.
     */
    private void initPerm() {
        mLocationPermHandler = LocationPermissionHandler.fineLocation(this,
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        doGetCurrentLocation();
                        return null;
                    }
                });
        mLocationPermHandler.setOnPermissionNg(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String message) {
                showRational(message);
                return null;
            }
        });
        mLocationPermHandler.setRationaleMessageResId(R.string.map_perm_rational);
    }


    /**
     * Selects the tab from the intent, defaulting to the shop tab when none was given, and writes
     * the matching zero-result text; a tab value other than 0 or 1 selects nothing and passes a
     * null text.
     */
    private void initTab(InitInfo info) {
        mTab.init(mTabShopSelectListener, mTabAddressSelectListener);
        int pos = info.tab == -1 ? TAB_STATE_SEARCH_SHOP : info.tab;
        // 初期レイアウト
        String zeroMsg = null;
        if (pos == TAB_STATE_SEARCH_SHOP) {
            mTab.selectShopTab();
            zeroMsg = getResources().getString(R.string.search_result_zero_shop_name);

        } else if (pos == TAB_STATE_SEARCH_NON_SHOP) {
            mTab.selectAddressTab();
            zeroMsg = getResources().getString(R.string.search_result_zero_region);
        }

        UiHelper.safeSetText(mView, R.id.msgZero, zeroMsg);
    }

    /**
     * An earlier receiver is unregistered first so a repeated init does not leave two registered.
     */
    private void initFavChangeCheckReceiver() {
        if (mFavChangeCheckReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavChangeCheckReceiver);
        }
        // お気に入り変更検知用 BroadcastReceiver
        mFavChangeCheckReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String shopId = intent.getStringExtra("shopId");
                boolean isFav = intent.getBooleanExtra("isFav", false);
                if (shopId == null) {
                    return;
                }
                if (Constants.isDebug) {
                    Log.d(SearchShopFragment.this.getClass().getSimpleName(), "onReceive shopId: " + shopId);
                }
                // Only a real change passes: a favourite that became non-favourite is removed and
                // a new favourite is added, while a broadcast matching the current state returns
                // early; for example isFav true for an id already in the list ends here.
                if (SearchShopFragment.this.mFavShops.contains(shopId) && !isFav) {
                    SearchShopFragment.this.mFavShops.remove(shopId);
                } else if (SearchShopFragment.this.mFavShops.contains(shopId) || !isFav) {
                    return;
                } else {
                    SearchShopFragment.this.mFavShops.add(shopId);
                }

                // Markers and list are refreshed only once the shop list view exists.
                if (mSearchedShopList != null) {
                    // マーカ更新
                    changeMarkerState();
                    // リスト更新
                    mSearchedShopList.updateFavListData(SearchShopFragment.this.mFavShops);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavChangeCheckReceiver,
                new IntentFilter(getClass().getSimpleName()));
    }

    /**
     * Loads stored history for the current tab key, using an empty list when none is stored, and
     * binds it to the history view.
     */
    private void initPulldownRecyclerView() {
        String key = getHistoryDataKey();
        List<HistoryData.History> histories = SearchHistoryLogic.getAllHistory(getActivity(), key);
        if (histories == null) {
            histories = new ArrayList<>();
        }

        mSearchHistoryList = (SearchHistoryList) mView.findViewById(R.id.pulldownList);
        mSearchHistoryListAdapter = createPullDownAdapter(histories);
        mSearchHistoryList.init(mSearchHistoryListAdapter);
    }

    /**
     * History adapter with three callbacks: delete all, pick an item, delete one entry.
     */
    private SearchHistoryListAdapter createPullDownAdapter(List<HistoryData.History> histories) {
        SearchHistoryListAdapter adapter = new SearchHistoryListAdapter(getActivity(),
                histories) {
            // Deletes all history under the current tab's key and empties the shown list.
            @Override
            protected void onDelAllHistoryBtnClicked(@NonNull View view) {
                // データ取得
                String key = getHistoryDataKey();
                // データ削除
                SearchHistoryLogic.delAll(getActivity(), key);
                //  画面のリスト削除
                mSearchHistoryListAdapter.updateHistoryData(new ArrayList<HistoryData.History>());
            }

            // Picking a history item writes its word into the box without a suggestion and re-adds
            // it so it moves to the top; the place tab then jumps the camera to its coordinates
            // and searches that area, and the shop tab fires the search action as if the user
            // pressed search.
            @Override
            protected void onHistoryItemClicked(@NonNull HistoryData.History history) {
                stopSuggestOnes = true;
                UiHelper.safeSetText(mView, R.id.searchShops, history.searchWord);
                // 履歴を１番上に移動
                SearchHistoryLogic.add(getActivity(), getHistoryDataKey(),
                        history.searchWord, history.latitude, history.longitude);
                List<HistoryData.History> historiesAfterMoved = SearchHistoryLogic.getAllHistory(
                        getActivity(),
                        getHistoryDataKey());

                mSearchHistoryListAdapter.updateHistoryData(historiesAfterMoved);

                if (mTab.isAddressTabSelecting()) {
                    hideSearchView();
                    UiHelper.hideSoftwareKeyboard(getActivity(), mView);
                    startApiAfterMoveCamera(history.searchWord,
                            new LatLng(Double.valueOf(history.latitude), Double.valueOf(history.longitude)),
                            FIXED_ZOOM_PREFERENCE);
                } else {
                    // Marks a search as running before the action; actionSearch reads the text the
                    // item has just written.
                    searchRunning = true;
                    EditText editText = (EditText) mView.findViewById(R.id.searchShops);
                    editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                }
            }

            // Deletes the entry at the adapter position and reloads the whole list so positions
            // match storage again.
            @Override
            protected void onDelHistoryBtnClicked(@NonNull View view, int position) {
                String key = getHistoryDataKey();
                SearchHistoryLogic.delete(getActivity(), key, position);
                List<HistoryData.History> histories = SearchHistoryLogic.getAllHistory(getActivity(),
                        key);
                mSearchHistoryListAdapter.updateHistoryData(histories);
            }
        };
        adapter.setHasStableIds(true);
        return adapter;
    }

    /**
     * Suggestion list: hidden at start and shown only when a suggestion reply arrives; each item
     * carries its LatLng as the tag.
     */
    private void initSearchResultRecyclerView() {
        mSuggestRecyclerView = (RecyclerView) mView.findViewById(R.id.searchResultList);
        mSuggestRecyclerView.addItemDecoration(mRecyclerViewItemDecoration);
        if (mSuggestRecyclerView.getVisibility() == View.VISIBLE) {
            UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.GONE);
        }
        mSuggestSearchListAdapter = new SuggestSearchListAdapter(getActivity(), null, null) {
            @Override
            protected void onItemClicked(@NonNull TextView textView, @Nullable Object tag) {
                // The tag may be null; then nothing is added to history and a place pick only
                // returns to the map.
                LatLng latLng = (LatLng) tag;
                stopSuggestOnes = true;
                String word = textView.getText().toString();
                UiHelper.safeSetText(mView, R.id.searchShops, word);
                if (latLng != null) {
                    // 履歴に追加
                    addHistoryData(word, String.valueOf(latLng.latitude),
                            String.valueOf(latLng.longitude));
                }
                // ソフトキーボード隠す
                UiHelper.hideSoftwareKeyboard(getActivity(), textView);

                if (mTab.isAddressTabSelecting()) {
                    onItemClickedWithAddress(latLng, word);
                } else {
                    onItemClickedWithShop();
                }
            }

            // Returning false lets the touch go on to click handling after the keyboard is hidden.
            @Override
            protected boolean onItemTouched(View v, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    // 次の画面でオートコンプリートに引っかかるのを防ぐのでキーボードを隠す
                    UiHelper.hideSoftwareKeyboard(getActivity(), v);
                }
                return false;
            }

            private void onItemClickedWithAddress(LatLng latLng, String word) {
                hideSearchView();
                if (latLng == null) {
                    return;
                }
                // 該当の座標のへズーム
                startApiAfterMoveCamera(word, latLng, FIXED_ZOOM_PREFERENCE);
            }

            // A picked shop name is searched again as a full shop search.
            private void onItemClickedWithShop() {
                // 店舗名の場合 検索し直し
                actionSearch();
            }
        };
        mSuggestSearchListAdapter.setHasStableIds(true);
        mSuggestRecyclerView.setAdapter(mSuggestSearchListAdapter);
    }

    /**
     * Shop key unless the place tab is selected, so a position of -1 before the tab exists uses
     * the shop key.
     */
    @NonNull
    private String getHistoryDataKey() {
        int position = getCurrentTabPosition();
        String key;
        if (position == TAB_STATE_SEARCH_NON_SHOP) {
            key = SearchHistoryLogic.Key.BELRALOR_FREE_WORD.value();
        } else {
            // 店舗の場合
            key = SearchHistoryLogic.Key.SEARCH_SHOP.value();
        }
        return key;
    }


    /**
     * Shop list under the map: favourite toggles, item taps that center the map on the shop and
     * select its marker, and info taps that open the shop page.
     */
    private void initShopsRecyclerView() {
        SearchedShopsRecyclerAdapter adapter = new SearchedShopsRecyclerAdapter(getActivity(),
                null,
                mFavShops) {
            // Toggles favourite by current membership; an add also needs Favorite.canInsert to
            // allow it.
            @Override
            protected void onFavBtnClicked(@NonNull Shop shop) {
                super.onFavBtnClicked(shop);
                if (mFavShops.contains(shop.id)) {
                    delFavorite(shop.id, "検索");
                } else {
                    if (Favorite.canInsert(shop.id)) {
                        addFavorite(shop, "検索");
                    }
                }
            }

            @Override
            protected void onItemClicked(@NonNull View view, @NonNull String shopId, Double latitude,
                                         Double longitude) {
                super.onItemClicked(view, shopId, latitude, longitude);
                // A shop at exactly 0,0 is centered on the stored area instead.
                if (latitude == 0.0 && longitude == 0.0) {
                    latitude = getMyArea().getLat();
                    longitude = getMyArea().getLng();
                }
                if (mMarkerController != null) {
                    mMarkerController.selectMarker(shopId);
                }

                LatLng latLng = new LatLng(latitude, longitude);
                // Animates to the shop while keeping the current zoom.
                GoogleMapHelper.simpleAnimateCamera(mGoogleMap, latLng, mGoogleMap
                        .getCameraPosition().zoom, null);
            }

            @Override
            protected void onShopInfoClicked(@NonNull Shop shop) {
                TransitionHelper.callShopInfoFragment(self, shop.id);
            }
        };
        mSearchedShopList = (SearchedShopList) mView.findViewById(R.id.shopList);

        // Maximum list height: root bottom minus the edit layout's bottom and its top margin,
        // minus the tab's bottom; for example 1800 − 300 − 20 − 150 = 1330 px. Returns 0 once the
        // root is gone.
        mSearchedShopList.init(adapter, new MaxHeightCalculator() {
            @Override
            public int calc() {
                int maxHeight = 0;
                if (mView == null) {
                    return maxHeight;
                }

                View editLayout = mView.findViewById(R.id.editLayout);
                maxHeight = mView.getBottom() - editLayout.getBottom() -
                        ((ViewGroup.MarginLayoutParams) editLayout.getLayoutParams()).topMargin;
                maxHeight = maxHeight - mTab.getBottom();
                return maxHeight;
            }
        });

        // Posted to run after layout; toDp(60) multiplies by the display density, so at density 3
        // the bottom padding is 180 px.
        mSearchedShopList.post(new Runnable() {
            @Override
            public void run() {
                mSearchedShopList.setPadding(0, 0, 0, toDp(60));
            }
        });
    }

    /**
     * Sets up the search box: optional prefill and search from the intent, focus handling that
     * swaps the map for history, the search action and delayed suggestions.
     */
    private void initSearchEdit(@NonNull final EditText editText, final InitInfo info) {
        // Prefilled when the intent carries a keyword or the shop tab is active; focusing is
        // posted so it happens after layout, and a keyword then triggers a suggestion and a full
        // search.
        if (!TextUtils.isEmpty(info.keyword) || mTab.isShopTabSelecting()) {
            editText.setText(info.keyword);
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.requestFocus();
                    if (!TextUtils.isEmpty(info.keyword)) {
                        searchRunning = true;
                        suggestSearch(info.keyword);
                        editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                    }
                }
            });
        }

        setEditHint(editText);

        // Gaining focus restores the key listener removed by hideSearchView, shows history, hides
        // the map and shop list and pins the list height before history is brought to the front.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (editText.getKeyListener() == null) {
                        // フォーカスが当たったときキーリスナー再設定
                        editText.setKeyListener(mKeyListener);
                        // Writing the same text back runs afterTextChanged again, which may
                        // schedule a suggestion for the existing text.
                        editText.setText(editText.getText());
                    }
                    UiHelper.safeSetVisibility(mView, R.id.pulldownList, View.VISIBLE);
                    // 地図とリストを押しやる
                    UiHelper.safeSetVisibility(mView, R.id.shopList, View.INVISIBLE);
                    UiHelper.safeSetVisibility(mView, R.id.mapView, View.INVISIBLE);
                    // 高さを固定する
                    mSearchedShopList.fixHeight();
                    mView.findViewById(R.id.pulldownList).bringToFront();
                }
            }
        });

        // Only the IME search action is consumed; other actions fall through to default handling.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    actionSearch();
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            // Per-watcher timer; each edit cancels the previous schedule, so only text left
            // unchanged for 400 ms is sent as a suggestion.
            private Timer mSuggestSearchTimer;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (Constants.isDebug) {
                    Log.d("onTextChanged", text.toString());
                    Log.d("onTextChanged", "s.length" + text.length());
                    Log.d("onTextChanged", String.valueOf(count));
                }
                // Emptying the focused box drops the running flag and shows history instead of
                // suggestions.
                if (text.length() == 0 && editText.hasFocus()) {
                    searchRunning = false;
                    // サジェスト結果は表示させずプルダウン表示
                    UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.GONE);
                    UiHelper.safeSetVisibility(mView, R.id.pulldownList, View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mGoogleMap == null) {
                    return;
                }

                // A programmatic write consumes the one-shot flag and sends nothing.
                if (stopSuggestOnes) {
                    stopSuggestOnes = false;
                } else {
                    // Clearing the flag makes any suggestion reply already in flight be ignored.
                    if (searchRunning) {
                        searchRunning = false;
                    }
                    if (mSuggestSearchTimer != null) {
                        mSuggestSearchTimer.cancel();
                    }

                    final String q = StringUtils.trim(editable.toString());
                    // Queries the helper rejects send nothing, and since the previous timer was
                    // cancelled no earlier suggestion runs either.
                    if (!SearchHelper.isCorrectQueryBySuggest(q)) {
                        return;
                    }
                    mSuggestSearchTimer = new Timer();
                    mSuggestSearchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Timer tasks run on a background thread, so the request is posted to
                            // the main looper, where startApi is meant to run.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    searchRunning = true;
                                    suggestSearch(q);
                                }
                            });
                        }
                    }, TimeUnit.MILLISECONDS.toMillis(400));
                }
            }
        });
    }

    // 検索実行
    private void actionSearch() {
        // Without network service a network error is shown; the left label of -1 means the dialog
        // has only a close button, and the search stops.
        if (AndroidUtil.getNoServiceFlag(getActivity())) {
            showDialogFragment(R.string.error_network, -1,
                    R.string.button_name_close, ERROR_6);
            return;
        }
        final EditText editText = (EditText) mView.findViewById(R.id.searchShops);
        String keyword = editText.getText().toString();
        // トリム
        keyword = StringUtils.trim(keyword);
        // A blank query just returns to the map.
        if (keyword.length() == 0) {
            hideSearchView();
            return;
        }

        // ソフトキーボード隠す
        UiHelper.hideSoftwareKeyboard(getActivity(), mView);

        // The shop tab searches shop names; any other position runs the free-word place search.
        int position = getCurrentTabPosition();
        if (position == TAB_STATE_SEARCH_SHOP) {
            actionSearchShop(keyword);
        } else {
            actionSearchNonShop(keyword);
        }
    }

    /**
     * Place search: asks for NUMBER_OF_BELRALOR_SEARCH items, processes them with size 100 and
     * shows the names with their coordinates as the result list; an error shows a retry dialog,
     * and a reply after the box lost focus is dropped.
     */
    private void actionSearchNonShop(final String keyword) {
        startApi(keyword, NUMBER_OF_BELRALOR_SEARCH, new APIBelralorFreeWord.APIBelralorFreeWordCallback() {
            @Override
            public void endAPI(BelralorFreeWordSearchMapper mapper, Exception exception) {
                if (checkShouldSearchStop(exception, mapper, true)) {
                    return;
                }

                setListViewStateAfterSearch();
                Map<LatLng, String> tmpResultMap = createBelralorResultMap(keyword, mapper, 100);
                List<SearchResultData> datas = new ArrayList<>();
                for (String name : tmpResultMap.values()) {
                    datas.add(new SearchResultData(name, null));
                }
                List<LatLng> latLngs = new ArrayList<>(tmpResultMap.keySet());
                settingResultModal(datas, latLngs, SearchResultDataType.ADDRESS);
            }
        });
    }

    /**
     * Shop search in two stages around the stored area with the fixed categories. The first asks
     * for 50; if the server reports more than 50 available, those are shown with paging, otherwise
     * a second request with the flag off asks for the rest of 50 and both sets are shown together.
     */
    private void actionSearchShop(final String keyword) {
        mProgressDialog = Common.showProgressDialog(getActivity(), mProgressDialog, "検索しています", null);
        startApi(keyword, getMyArea().getLat(), getMyArea().getLng(),
                1, NUMBER_OF_SEARCH, true,
                new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                    @Override
                    public void endAPI(final ShopListByAreaRangeMapper mapper, Exception exception) {
                        // The dialog closes before the error check, so a failing stage leaves none
                        // behind.
                        mProgressDialog = Common.endProgressDialog(mProgressDialog);
                        if (checkShouldSearchStop(exception, mapper, true)) {
                            return;
                        }
                        setListViewStateAfterSearch();
                        final List<SearchResultData> dataList = new ArrayList<>();
                        final List<LatLng> latLngList = new ArrayList<>();
                        // With "0" available no shop list is read; every shop gets a coordinate,
                        // falling back to the stored area when latitude or longitude is empty.
                        if (!"0".equals(mapper.data.info.available)) {
                            for (Shop shop : mapper.data.shopList.shop) {
                                dataList.add(new SearchResultData(shop.name, shop));
                                if (!TextUtils.isEmpty(shop.latitude) &&
                                        !TextUtils.isEmpty(shop.longitude)) {
                                    latLngList.add(new LatLng(Double.valueOf(shop.latitude),
                                            Double.valueOf(shop.longitude)));
                                } else {
                                    latLngList.add(new LatLng(getMyArea().getLat(),
                                            getMyArea().getLng()));
                                }
                            }
                        }
                        // For example available "120": 50 are shown now and the paging listener
                        // loads more toward 100.
                        if (Integer.parseInt(mapper.data.info.available) > NUMBER_OF_SEARCH) {
                            LoadOnScrollListener loadOnScrollListener = createLoadMore(keyword,
                                    true,
                                    false,
                                    100);
                            settingLoadMoreResultData(loadOnScrollListener);
                            settingResultModal(dataList, latLngList, SearchResultDataType.SHOP);
                        } else {
                            // For example a first stage returning 12 of 12: the second stage asks
                            // for 38 and appends to the same lists before showing them; if it
                            // fails, the first 12 are not shown.
                            startApi(keyword, getMyArea().getLat(), getMyArea().getLng(), 1,
                                    NUMBER_OF_SEARCH - dataList.size(), false,
                                    new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                                        @Override
                                        public void endAPI(ShopListByAreaRangeMapper mapper,
                                                           Exception exception) {
                                            if (checkShouldSearchStop(exception, mapper, true)) {
                                                return;
                                            }
                                            if (!"0".equals(mapper.data.info.available)) {
                                                for (Shop shop : mapper.data.shopList.shop) {
                                                    dataList.add(new SearchResultData(shop.name,
                                                            shop));
                                                    if (!TextUtils.isEmpty(shop.latitude)
                                                            && !TextUtils.isEmpty(shop.longitude)) {
                                                        latLngList.add(new LatLng(
                                                                Double.valueOf(shop.latitude),
                                                                Double.valueOf(shop.longitude)));
                                                    } else {
                                                        latLngList.add(new LatLng(
                                                                getMyArea().getLat(),
                                                                getMyArea().getLng()));
                                                    }
                                                }
                                            }
                                            settingResultModal(dataList, latLngList, SearchResultDataType.SHOP);
                                        }
                                    });
                            // Paging here has the flag off, so it never chains a further listener.
                            LoadOnScrollListener loadOnScrollListener = createLoadMore(keyword,
                                    false,
                                    false,
                                    100);
                            settingLoadMoreResultData(loadOnScrollListener);
                        }
                    }

                });
    }

    /**
     * Suggestions for the current tab, limited to NUMBER_OF_SUGGEST. Each reply is ignored unless
     * searchRunning is still set and then clears the flag, so one request fills the list once.
     * Errors are not shown as dialogs here.
     */
    private void suggestSearch(final String keyword) {
        if (getCurrentTabPosition() == TAB_STATE_SEARCH_NON_SHOP) {
            startApi(keyword, NUMBER_OF_SUGGEST, new APIBelralorFreeWord.APIBelralorFreeWordCallback() {
                @Override
                public void endAPI(BelralorFreeWordSearchMapper mapper, Exception exception) {
                    if (!searchRunning) {
                        // 勢い余って実行
                        return;
                    }

                    searchRunning = false;
                    if (checkShouldSearchStop(exception, mapper, false)) {
                        return;
                    }
                    if (Constants.isDebug) {
                        Log.d("belralor", "endAPI: " + mapper.result.size());
                    }

                    setListViewStateAfterSearch();
                    Map<LatLng, String> tmpResultMap = createBelralorResultMap(keyword, mapper, NUMBER_OF_SUGGEST);
                    List<String> data = new ArrayList<>(tmpResultMap.values());
                    List<LatLng> latLng = new ArrayList<>(tmpResultMap.keySet());
                    mSuggestSearchListAdapter.updateSearchResultData(data, latLng);
                    if (mSuggestRecyclerView.getVisibility() == View.GONE) {
                        UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.VISIBLE);
                    }
                }
            });
        } else {
            startApi(keyword, getMyArea().getLat(), getMyArea().getLng(),
                    1, NUMBER_OF_SUGGEST, true,
                    new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                        @Override
                        public void endAPI(ShopListByAreaRangeMapper mapper, Exception exception) {
                            if (!searchRunning) {
                                // 勢い余って実行
                                return;
                            }

                            searchRunning = false;
                            if (checkShouldSearchStop(exception, mapper, false)) {
                                return;
                            }

                            setListViewStateAfterSearch();
                            List<String> data = new ArrayList<>();
                            List<LatLng> latLng = new ArrayList<>();
                            if (!"0".equals(mapper.data.info.available)) {
                                for (Shop shop : mapper.data.shopList.shop) {
                                    // The shop request is already sized to five; the cap also
                                    // bounds a longer reply.
                                    if (data.size() == NUMBER_OF_SUGGEST) {
                                        break;
                                    }
                                    data.add(shop.name);
                                    if (!TextUtils.isEmpty(shop.latitude) &&
                                            !TextUtils.isEmpty(shop.longitude)) {
                                        latLng.add(new LatLng(Double.valueOf(shop.latitude),
                                                Double.valueOf(shop.longitude)));
                                    } else {
                                        latLng.add(new LatLng(getMyArea().getLat(),
                                                getMyArea().getLng()));
                                    }
                                }
                            }
                            mSuggestSearchListAdapter.updateSearchResultData(data, latLng);
                            if (mSuggestRecyclerView.getVisibility() == View.GONE) {
                                UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.VISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * Builds a paging listener for the full shop results. Each page asks for 50 more shops and
     * appends them until the adapter holds dataSize items; isDecrement shifts page numbers down by
     * one. When the cap or the available count is reached with doNeedShowNonModal set, it is
     * replaced by a listener with double the cap, decremented pages and the flag off, so it chains
     * once.
     */
    private LoadOnScrollListener createLoadMore(final String keyword,
                                                final boolean doNeedShowNonModal,
                                                final boolean isDecrement, final int dataSize) {
        return new LoadOnScrollListener() {
            @Override
            protected void loadMore(int page) {
                if (Constants.isDebug) {
                    Log.d("onLoadMore", "onLoadMore: " + page);
                }
                int resultPage = page;
                if (isDecrement) {
                    resultPage = page - 1;
                }
                startApi(keyword, getMyArea().getLat(),
                        getMyArea().getLng(), resultPage,
                        NUMBER_OF_SEARCH, doNeedShowNonModal,
                        new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                            @Override
                            public void endAPI(ShopListByAreaRangeMapper mapper,
                                               Exception exception) {
                                // Paging failures are silent and leave the list as it is.
                                if (exception != null || mapper == null) {
                                    return;
                                }
                                List<SearchResultData> dataList = new ArrayList<>();
                                List<LatLng> latLngList = new ArrayList<>();

                                for (Shop shop : mapper.data.shopList.shop) {
                                    // Copying stops at the cap; with 80 shown and a cap of 100,
                                    // only 20 of a 50-shop page are added.
                                    if (mSearchedResultListAdapter.getItemCount() +
                                            dataList.size() >= dataSize) {
                                        break;
                                    }
                                    dataList.add(new SearchResultData(shop.name, shop));
                                    if (!TextUtils.isEmpty(shop.latitude) &&
                                            !TextUtils.isEmpty(shop.longitude)) {
                                        latLngList.add(new LatLng(Double.valueOf(shop.latitude),
                                                Double.valueOf(shop.longitude)));
                                    } else {
                                        latLngList.add(new LatLng(getMyArea().getLat(),
                                                getMyArea().getLng()));
                                    }
                                }

                                mSearchedResultListAdapter.insertItemRange(dataList, latLngList);
                                // For example, with a cap of 100 and 50 shown, a full page brings
                                // the count to 100 and a listener with cap 200 replaces this one;
                                // a server reporting 70 available triggers the same at 70.
                                if ((mSearchedResultListAdapter.getItemCount() >= dataSize ||
                                        mSearchedResultListAdapter.getItemCount() >=
                                                Integer.parseInt(mapper.data.info.available))
                                        && doNeedShowNonModal) {
                                    LoadOnScrollListener loadOnScrollListener = createLoadMore(
                                            keyword,
                                            false,
                                            true,
                                            dataSize * 2);
                                    settingLoadMoreResultData(loadOnScrollListener);
                                }
                            }
                        });
            }
        };
    }

    /**
     * Keeps a single paging listener on the result list; without the list nothing is attached.
     */
    private void settingLoadMoreResultData(LoadOnScrollListener loadOnScrollListener) {
        if (mSearchedResultList == null) {
            return;
        }

        if (mLoadOnScrollListener != null) {
            mSearchedResultList.removeOnScrollListener(mLoadOnScrollListener);
        }
        mLoadOnScrollListener = loadOnScrollListener;
        mSearchedResultList.addOnScrollListener(mLoadOnScrollListener);
    }

    /**
     * Shows full results: refreshes favourites, creates and binds the adapter with a linear layout
     * on the first call and reuses it through updateDataSet later. The place zero-result text is
     * only set when the adapter is created.
     */
    private void settingResultModal(final List<SearchResultData> datas,
                                    final List<LatLng> latLngs,
                                    SearchResultDataType dataType) {
        updateFavState();
        if (mSearchedResultListAdapter == null) {
            mSearchedResultListAdapter = new SearchResultListAdapter(getActivity(), datas, latLngs, mFavShops) {
                @Override
                protected void onResultClicked(View v, LatLng tag, String shopId, Shop shop) {
                    // Clicking writes the word without a suggestion and stores only that item in
                    // history; the shop tab opens the shop page when an id exists, the place tab
                    // returns to the map, flies to the coordinates and searches there, hiding the
                    // list and its paging.
                    stopSuggestOnes = true;
                    String word = ((TextView) v).getText().toString();
                    EditText editText = (EditText) mView.findViewById(R.id.searchShops);
                    editText.setText(word);
                    // 今回クリックされたひとつだけを履歴に追加
                    addHistoryData(word, String.valueOf(tag.latitude), String.valueOf(tag.longitude));
                    if (mTab.isShopTabSelecting()) {
                        if (!TextUtils.isEmpty(shopId)) {
                            TransitionHelper.callShopInfoFragment(self, shopId);
                        }
                    } else {
                        hideSearchView();
                        // 該当の座標のへズーム
                        startApiAfterMoveCamera(null, tag, FIXED_ZOOM_PREFERENCE);
                        UiHelper.safeSetVisibility(mView, R.id.searchedResultList, View.GONE);
                        clearScrollListener();
                    }
                }

                // A null shop is a place row; only shops toggle favourites.
                @Override
                protected void onFavBtnClicked(@Nullable Shop shop) {
                    super.onFavBtnClicked(shop);
                    if (shop == null) {
                        return;
                    }
                    if (mFavShops.contains(shop.id)) {
                        delFavorite(shop.id, "検索");
                    } else {
                        if (Favorite.canInsert(shop.id)) {
                            addFavorite(shop, "検索");
                        }
                    }
                }
            };
            mSearchedResultListAdapter.setSearchResultDataType(dataType);
            mSearchedResultList.setLayoutManager(new LinearLayoutManager(getActivity()));
            mSearchedResultList.setAdapter(mSearchedResultListAdapter);
            // 検索結果
            UiHelper.safeSetVisibility(mView, R.id.searchedResultList, View.VISIBLE);
            if (getCurrentTabPosition() == TAB_STATE_SEARCH_NON_SHOP) {
                mSearchedResultListAdapter.setZeroMsg(R.string.search_result_zero_region);
            }
        } else {
            mSearchedResultListAdapter.setSearchResultDataType(dataType);
            mSearchedResultListAdapter.updateDataSet(datas, latLngs, mFavShops);
            UiHelper.safeSetVisibility(mView, R.id.searchedResultList, View.VISIBLE);
        }
    }

    /**
     * True when a reply must be dropped: an exception with needErrorParamType shows a retry dialog
     * (code 6, which reruns actionSearch), while a null mapper or a search box that lost focus
     * stops silently. An exception without the flag falls through to the mapper check.
     */
    private boolean checkShouldSearchStop(Exception exception,
                                          MapperBase mapper, boolean needErrorParamType) {
        // APIエラー
        if (exception != null && needErrorParamType) {
            showDialogFragment(R.string.error_data, R.string.reget_button_label,
                    R.string.button_name_close, ERROR_6);
            return true;
        }
        if (mapper == null) {
            return true;
        }
        // フォーカスなければ終了
        View view = mView.findViewById(R.id.searchShops);
        return !view.hasFocus();
    }

    /**
     * Hides history, suggestions and previous results before new results are shown.
     */
    private void setListViewStateAfterSearch() {
        if (mSearchHistoryList.getVisibility() == View.VISIBLE) {
            // 履歴表示消す
            UiHelper.safeSetVisibility(mView, R.id.pulldownList, View.GONE);
        }
        if (mSuggestRecyclerView.getVisibility() == View.VISIBLE) {
            // サジェスト表示消す
            UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.GONE);
        }
        if (mSearchedResultList.getVisibility() == View.VISIBLE) {
            // 前の検索結果表示消す
            UiHelper.safeSetVisibility(mView, R.id.searchedResultList, View.GONE);
        }

    }

    /**
     * Stores a picked word with its coordinates under the current tab's key; the list reloads only
     * when storage reports a change.
     */
    private void addHistoryData(@NonNull String searchWord, @NonNull String latitude,
                                @NonNull String longitude) {
        String key = getHistoryDataKey();
        boolean isChange = SearchHistoryLogic.add(getActivity(), key, searchWord, latitude, longitude);
        if (!isChange) {
            return;
        }

        // 履歴データ取得
        List<HistoryData.History> histories = SearchHistoryLogic.getAllHistory(
                getActivity(), key);
        mSearchHistoryListAdapter.updateHistoryData(histories);
    }


    /**
     * Reloads history for the tab just selected, passing an empty list when none is stored.
     */
    private void initHistoryData() {
        String key = getHistoryDataKey();
        List<HistoryData.History> histories = SearchHistoryLogic.getAllHistory(
                getActivity(), key);
        if (histories == null || histories.isEmpty()) {
            List<HistoryData.History> empty = new ArrayList<>();
            mSearchHistoryListAdapter.updateHistoryData(empty);
        } else {
            mSearchHistoryListAdapter.updateHistoryData(histories);
        }
    }

    /**
     * A position other than the shop tab, including -1, gets the place hint.
     */
    private void setEditHint(EditText editText) {
        // editText にフォーカス当たってたらクリア
        clearFocus(editText);

        if (getCurrentTabPosition() == TAB_STATE_SEARCH_SHOP) {
            editText.setHint(R.string.search_shop_hint);
        } else {
            editText.setHint(R.string.search_non_shop_hint);
        }
    }

    // 地図初期化
    private void initMap() {
        FragmentManager fm = getFragmentManager();
        final SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        supportMapFragment.getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (getActivity() == null) {
                            return;
                        }
                        inOnMapReady(googleMap);
                    }
                });
        fm.beginTransaction()
                .add(R.id.favMap, supportMapFragment, "search_shop_map")
                .commitAllowingStateLoss();
    }

    /**
     * A null or empty list keeps the existing markers; otherwise markers are created for the list
     * with favourite styling.
     */
    private void setupMarker(List<Shop> updateShopList) {
        if (updateShopList == null || updateShopList.size() == 0) {
            if (Constants.isDebug) {
                Log.d("#setupMarker", "marker none");
            }
            return;
        }
        if (mMarkerController == null) {
            mMarkerController = new CategoryMarkerController();
        }
        mMarkerController.create(mGoogleMap, updateShopList, mFavShops);
    }

    /**
     * Refreshes favourites, records visible ids for a non-empty list and hands the shops to the
     * list view.
     */
    private void setupShopsRecyclerView(final List<Shop> updateShopList) {
        updateFavState();
        // RecyclerViewにショップをセット
        if (!updateShopList.isEmpty()) {
            mCurrentVisibleShopIds = new ArrayList<>();
            for (Shop shop : updateShopList) {
                mCurrentVisibleShopIds.add(shop.id);
            }
        }
        if (mSearchedShopList != null) {
            mSearchedShopList.updateData(updateShopList, mFavShops);
        }
    }

    /**
     * Adds a favourite and refreshes favourite state when the call ends without an exception. The
     * address text is "〒", the zipcode, a space and address1, then address2 and address3 when
     * non-empty; zip 1000001 with "A", "" and "C" gives "〒1000001 AC".
     */
    private void addFavorite(Shop shop, String category) {
        Favorite.FavoriteListener listener = new Favorite.FavoriteListener() {
            @Override
            public void endFavorite(Exception exception, boolean isSuccess, String shopId, String nickName) {
                if (exception != null) {
                    return;
                }
                // お気に入りリスト更新
                updateFavState();
            }
        };
        Favorite favorite = new Favorite(listener, category, true, shop.id);
        favorite.shopId_ = shop.id;
        favorite.shopName_ = shop.name;
        favorite.categoryId_ = shop.categoryId;
        favorite.address_ = "〒" + shop.zipcode + " ";
        favorite.address_ += shop.address1;
        if (!TextUtils.isEmpty(shop.address2)) {
            favorite.address_ += shop.address2;
        }
        if (!TextUtils.isEmpty(shop.address3)) {
            favorite.address_ += shop.address3;
        }
        favorite.insert(getActivity());
    }


    /**
     * Removes a favourite and refreshes state unless the call ended with an exception.
     */
    private void delFavorite(@NonNull String shopId, String category) {
        Favorite.FavoriteListener listener = new Favorite.FavoriteListener() {
            @Override
            public void endFavorite(Exception exception, boolean isSuccess, String shopId, String nickName) {
                if (exception != null) {
                    return;
                }
                updateFavState();
            }
        };
        Favorite favorite = new Favorite(listener, category, false, shopId);
        favorite.delete(getActivity(), shopId);
    }

    /**
     * Logged-in users refresh from the server asynchronously; otherwise the local list is read and
     * pushed at once to the shop list, the result list when created, and the markers.
     */
    private void updateFavState() {
        MyPageLogic myPageLogic = new MyPageLogic(getActivity());
        boolean isLogin = myPageLogic.isLogin();
        if (isLogin) {
            // サーバから取得
            syncServer();
        } else {
            // DBから取得
            mFavShops = FavoriteLogic.getLocalFavListAsc();
            mSearchedShopList.updateFavListData(mFavShops);
            // 履歴リスト更新
            if (mSearchedResultListAdapter != null) {
                mSearchedResultListAdapter.updateFavListData(mFavShops);
            }
            // マーカ更新
            changeMarkerState();
        }
    }

    /**
     * Replaces the ids in place with the server list and pushes them to the same three consumers;
     * on error the old ids stay.
     */
    private void syncServer() {
        FavoriteLogic.getServerFavList(getActivity(), new APIFavoriteShopList.APIFavoriteShopListListener() {
            @Override
            public void endAPIFavoriteShopListListener(APIFavoriteShopList favoriteShops, Exception exception) {
                if (exception != null) {
                    return;
                }
                mFavShops.clear();
                for (APIFavoriteShopList.ShopListBean shop : favoriteShops.shopList) {
                    mFavShops.add(shop.shopId);
                }
                mSearchedShopList.updateFavListData(mFavShops);
                // 履歴リスト更新
                if (mSearchedResultListAdapter != null) {
                    mSearchedResultListAdapter.updateFavListData(mFavShops);
                }
                // マーカ更新
                changeMarkerState();
            }
        });
    }

    private void changeMarkerState() {
        if (mMarkerController != null) {
            mMarkerController.updateMarkersState(mFavShops);
        }
    }

    /**
     * The left label becomes the negative button, which runs the retry for the code, and the right
     * label the positive one. Shown with the child fragment manager so the dialog reaches this
     * fragment as its parent; an IllegalStateException from show, such as after state is saved, is
     * swallowed and no dialog appears.
     */
    private void showDialogFragment(@StringRes int msgId, @StringRes int leftStrId,
                                    @StringRes int rightStrId, int errorReason) {
        ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance();
        errorDialog.setMessage(msgId);
        errorDialog.setNegativeButton(leftStrId);
        errorDialog.setPositiveButton(rightStrId);
        errorDialog.setErrorReason(errorReason);
        try {
            errorDialog.show(getChildFragmentManager(), ErrorDialogFragment.TAG);
        } catch (IllegalStateException ignore) {
        }
    }

    /**
     * Starts the permission flow; the location is fetched in doGetCurrentLocation once permission
     * is granted.
     */
    private void getCurrentLocation() {
        if (mLocationPermHandler == null) {
            return;
        }
        mLocationPermHandler.requestPermission();
    }

    /**
     * Asks LocationLogic for a fix; no fix offers a retry (code 1), a disabled provider offers the
     * settings screen (code 2), and a fix moves the camera there at the current zoom and searches
     * the visible area.
     */
    private void doGetCurrentLocation() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        LocationLogic locationLogic = new LocationLogic();
        locationLogic.getCurrentLocation(lm,
                new LocationLogic.LocationLogicListener() {
                    @Override
                    public void onLocationResponse(@Nullable Location location) {
                        if (getActivity() == null) {
                            return;
                        }

                        if (null == location) {
                            SearchShopFragment.this.showDialogFragment(R.string.msg_locate_error,
                                    R.string.retry_button_label,
                                    R.string.button_name_close,
                                    ERROR_1);
                            return;
                        }

                        startApiAfterMoveCamera(null,
                                new LatLng(location.getLatitude(), location.getLongitude()),
                                mGoogleMap.getCameraPosition().zoom);
                    }

                    @Override
                    public void onLocationProviderNotEnabled() {
                        if (getActivity() == null) {
                            return;
                        }

                        SearchShopFragment.this.showDialogFragment(R.string.locate_prompt,
                                R.string.msg_enable, R.string.button_name_close, ERROR_2);
                    }
                });
    }

    private void clearMarker() {
        if (mMarkerController != null) {
            mMarkerController.clearMarkers();
        }
    }


    /**
     * Reply of the radius search that frames the first view. It is skipped once the user moved the
     * camera, and an exception offers a retry (code 3). Otherwise the framing distance is 1.2
     * times the distance of the last returned shop in km, or 5 km with no shops; a last shop at
     * 2500 m gives 3.0 km.
     */
    private void endRadiusAPI(ShopListByAreaRangeMapper mapper, Exception exception) {
        if (getActivity() == null) {
            return;
        }
        // カメラ移動済みなら終了
        if (mFirstMoved) {
            return;
        }
        if (exception != null) {
            showDialogFragment(R.string.error_data, R.string.reget_button_label,
                    R.string.button_name_close, ERROR_3);
            return;
        }

        // 店舗が無い場合は5km
        double distance = 5.0;
        // 最後の店舗までの距離(km)の1.2倍
        if (!"0".equals(mapper.data.info.available)) {
            distance = 1.2 * (Double.valueOf(mapper.data.shopList.shop.get(mapper.data.shopList.shop.size() - 1).distance) / 1000);
        }
        // 初期レイアウト
        setupFirstVisibleAndStartApi(distance);
    }

    /**
     * Below 0.5 km the camera centers on the stored area at zoom 16; otherwise
     * moveCameraBetween2Points frames it with -distance and distance, so 3.0 km passes -3.0 and
     * 3.0. The visible rectangle is searched afterwards.
     */
    private void setupFirstVisibleAndStartApi(double distance) {
        if (distance < 0.5) {
            GoogleMapHelper.simpleMoveCamera(mGoogleMap, new LatLng(getMyArea().getLat(),
                    getMyArea().getLng()), FIXED_ZOOM_PREFERENCE);
        } else {
            GoogleMapHelper.moveCameraBetween2Points(mGoogleMap,
                    new LatLng(getMyArea().getLat(), getMyArea().getLng()),
                    -distance, distance, 0);
        }
        // 表示範囲で検索
        startApi(createRectangleLL());

    }

    /**
     * Picks two screen points on opposite map edges that follow the camera bearing: the start
     * point moves along the bottom edge for 0–90°, up the right edge for 90–180°, leftward along
     * the top for 180–270° and down the left edge beyond that, and the end point is its reflection
     * through the center. Width 1080 at bearing 45 gives offset 540, start (540, mMapH) and end
     * (540, 0). Returns null without a map or activity.
     */
    @Nullable
    private Point[] calcPointConsiderationToBearing() {
        if (mGoogleMap == null || getActivity() == null) {
            return null;
        }

        float currentBearing = mGoogleMap.getCameraPosition().bearing;
        int mapWidth = mView.findViewById(R.id.mapView).getWidth();
        int[] start = null;
        int[] end = null;
        if (currentBearing == 0 || currentBearing == 360) {
            start = new int[]{0, mMapH};
            end = new int[]{mapWidth, 0};
        } else if (0 < currentBearing && currentBearing <= 90) {
            float mapWidthOffset = mapWidth / 90f * currentBearing;
            start = new int[]{(int) mapWidthOffset, mMapH};
            end = new int[]{(int) (mapWidth - mapWidthOffset), 0};
        } else if (90 < currentBearing && currentBearing <= 180) {
            float mapHOffset = mMapH / 90f * (currentBearing - 90);
            start = new int[]{mapWidth, (int) (mMapH - mapHOffset)};
            end = new int[]{0, (int) mapHOffset};
        } else if (180 < currentBearing && currentBearing <= 270) {
            float mapWidthOffset = mapWidth / 90f * (currentBearing - 180);
            start = new int[]{(int) (mapWidth - mapWidthOffset), 0};
            end = new int[]{(int) mapWidthOffset, mMapH};
        } else {
            float mapHOffset = mMapH / 90f * (currentBearing - 270);
            start = new int[]{0, (int) mapHOffset};
            end = new int[]{mapWidth, (int) (mMapH - mapHOffset)};
        }

        return new Point[]{new Point(start[0], start[1]), new Point(end[0], end[1])};
    }

    /**
     * Turns those points into the corners sent to the rectangle search, falling back to the points
     * from settingMapView when none are computed, and records the camera target as the search
     * center.
     */
    private LatLng[] createRectangleLL() {
        Projection projection = mGoogleMap.getProjection();

        Point[] points = calcPointConsiderationToBearing();
        if (points != null) {
            mMapViewStartPoint = points[0];
            mMapViewEndPoint = points[1];
        }

        mMapLeftUnderEdgeLatLng = projection.fromScreenLocation(mMapViewStartPoint);
        mMapRightTopEdgeLatLng = projection.fromScreenLocation(mMapViewEndPoint);
        mMapCenterLatLng = mGoogleMap.getCameraPosition().target;
        if (Constants.isDebug) {
            Log.d("startLatLng", String.valueOf(mMapLeftUnderEdgeLatLng));
            Log.d("endLatLng", String.valueOf(mMapRightTopEdgeLatLng));
        }
        return new LatLng[]{mMapLeftUnderEdgeLatLng, mMapRightTopEdgeLatLng};
    }


    /**
     * Rectangle search reply. The one-shot keyword is cleared first. After the first load a reply
     * is dropped while history or suggestions cover the map, and an exception offers a retry (code
     * 4). With a valid keyword in the box a second keyword request is merged in; otherwise the
     * shops become markers and the list.
     */
    private void endRectangleAPI(final ShopListByAreaRangeMapper firstMapper, Exception exception) {
        // 検索フラグリセット
        mSearchKeyword = null;
        if (getActivity() == null) {
            return;
        }
        // 初回はモーダルが表示されていても動かす
        if (!mFirstLoad
                && (mView.findViewById(R.id.pulldownList).getVisibility() == View.VISIBLE
                || mView.findViewById(R.id.searchResultList).getVisibility() == View.VISIBLE)) {
            return;
        }
        mFirstLoad = false;
        if (exception != null) {
            showDialogFragment(R.string.error_data, R.string.reget_button_label,
                    R.string.button_name_close, ERROR_4);
            return;
        }
        EditText editText = (EditText) mView.findViewById(R.id.searchShops);
        String keyword = SearchHelper.escapeShopSearchNGWord(
                StringUtils.trim(editText.getText().toString())
        );
        if (!TextUtils.isEmpty(keyword) && SearchHelper.isCorrectQueryBySuggest(keyword)) {
            getNonShopsOnEndRectangleApi(keyword, firstMapper);
        } else {
            // With none available, markers are cleared and the list emptied; the following
            // setupMarker call then returns on the empty list.
            if ("0".equals(firstMapper.data.info.available)) {
                // クリア
                clearMarker();
                if (mSearchedShopList != null) {
                    mSearchedShopList.updateData(new ArrayList<Shop>(), mFavShops);
                } else {
                    setupShopsRecyclerView(firstMapper.data.shopList.shop);
                }
            }
            setupMarker(firstMapper.data.shopList.shop);
            setupShopsRecyclerView(firstMapper.data.shopList.shop);
        }
    }

    /**
     * Button taps; the goRegistShopBtn and skipThisGoChirashiBtn cases cast the activity to
     * BaseFragmentActivity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.goRegistShopBtn:
                ((BaseFragmentActivity) getActivity()).goFavorite();
                break;
            // スキップしてこのチラシを見る
            case R.id.skipThisGoChirashiBtn:
                ((BaseFragmentActivity) getActivity()).goHomeTop();
                break;
            // 現在の位置Btn
            case R.id.myLocationBtn:
                getCurrentLocation();
                break;
            case R.id.category_button:
                TransitionHelper.addCategoryListFragment(getFragmentManager(),
                        R.id.noFooterFragmentRoot);
                break;
            // テキスト消す
            case R.id.delTextBtn:
                // Clear on an already empty box in the place tab leaves search and, if the user
                // never moved the map and the list is empty, runs the first radius search at the
                // camera target or the stored area; the return keeps the box as it is.
                if (TextUtils.isEmpty(((EditText) mView.findViewById(R.id.searchShops)).getText())) {
                    if (mTab.isAddressTabSelecting()) {
                        hideSearchView();
                        if (!mFirstMoved && mSearchedShopList.isEmpty()) {
                            Logger.debug("mGoogleMap is " + mGoogleMap);
                            double lat = mGoogleMap == null
                                    ? getMyArea().getLat()
                                    : mGoogleMap.getCameraPosition().target.latitude;
                            double lng = mGoogleMap == null
                                    ? getMyArea().getLng()
                                    : mGoogleMap.getCameraPosition().target.longitude;
                            startApi(lat, lng);
                        }
                        return;
                    }
                }
                UiHelper.safeSetText(mView, R.id.searchShops, "");
                break;
        }
    }


    /**
     * Second request for a keyword: up to 200 shops (40 × 5) matching it around the stored area,
     * with the flag off. Both empty clears the list; area shops, when present, fill markers and
     * list first and keyword shops are appended; with no area shops, markers are cleared and the
     * keyword shops appear in the list only.
     */
    private void getNonShopsOnEndRectangleApi(String keyword, final ShopListByAreaRangeMapper firstMapper) {
        startApi(keyword, getMyArea().getLat(),
                getMyArea().getLng(),
                1, NUMBER_OF_MAX_SHOP * 5, false, new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                    @Override
                    public void endAPI(ShopListByAreaRangeMapper secondMapper, Exception exception) {
                        if (exception != null) {
                            showDialogFragment(R.string.error_network, -1,
                                    R.string.button_name_close, ERROR_6);
                            return;
                        }
                        // 両方で0の場合は0件表示
                        if ("0".equals(firstMapper.data.info.available) &&
                                "0".equals(secondMapper.data.info.available)) {
                            clearMarker();
                            mSearchedShopList.updateData(new ArrayList<Shop>(), mFavShops);
                            return;
                        }

                        if (!"0".equals(firstMapper.data.info.available)) {
                            // 最初に非同期で取ったデータをセット
                            setupMarker(firstMapper.data.shopList.shop);
                            setupShopsRecyclerView(firstMapper.data.shopList.shop);
                        }
                        if (!"0".equals(secondMapper.data.info.available)) {
                            if (!"0".equals(firstMapper.data.info.available)) {
                                // 後で取ったデータを追加する
                                mSearchedShopList.insertShops(secondMapper.data.shopList.shop);
                            } else {
                                clearMarker();
                                // setされていなければSetする（追加はしない）
                                setupShopsRecyclerView(secondMapper.data.shopList.shop);
                            }
                        }
                    }
                });
    }


    /**
     * Returns from search to the map; a visible map means this already happened. The key listener
     * is saved and removed so the box cannot raise the keyboard, focus and the running flag are
     * dropped, the three overlay lists are hidden and the map and shop list shown.
     */
    private void hideSearchView() {
        if (mView == null) {
            return;
        }

        if (mView.findViewById(R.id.mapView).getVisibility() == View.VISIBLE) {
            return;
        }

        EditText editText = (EditText) mView.findViewById(R.id.searchShops);
        if (editText.getKeyListener() != null) {
            // キーリスナーを外す
            mKeyListener = editText.getKeyListener();
            editText.setKeyListener(null);
        }
        clearFocus(editText);
        searchRunning = false;
        if (mSearchHistoryList.getVisibility() == View.VISIBLE) {
            UiHelper.safeSetVisibility(mView, R.id.pulldownList, View.GONE);
        }
        if (mSuggestRecyclerView.getVisibility() == View.VISIBLE) {
            UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.GONE);
        }
        if (mSearchedResultList.getVisibility() == View.VISIBLE) {
            UiHelper.safeSetVisibility(mView, R.id.searchedResultList, View.GONE);
        }
        UiHelper.safeSetVisibility(mView, R.id.mapView, View.VISIBLE);
        UiHelper.safeSetVisibility(mView, R.id.shopList, View.VISIBLE);

        // ソフトウェアキーボード隠す
        UiHelper.hideSoftwareKeyboard(getActivity(), mView);
    }

    /**
     * Detaches the paging listener but keeps the field, which settingLoadMoreResultData later
     * removes again before attaching a new one.
     */
    private void clearScrollListener() {
        if (mSearchedResultList == null) {
            return;
        }

        if (null != mLoadOnScrollListener) {
            mSearchedResultList.removeOnScrollListener(mLoadOnScrollListener);
        }
    }

    /**
     * Stores the map, centers it on the stored area at zoom 16, applies settings and the map
     * height, and installs listeners for camera idle, move start and marker clicks.
     */
    private void inOnMapReady(GoogleMap googleMap) {
        if (Constants.isDebug) {
            Log.d("GoogleMapOnReady", googleMap.toString());
        }
        this.mGoogleMap = googleMap;

        // デフォルト位置へズーム
        GoogleMapHelper.simpleMoveCamera(mGoogleMap, new LatLng(getMyArea().getLat(), getMyArea().getLng()),
                FIXED_ZOOM_PREFERENCE);

        // 地図パラメータ設定
        settingGMapParams();

        settingMapView();

        // 地図移動終了イベント登録
        mGoogleMap.setOnCameraIdleListener(createCameraIdleListener());

        // 地図移動開始イベント登録
        mGoogleMap.setOnCameraMoveStartedListener(createCameraMoveStartedListener());

        // マーカークリックリスナー
        mGoogleMap.setOnMarkerClickListener(createMakerClickListener());
    }

    /**
     * The suppression covers setMyLocationEnabled; the map's own location layer and button are
     * off, and the screen's myLocationBtn runs getCurrentLocation instead.
     */
    @SuppressLint("MissingPermission")
    private void settingGMapParams() {
        // maxZoom, minZoom設定
        mGoogleMap.setMaxZoomPreference(MAX_ZOOM_PREFERENCE);
        mGoogleMap.setMinZoomPreference(MIN_ZOOM_PREFERENCE);

        mGoogleMap.setMyLocationEnabled(false);

        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        // 現在地ボタンを隠す
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    /**
     * Posted so it runs after layout, when the width is known; it sets the map height to the
     * screen height divided by 2.5 and the default corner points for a north-up map.
     */
    private void settingMapView() {
        final View mapView = mView.findViewById(R.id.mapView);
        // 画面サイズ取得
        mapView.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenHeight = size.y;
                mMapH = (int) (screenHeight / 2.5);
                mapView.setLayoutParams(new RelativeLayout.LayoutParams(mapView.getWidth(),
                        mMapH));
                mMapViewStartPoint = new Point(0, mMapH);
                mMapViewEndPoint = new Point(mapView.getWidth(), 0);
            }
        });
    }


    /**
     * Only gestures schedule a search, 2 s after the camera stops; programmatic moves search from
     * their own animation callbacks. The timer runs off the main thread, so the request is posted
     * to the main looper.
     */
    private GoogleMap.OnCameraIdleListener createCameraIdleListener() {
        return new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                switch (cameraMoveReason) {
                    // ユーザジェスチャーで動いた場合のみ検索を発行する
                    case GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE:
                        mUpdateMarkerTimer = new Timer();
                        mUpdateMarkerTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // カメラが停止して一定時間後
                                                // 四角リクエスト発行
                                                startApi(createRectangleLL());
                                            }
                                        });
                            }
                        }, TimeUnit.SECONDS.toMillis(2));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Records why the camera moved, marks an early move so the first framing is skipped, and
     * cancels a pending gesture search so only the last pause counts.
     */
    private GoogleMap.OnCameraMoveStartedListener createCameraMoveStartedListener() {
        return new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                cameraMoveReason = reason;
                if (mFirstLoad) {
                    mFirstMoved = true;
                }
                if (Constants.isDebug) {
                    Log.d("onCameraMoveStarted", ":" + String.valueOf(reason));
                }
                if (mUpdateMarkerTimer != null) {
                    mUpdateMarkerTimer.cancel();
                }
            }
        };
    }

    /**
     * Selects the clicked marker and scrolls the list to its shop; returning false keeps the map's
     * default marker-click behavior.
     */
    private GoogleMap.OnMarkerClickListener createMakerClickListener() {
        return new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (mMarkerController == null) {
                    return false;
                }
                String shopId = mMarkerController.selectMarker(marker);
                mSearchedShopList.goToShopPosition(shopId);
                return false;
            }
        };
    }

    /**
     * Multiplies by display density, converting a dp value to pixels; returns 0 without an
     * activity.
     */
    private int toDp(int pixel) {
        if (getActivity() == null) {
            return 0;
        }
        float density = getActivity().getResources().getDisplayMetrics().density;
        return (int) (pixel * density);
    }


    /**
     * [親] SearchShopFragment
     * [子] ErrorDialogFragment
     * ・onNegative・onPositiveは親のメソッドを呼び出す
     */

    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * Tag used when showing the dialog, built from both class names.
         */
        private static final String TAG = SearchShopFragment.class.getSimpleName() + "$"
                + ErrorDialogFragment.class.getSimpleName();
        private static final String KEY_TITLE = "key_title";
        private static final String KEY_MESSAGE = "key_message";
        private static final String KEY_POSITIVE_BTN_MESSAGE = "key_positive_btn_message";
        private static final String KEY_NEGATIVE_BTN_MESSAGE = "key_negative_btn_message";
        private static final String KEY_ERROR_REASON = "key_error_reason";

        /**
         * One bundle holds every setting; each setter puts its value and sets the bundle as the
         * arguments again, so all setters must run before show, since onCreateDialog reads the
         * arguments.
         */
        private Bundle mBundle;

        @SuppressWarnings("WeakerAccess")
        public ErrorDialogFragment() {
            mBundle = new Bundle();
        }

        public static ErrorDialogFragment newInstance() {
            return new ErrorDialogFragment();
        }

        /**
         * Reads the ids and treats -1 as absent, adding no title, message or button for it. Each
         * button reads the error code and forwards it to the parent fragment, which must be a
         * SearchShopFragment.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Bundle bundle = getArguments();
            int title = bundle.getInt(KEY_TITLE, -1);
            int message = bundle.getInt(KEY_MESSAGE, -1);
            int positiveMessageId = bundle.getInt(KEY_POSITIVE_BTN_MESSAGE, -1);
            int negativeMessageId = bundle.getInt(KEY_NEGATIVE_BTN_MESSAGE, -1);

            if (title != -1) {
                builder.setTitle(title);
            }
            if (message != -1) {
                builder.setMessage(message);
            }
            if (positiveMessageId != -1) {
                builder.setPositiveButton(positiveMessageId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Bundle arguments = getArguments();
                        // A missing code reads as 0, which matches no handler.
                        int errorReason = arguments.getInt(KEY_ERROR_REASON);
                        // 親で処理
                        ((SearchShopFragment) getParentFragment()).onPositiveBtnClick(
                                dialogInterface, i, errorReason);
                    }
                });
            }
            if (negativeMessageId != -1) {
                builder.setNegativeButton(negativeMessageId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Bundle arguments = getArguments();
                        int errorReason = arguments.getInt(KEY_ERROR_REASON);
                        // 親で処理
                        ((SearchShopFragment) getParentFragment()).onNegativeBtnClick(
                                dialogInterface, i, errorReason);
                    }
                });
            }
            return builder.create();
        }

        public void setTitle(@StringRes int title) {
            setIntArgs(KEY_TITLE, title);

        }

        public void setMessage(@StringRes int message) {
            setIntArgs(KEY_MESSAGE, message);
        }

        public void setPositiveButton(@StringRes int positiveMessageId) {
            setIntArgs(KEY_POSITIVE_BTN_MESSAGE, positiveMessageId);
        }

        public void setNegativeButton(@StringRes int negativeMessageId) {
            setIntArgs(KEY_NEGATIVE_BTN_MESSAGE, negativeMessageId);
        }

        public void setErrorReason(int errorReason) {
            setIntArgs(KEY_ERROR_REASON, errorReason);
        }

        /**
         * Setting the same bundle again keeps all earlier values.
         */
        private void setIntArgs(@NonNull String key, int value) {
            mBundle.putInt(key, value);
            setArguments(mBundle);
        }
    }

    /**
     * The negative (left) button runs the retry for the code; code 5 refreshes favourites.
     */
    private void onNegativeBtnClick(DialogInterface dialogInterface, int i, int errorReason) {
        switch (errorReason) {
            case ERROR_1:
                // 現在地取得
                getCurrentLocation();
                break;
            case ERROR_2:
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                break;
            case ERROR_3:
                // リトライ
                startApi(getMyArea().getLat(), getMyArea().getLng());
                break;
            case ERROR_4:
                // リトライ
                startApi(createRectangleLL());
                break;
            case ERROR_5:
                updateFavState();
                break;
            case ERROR_6:
                actionSearch();
                break;
        }
    }

    /**
     * The positive (right) button only dismisses, for every known code.
     */
    private void onPositiveBtnClick(DialogInterface dialogInterface, int i, int errorReason) {
        switch (errorReason) {
            case ERROR_1:
                dialogInterface.dismiss();
                break;
            case ERROR_2:
                dialogInterface.dismiss();
                break;
            case ERROR_3:
                dialogInterface.dismiss();
                break;
            case ERROR_4:
                dialogInterface.dismiss();
                break;
            case ERROR_5:
                dialogInterface.dismiss();
                break;
            case ERROR_6:
                dialogInterface.dismiss();
                break;
        }
    }

    @Override
    protected void setHierarchy() {
        hierarchy = "first_";
    }


    /**
     * Free-word place lookup with a fixed client name; it is not tracked by setCurrentApi, so it
     * is never cancelled.
     */
    @MainThread
    private void startApi(@NonNull
                                  String keyword,
                          int pageSize,
                          @NonNull
                                  APIBelralorFreeWord.APIBelralorFreeWordCallback callback) {
        APIBelralorFreeWord api = new APIBelralorFreeWord();
        api.start("Shufoo_app", keyword, pageSize, callback);
    }

    /**
     * Keyword shop search around a point: shows loading unless the flag is off or the request is a
     * five-item suggestion, escapes and rewrites the keyword, and replaces the tracked request.
     */
    @MainThread
    private void startApi(@NonNull
                                  String keyword,
                          double lat,
                          double lng,
                          int page,
                          int count,
                          boolean doNeedShowNonModal,
                          @NonNull
                                  APIShopListByAreaRange.APIShopListByAreaRangeCallback callback) {
        if (doNeedShowNonModal && count != SearchShopFragment.NUMBER_OF_SUGGEST) {
            startShopListLoading();
        }

        String shopsWord = SearchHelper.escapeShopSearchNGWord(keyword);
        shopsWord = SearchHelper.replaceMultipleShopSearchWord(shopsWord);
        APIShopListByAreaRange api = new APIShopListByAreaRange();
        setCurrentApi(api);
        api.start(lat, lng, shopsWord, getCategoryIds(),
                page, count, doNeedShowNonModal, callback);
    }

    /**
     * Radius search for the first view: the ten shops nearest the point, with the reply going to
     * endRadiusAPI.
     */
    @MainThread
    private void startApi(double lat,
                          double lng) {
        startShopListLoading();
        APIShopListByAreaRange api = new APIShopListByAreaRange();
        setCurrentApi(api);
        api.start(lat, lng,
                NUMBER_OF_OPTIMUM_SHOP, new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                    @Override
                    public void endAPI(ShopListByAreaRangeMapper mapper, Exception exception) {
                        endRadiusAPI(mapper, exception);
                    }
                });
    }

    /**
     * Searches the rectangle from createRectangleLL, centered on mMapCenterLatLng, with up to 40
     * shops, the fixed categories and the one-shot keyword; the reply goes to endRectangleAPI, and
     * nothing happens before the map is ready.
     */
    @MainThread
    private void startApi(@Size(2) LatLng[] rectPoints) {
        if (mGoogleMap == null) {
            return;
        }
        String keyword = mSearchKeyword;
        if (mSearchKeyword != null) {
            keyword = SearchHelper.escapeShopSearchNGWord(mSearchKeyword);
            keyword = SearchHelper.replaceMultipleShopSearchWord(keyword);
        }
        startShopListLoading();
        final double lat = mMapCenterLatLng.latitude;
        final double lng = mMapCenterLatLng.longitude;
        APIShopListByAreaRange api = new APIShopListByAreaRange();
        setCurrentApi(api);
        api.start(
                lat, lng,
                rectPoints[0].latitude, rectPoints[0].longitude,
                rectPoints[1].latitude, rectPoints[1].longitude,
                NUMBER_OF_MAX_SHOP, getCategoryIds(), keyword,
                new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                    @Override
                    public void endAPI(ShopListByAreaRangeMapper mapper, Exception exception) {
                        endRectangleAPI(mapper, exception);
                    }
                });
    }

    /**
     * Flies the camera to a point and searches the visible rectangle when the animation finishes;
     * a cancelled animation sends nothing, leaving a following gesture to trigger the search. On
     * the shop tab a valid keyword is kept for that one search.
     */
    private void startApiAfterMoveCamera(String keyword,
                                         LatLng tag,
                                         float zoomNum) {
        if (keyword != null && getCurrentTabPosition() == TAB_STATE_SEARCH_SHOP) {
            keyword = SearchHelper.escapeShopSearchNGWord(keyword);
            keyword = SearchHelper.replaceMultipleShopSearchWord(keyword);
            if (SearchHelper.isCorrectQueryBySuggest(keyword)) {
                mSearchKeyword = keyword;
            }
        }
        GoogleMapHelper.simpleAnimateCamera(mGoogleMap, tag, zoomNum,
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // 地図の選択範囲内で自動的に取得
                        startApi(createRectangleLL());
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }


    /**
     * On the place tab, puts the shop list into loading state and clears markers before a new
     * request; on the shop tab nothing changes.
     */
    @MainThread
    private void startShopListLoading() {
        // 店舗タブ選択中は何もしない
        if (mTab.isShopTabSelecting()) {
            return;
        }

        // 読み込み中にする
        mSearchedShopList.startLoading();
        // マーカークリア
        clearMarker();
    }

    /**
     * Comma-separated list of the fixed categories; when it contains the first entry of
     * Constants.ALL_CATEGORY, the first two characters of the string are dropped.
     */
    @NonNull
    @MainThread
    private String getCategoryIds() {
        List<String> selectingCategoryIds = mCategoryLogic.getFixedSelectCategoryList();
        String ids = StringUtils.createCSVStrFromList(selectingCategoryIds, false);
        // 全カテゴリが含まれる場合は先頭を除く
        if (selectingCategoryIds.contains(Constants.ALL_CATEGORY[0][0])
                && ids != null) {
            ids = ids.substring(2, ids.length());
        }
        return ids;
    }

    /**
     * Selected tab position, or -1 before the tab is found in init.
     */
    public int getCurrentTabPosition() {
        return mTab != null ? mTab.getSelectedTabPosition() : -1;
    }

    /**
     * A reload is allowed only after the first rectangle reply.
     */
    @Override
    public boolean canReload() {
        return !mFirstLoad;
    }

    /**
     * Activityのインテントから検索キーワード・タブ・URLを取り出すデータクラス
     *
     * <p>tabの指定があればその番号の表示にする 無ければそのまま</p>
     */
    private static class InitInfo {

        /**
         * Stays empty unless a search link carries a query; tab -1 means no tab was requested.
         */
        private String keyword = "";
        private int tab = -1;
        private String url;

        /**
         * {@link Intent} を紐解いて {@link #keyword} にパースして格納する
         *
         * @param intent アクティビティ内のIntent
         */
        public void parse(Intent intent) {
            // Handled only when the scheme extra is true; every path after that sets it back to
            // false, so a later parse of the same intent changes nothing.
            boolean scheme = intent.getBooleanExtra("scheme", false);
            if (!scheme) {
                return;
            }
            String url = intent.getStringExtra("key_url_");
            if (url == null) {
                intent.putExtra("scheme", false);
                return;
            }

            // Search links: "shufoosearchshop" selects tab 0 and other search links tab 1; the
            // fourth parsed part is the query, and the text after its first "=" is decoded by
            // HttpUtil into the keyword.
            if (url.startsWith("shufoosearch")) {
                ArrayList<String> params = WebTransitionUtil.parseScheme(url);
                if (params == null) {
                    intent.putExtra("scheme", false);
                    return;
                }
                String query = params.get(3);
                tab = url.startsWith("shufoosearchshop") ? 0 : 1;
                if (!TextUtils.isEmpty(query) && query.contains("=")) {
                    this.keyword = HttpUtil.decodeURLEncodingText(query.split("=", 2)[1]);
                }
            }
            // Web view links store the path from WebTransitionUtil, which init then opens as a
            // modal.
            if (url.startsWith("shufoowebview_url")) {
                this.url = WebTransitionUtil.getPath(url);
            }
            intent.putExtra("scheme", false);
        }
    }
}
