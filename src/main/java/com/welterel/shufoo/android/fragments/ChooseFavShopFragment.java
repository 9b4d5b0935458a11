/*
 * Finds shops on a Google map and lets the user add them to or remove them from favorites, either
 * through a search box or by moving the map. Typing runs suggestion requests after a pause. A
 * search action fills a modal result list that loads more pages on scroll. Picking a suggestion,
 * history entry, modal result or the current location animates the camera and then requests the
 * shops inside the visible rectangle, and that response drives both the markers and the shop list.
 * Favorite ids come from local storage, from the server when logged in, or from a local broadcast.
 * Each new area-range request cancels the previous one, and init needs the inflated view and the
 * activity intent.
 */
package com.welterel.shufoo.android.fragments;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.APIBelralorFreeWord;
import com.welterel.shufoo.android.api.APIShopListByAreaRange;
import com.welterel.shufoo.android.api.mapper.BelralorFreeWordSearchMapper;
import com.welterel.shufoo.android.api.mapper.MapperBase;
import com.welterel.shufoo.android.api.mapper.ShopListByAreaRangeMapper;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.HistoryData;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.helper.GoogleMapHelper;
import com.welterel.shufoo.android.helper.SearchHelper;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.FavoriteLogic;
import com.welterel.shufoo.android.logic.LocationLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.logic.SearchHistoryLogic;
import com.welterel.shufoo.android.permissions.LocationPermissionHandler;
import com.welterel.shufoo.android.permissions.RuntimePermissionHandler;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.CanReloadChecker;
import com.welterel.shufoo.android.util.HttpUtil;
import com.welterel.shufoo.android.util.StringUtils;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.welterel.shufoo.android.viewparts.CategoryMarkerController;
import com.welterel.shufoo.android.viewparts.LoadOnScrollListener;
import com.welterel.shufoo.android.viewparts.RecyclerViewItemDecoration;
import com.welterel.shufoo.android.viewparts.adapter.ModalSearchResultRecyclerAdapter;
import com.welterel.shufoo.android.viewparts.adapter.SearchPulldownRecyclerAdapter;
import com.welterel.shufoo.android.viewparts.adapter.ShopsRecyclerAdapter;
import com.welterel.shufoo.android.viewparts.adapter.SuggestSearchResultRecyclerAdapter;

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
 * お気に入り店舗の検索・登録画面
 */
public class ChooseFavShopFragment extends ShufooBaseFragment implements View.OnClickListener, CanReloadChecker {
    /**
     * Kept so that anonymous adapter subclasses can pass this fragment to TransitionHelper, where
     * a bare this would be the adapter.
     */
    private final ChooseFavShopFragment self = this;

    // keyset
    public static final String FRAGMENT_STATE_KEY = "fragment_state_key";
    /**
     * onCreate copies the state from the arguments into fragmentState, and newInstance only ever
     * stores FRAGMENT_STATE_CHOOSE_FAV_SHOP there.
     */
    @Deprecated
    public static final int FRAGMENT_STATE_SEARCH_SHOP = 0;
    /**
     * In this state the skip view and description image are shown, and favorite toggles are
     * labelled as first-time registration.
     */
    public static final int FRAGMENT_STATE_CHOOSE_FAV_SHOP = 1;

    /**
     * Zoom bounds passed to the map in settingGMapParams.
     */
    private static final float MIN_ZOOM_PREFERENCE = 1.0f;
    private static final float MAX_ZOOM_PREFERENCE = 21.0f;

    /**
     * Error codes stored in the dialog arguments; onNegativeBtnClick turns each into its retry
     * action and onPositiveBtnClick only dismisses.
     */
    private static final int ERROR_1 = 1;
    private static final int ERROR_2 = 2;
    private static final int ERROR_3 = 3;
    private static final int ERROR_4 = 4;
    private static final int ERROR_5 = 5;
    private static final int ERROR_6 = 6;

    /**
     * Page size for the full shop search and for each load-more page, and the total the two-stage
     * search in actionSearchShop aims to fill.
     */
    private static final int NUMBER_OF_SEARCH = 50;
    /**
     * Limit sent with the free-word search that fills the modal list on the non-shop tab.
     */
    private static final int NUMBER_OF_BELRALOR_SEARCH = 34;
    /**
     * Suggestion count; a shop request with exactly this limit also skips the list loading state
     * in startApi.
     */
    private static final int NUMBER_OF_SUGGEST = 5;
    /**
     * Count sent with the first radius request; endRadiusAPI uses its last shop to size the
     * initial camera.
     */
    private static final int NUMBER_OF_OPTIMUM_SHOP = 10;
    /**
     * Maximum shop count sent with each visible-rectangle request.
     */
    private static final int NUMBER_OF_MAX_SHOP = 40;
    /**
     * Zoom used for the first camera move and for every jump to a picked result or history entry.
     */
    private static final float FIXED_ZOOM_PREFERENCE = 16.0f;
    /**
     * Tab states; they choose the history key, the hint, the suggestion API and the empty-result
     * message.
     */
    private static final int TAB_STATE_SEARCH_SHOP = 0;
    private static final int TAB_STATE_SEARCH_NON_SHOP = 1;

    /**
     * Root view from onCreateView; almost all view lookups go through it, so it must be set before
     * init.
     */
    private View mView;
    private GoogleMap mGoogleMap;
    private RecyclerView mPulldownRecyclerView, mSearchResultRecyclerView;
    private RecyclerViewItemDecoration mRecyclerViewItemDecoration;
    private SearchPulldownRecyclerAdapter mSearchPulldownRecyclerAdapter;
    private SuggestSearchResultRecyclerAdapter mSuggestSearchResultRecyclerAdapter;
    private RelativeLayout mModalSearchResult;
    private RecyclerView mModalSearchResultRecyclerView;
    /**
     * The only load-more listener attached to the modal list; settingLoadMoreResultData detaches
     * it before attaching a replacement.
     */
    private LoadOnScrollListener mLoadOnScrollListener = null;
    private ShopsRecyclerAdapter mShopsRecyclerAdapter;
    private RecyclerView mShopsRecyclerView;
    private ModalSearchResultRecyclerAdapter mModalSearchResultRecyclerAdapter;
    /**
     * Created on the first non-empty marker set; methods that touch markers check it for null
     * first.
     */
    private CategoryMarkerController mMarkerController;
    /**
     * Shown during the first stage of a shop search; the same reference is handed back by Common
     * so a repeated search reuses it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Registered in init and unregistered in onDestroy.
     */
    private BroadcastReceiver mFavChangeCheckReceiver;

    /**
     * Ids of favorite shops; replaced by updateFavState, cleared and refilled by syncServer, and
     * edited by the broadcast receiver, then pushed to the list adapter and the marker controller.
     */
    private List<String> mFavShops = new ArrayList<>();
    /**
     * Ids of the shops in the last non-empty list result; switchGoRegistShopBtnState checks them
     * against the favorites.
     */
    private List<String> mCurrentVisibleShopIds = new ArrayList<>();
    private int mTabState = TAB_STATE_SEARCH_SHOP;
    private int fragmentState = FRAGMENT_STATE_CHOOSE_FAV_SHOP;
    /**
     * Non-null while a category change waits for its one-second pause; isCategoryTouching reads
     * this.
     */
    private Timer mSelectTimer;
    /**
     * Set when a suggestion request is sent and cleared by new text, hideSearchView or the first
     * response, so a reply that arrives after that is dropped.
     */
    private boolean searchRunning = false;
    /**
     * Keyword sent with rectangle requests; set by shop searches and picked results, cleared by
     * the close button and by every rectangle response.
     */
    private String mSearchKeyword = null;
    /**
     * Key listener taken off the search box by hideSearchView and put back when the box regains
     * focus.
     */
    private KeyListener mKeyListener;

    /**
     * Set on the first dismissDescription call so the description fade is scheduled at most once.
     */
    private boolean isOpenedDescription = false;

    /**
     * Map padding set in settingMapView; the right value is also used as an offset when framing
     * the first radius.
     */
    private int mGoogleWaterMarkLPadding = 0;
    private int mGoogleWaterMarkRPadding = 0;
    private int mGoogleWaterMarkTPadding = 0;
    private int mGoogleWaterMarkBPadding = 0;

    /**
     * The state argument is not read; the bundle always carries FRAGMENT_STATE_CHOOSE_FAV_SHOP.
     */
    public static ChooseFavShopFragment newInstance(int state) {
        ChooseFavShopFragment fragment = new ChooseFavShopFragment();
        Bundle args = new Bundle();
        args.putInt(FRAGMENT_STATE_KEY, FRAGMENT_STATE_CHOOSE_FAV_SHOP);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cap on how many free-word results go into the modal list.
     */
    private static final int NUMBER_OF_BELRALOR_RESULT = 100;
    /**
     * Cached by getMyArea; never reset, so a saved area that changes later is not picked up by
     * this instance.
     */
    private MyArea mMyArea;

    /**
     * Camera target and screen-corner positions from the last createRectangleLL call; the
     * rectangle request reads the centre from here.
     */
    private LatLng mMapCenterLatLng;
    private LatLng mMapLeftUnderEdgeLatLng;
    private LatLng mMapRightTopEdgeLatLng;
    /**
     * Map height in pixels set in settingMapView; calcPointConsiderationToBearing uses it as the
     * vertical extent.
     */
    private int mMapH;
    /**
     * Screen points projected into the rectangle corners; set to bottom-left and top-right in
     * settingMapView and replaced by the bearing-aware pair in createRectangleLL.
     */
    private Point mMapViewStartPoint;
    private Point mMapViewEndPoint;

    /**
     * True until the first rectangle response; canReload returns its negation.
     */
    private boolean mFirstLoad = true;
    /**
     * Set when the camera starts moving before the first rectangle response, so endRadiusAPI
     * leaves the camera where the user put it.
     */
    private boolean mFirstMoved = false;
    /**
     * Latest area-range request; setCurrentApi cancels it when a newer one starts.
     */
    private APIShopListByAreaRange mCurrentMapAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments to be set, as newInstance does; without them getArguments returns null
        // here.
        fragmentState = getArguments().getInt(FRAGMENT_STATE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is also kept in mView because init and every handler look views up
        // through it.
        return mView = inflater.inflate(R.layout.favorite_shop_register, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing also starts the description fade, so the image does not stay up when the screen
        // returns.
        dismissDescription();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            // Receiver from initFavChangeCheckReceiver; skipped when the fragment is already
            // detached.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavChangeCheckReceiver);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init reads the activity intent and attaches a child map fragment, so it runs here where
        // the activity exists.
        init();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The handler is created by initPerm at the end of init; results that arrive before that
        // are ignored.
        if (mLocationPermHandler == null) {
            return;
        }
        mLocationPermHandler.permissionResult(requestCode, permissions, grantResults);
    }


    /**
     * Calls cancel on the previous area-range request before tracking the new one, so only the
     * latest is kept; the first request has nothing to cancel.
     */
    private void setCurrentApi(APIShopListByAreaRange andRangeAPI){
        if(mCurrentMapAPI == null){
            mCurrentMapAPI = andRangeAPI;
            return;
        }
        mCurrentMapAPI.cancel();
        mCurrentMapAPI = andRangeAPI;
    }

    /**
     * Shows the permission-denied text as a long snackbar; skipped when the fragment has no
     * activity or view.
     */
    private void showRational(String message) {
        if (getActivity() == null) {
            return;
        }
        if (getView() == null) {
            return;
        }
        UiHelper.showSnackbarLong(getActivity(), getView().findViewById(R.id.favoriteShopRegister)
                , message);
    }

    /**
     * Fades out the first-time description image two seconds after the first call. The flag is set
     * before the visibility check, so when the image is already gone the single chance is used up
     * anyway. The timer thread only posts to the main thread, where the fade runs if the image is
     * still visible and the timer task is then cancelled.
     */
    private void dismissDescription() {
        if (isOpenedDescription) {
            return;
        }
        if (fragmentState != FRAGMENT_STATE_CHOOSE_FAV_SHOP) {
            return;
        }
        isOpenedDescription = true;
        final ImageView description = mView.findViewById(R.id.favRegistDescription);
        if (description.getVisibility() == View.GONE) {
            return;
        }
        Timer descriptionTimer = new Timer();
        descriptionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (description.getVisibility() == View.VISIBLE) {
                            UiHelper.fadeOutView(2, description);
                        }
                        cancel();
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(2));
    }

    /**
     * Only clears focus when the view holds it, so no focus change fires otherwise.
     */
    private void clearFocus(View view) {
        if (view.hasFocus()) {
            view.clearFocus();
        }
    }

    /**
     * Reads a launch intent once to get a web path to open, a starting tab and a starting keyword;
     * keyword stays empty and tab stays -1 when the intent has nothing.
     */
    private static class InitInfo {
        private String url;
        private String keyword = "";
        private int tab = -1;

        /**
         * Runs only when the "scheme" extra is true and sets it back to false on every path after
         * the url is read, so a later init does not replay the same link. A url starting with
         * "shufoosearchshop" selects the shop tab and any other "shufoosearch" url the non-shop
         * tab; the fourth parsed key holds a name=value pair whose value is URL-decoded.
         * split("=", 2) keeps later equals signs, so "q=a=b" yields "a=b".
         */
        public void parse(Intent intent) {
            if (!intent.getBooleanExtra("scheme", false)) {
                return;
            }
            String url = intent.getStringExtra("key_url_");
            if (url == null) {
                // url が null の場合は、schemeを false にして終了する
                intent.putExtra("scheme", false);
                return;
            }
            if (url.startsWith("shufoosearch")) {
                ArrayList<String> keys = WebTransitionUtil.parseScheme(url);
                if (keys == null) {
                    // キーが無い場合
                    intent.putExtra("scheme", false);
                    return;
                }
                String query = keys.get(3);
                tab = url.startsWith("shufoosearchshop") ?
                        TAB_STATE_SEARCH_SHOP : TAB_STATE_SEARCH_NON_SHOP;
                if (!TextUtils.isEmpty(query) && query.contains("=")) {
                    keyword = HttpUtil.decodeURLEncodingText(query.split("=", 2)[1]);
                }
            }
            // A "shufoowebview_url" link is turned into a path that init opens as a modal web
            // page.
            if (url.startsWith("shufoowebview_url")) {
                this.url = WebTransitionUtil.getPath(url);
            }
            // 初回のみスキーム処理が動くようにする
            intent.putExtra("scheme", false);
        }
    }

    /**
     * Returns the cached area, loading it from MyAreaLogic on first use and falling back to fixed
     * coordinates when none is stored, so callers never get null.
     */
    private MyArea getMyArea() {
        if (mMyArea != null) {
            return mMyArea;
        }
        mMyArea = new MyAreaLogic().getMyArea(getActivity());

        if (mMyArea == null) {
            mMyArea = new MyArea();
            mMyArea.setLat(35.689487);
            mMyArea.setLng(139.691706);
        }

        return mMyArea;
    }


    /**
     * A query whose first character is a digit goes through the helper that ranks postcode matches
     * first, e.g. "1000" but not "a100". The query must have at least one character, otherwise
     * substring throws; actionSearch returns early on empty text.
     */
    private Map<LatLng, String> createBelralorResultMap(String query, BelralorFreeWordSearchMapper mapper, int num) {
        String firstKey = query.substring(0, 1);
        if (TextUtils.isDigitsOnly(firstKey)) {
            return SearchHelper.processFreeWordAPIDataPrioritizeZip(mapper, num);
        }

        return SearchHelper.processFreeWordAPIData(mapper, num);
    }

    /**
     * Builds the history and category pull-down adapter; every history call uses the key of the
     * current tab.
     */
    private SearchPulldownRecyclerAdapter createPulldownAdapter(List<HistoryData.History> historyList) {

        return new SearchPulldownRecyclerAdapter(getActivity(), historyList) {
            @Override
            protected void onDelAllHistoryBtnClicked(View v) {
                String key = getHistoryDataKey();

                SearchHistoryLogic.delAll(getActivity(), key);

                mSearchPulldownRecyclerAdapter.updateHistoryData(new ArrayList<HistoryData.History>());

            }

            @Override
            protected void onSelectCategoryItemClicked(View v, List<String> selectedCategory, String category) {
                setupCategoryState(selectedCategory, category);
                mPulldownRecyclerView.addOnScrollListener(mPulldownScrollListener);
                setupStartNarrowCategory();
            }

            @Override
            protected void onHistoryItemClicked(HistoryData.History history) {
                UiHelper.safeSetText(mView, R.id.searchShops, history.searchWord);

                SearchHistoryLogic.add(getActivity(), getHistoryDataKey(), history.searchWord, history.latitude, history.longitude);

                mSearchPulldownRecyclerAdapter.updateHistoryData(SearchHistoryLogic.getAllHistory(getActivity(), getHistoryDataKey()));

                hideSearchView();

                UiHelper.hideSoftwareKeyboard(getActivity(), mView);

                startApiAfterMoveCamera(
                        history.searchWord,
                        new LatLng(Double.valueOf(history.latitude), Double.valueOf(history.longitude)),
                        FIXED_ZOOM_PREFERENCE);
            }

            @Override
            protected void onDelHistoryBtnClicked(View v, int position) {
                String key = getHistoryDataKey();

                SearchHistoryLogic.delete(getActivity(), key, position);
                List<HistoryData.History> history = SearchHistoryLogic.getAllHistory(getActivity(), key);

                mSearchPulldownRecyclerAdapter.updateHistoryData(history);
            }

            @Override
            protected boolean onCategoryItemTouched(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        UiHelper.hideSoftwareKeyboard(getActivity(), v);
                }
                return false;
            }
        };
    }

    /**
     * True while a category change is waiting for its pause.
     */
    private boolean isCategoryTouching() {
        return mSelectTimer != null;
    }

    /**
     * Restarts the one-second wait after each category change or scroll. When it ends, the
     * main-thread task checks that its timer is still current, so a task posted just before a
     * newer restart does nothing. It then drops the scroll listeners, leaves search mode and
     * queries the last rectangle, which stays null until createRectangleLL has run once.
     */
    private void setupStartNarrowCategory() {
        if (mSelectTimer != null) {
            mSelectTimer.cancel();
            mSelectTimer = null;
        }

        mSelectTimer = new Timer();
        final Timer selectTimer = mSelectTimer;
        mSelectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSelectTimer != selectTimer) {
                            return;
                        }
                        // Runs on the main thread. Clearing mSelectTimer ends
                        // isCategoryTouching, so later scrolls stop restarting the timer, and the
                        // scroll listener added on the tap is removed.
                        mSelectTimer.cancel();
                        mSelectTimer = null;
                        mPulldownRecyclerView.clearOnScrollListeners();
                        hideSearchView();
                        if(mMapLeftUnderEdgeLatLng == null || mMapRightTopEdgeLatLng == null){
                            return;
                        }
                        startApi(new LatLng[]{mMapLeftUnderEdgeLatLng, mMapRightTopEdgeLatLng});

                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * Applies one tap to the category selection; ALL_CATEGORY[0][0] is the "all" entry. Tapping
     * "all" selects or clears everything. Tapping a category while "all" is selected also drops
     * "all". When ALL_CATEGORY.length - 2 categories are already selected and another is tapped,
     * e.g. 8 of 9 with 10 rows, the tap completes the set and "all" is selected with it.
     */
    private void setupCategoryState(List<String> selected, String category) {
        if (Constants.isDebug) {
            Log.d("onSelectCategoryBtn", selected.toString());
        }
        if (selected.contains(category)) {
            if (Constants.ALL_CATEGORY[0][0].equals(category)) {
                //すべてを選択解除する
                mSearchPulldownRecyclerAdapter.clearCategoryData();
            } else {
                if (selected.contains(Constants.ALL_CATEGORY[0][0])) {
                    //すべてカテゴリで選択されている場合
                    //すべてカテゴリ外す
                    mSearchPulldownRecyclerAdapter.updateSelectCategoryData(Constants.ALL_CATEGORY[0][0], false);
                    //全てからクリックされたカテゴリをグループ化
                    mSearchPulldownRecyclerAdapter.updateSelectCategoryDatas(new String[]{Constants.ALL_CATEGORY[0][0], category}, false);
                }
            }
            //クリックを外す
            mSearchPulldownRecyclerAdapter.updateSelectCategoryData(category, false);
        } else {
            // Reached when the tapped category was not selected before.
            if (Constants.ALL_CATEGORY[0][0].equals(category)) {
                //すべてを選択する
                mSearchPulldownRecyclerAdapter.updateAllCategory();
            } else {
                if (selected.size() == Constants.ALL_CATEGORY.length - 2) {
                    //クリックされたカテゴリがすべて選択したときのカテゴリ群と同じである場合
                    //すべてを含むカテゴリ群にする
                    mSearchPulldownRecyclerAdapter.updateSelectCategoryDatas(new String[]{Constants.ALL_CATEGORY[0][0], category}, true);
                } else {
                    //クリックしたカテゴリを追加する
                    mSearchPulldownRecyclerAdapter.updateSelectCategoryData(category, true);
                }
            }
        }
    }

    /**
     * Sets up the suggestion list, hidden until suggestions arrive. A click copies the text into
     * the search box, leaves search mode, saves history when the item has coordinates and moves
     * the camera there; items without coordinates only close the search.
     */
    private void initSearchResultRecyclerView() {

        mSearchResultRecyclerView = (RecyclerView) mView.findViewById(R.id.searchResultList);
        mSearchResultRecyclerView.addItemDecoration(mRecyclerViewItemDecoration);
        if (mSearchResultRecyclerView.getVisibility() == View.VISIBLE) {
            UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.GONE);
        }

        mSearchResultRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSuggestSearchResultRecyclerAdapter = new SuggestSearchResultRecyclerAdapter(getActivity(), null, null) {
            @Override
            protected void onItemClicked(TextView view, Object latlngObj) {
                LatLng latlng = (LatLng) latlngObj;

                String keyword = view.getText().toString();
                UiHelper.safeSetText(mView, R.id.searchShops, keyword);

                hideSearchView();

                if (latlng != null) {
                    addHistoryData(keyword, String.valueOf(latlng.latitude), String.valueOf(latlng.longitude));
                }

                UiHelper.hideSoftwareKeyboard(getActivity(), view);
                if (latlngObj == null) {
                    return;
                }

                startApiAfterMoveCamera(keyword, latlng, FIXED_ZOOM_PREFERENCE);
            }

            @Override
            protected boolean onItemTouched(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        UiHelper.hideSoftwareKeyboard(getActivity(), v);
                }
                return false;
            }
        };
        mSearchResultRecyclerView.setAdapter(mSuggestSearchResultRecyclerAdapter);
    }

    /**
     * Each tab keeps its own history under a separate key; any state other than non-shop uses the
     * shop key.
     */
    private String getHistoryDataKey() {
        String key;
        if (mTabState == TAB_STATE_SEARCH_NON_SHOP) {
            key = SearchHistoryLogic.Key.BELRALOR_FREE_WORD.value();
        } else {
            key = SearchHistoryLogic.Key.SEARCH_SHOP.value();
        }
        return key;
    }

    /**
     * Sets up the shop list under the map and handles favorite toggles, item taps and shop-info
     * taps.
     */
    private void initShopsRecyclerView() {
        mShopsRecyclerView = (RecyclerView) mView.findViewById(R.id.registerShopList);
        mShopsRecyclerView.addItemDecoration(mRecyclerViewItemDecoration);
        mShopsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Posted so the skip view has been measured; in the first-time state the bottom padding
        // equals its height, otherwise 60 scaled by density, e.g. 180 px at 3.0.
        mShopsRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (fragmentState == FRAGMENT_STATE_CHOOSE_FAV_SHOP) {

                    mShopsRecyclerView.setPadding(0, 0, 0, mView.findViewById(R.id.skipView).getHeight());
                } else {
                    mShopsRecyclerView.setPadding(0, 0, 0, toDp(60));
                }
            }
        });

        mShopsRecyclerAdapter = new ShopsRecyclerAdapter(
                getActivity(),
                null,
                mFavShops,
                fragmentState) {
            @Override
            protected void onFavBtnClicked(ShopListByAreaRangeMapper.Shop shop) {
                super.onFavBtnClicked(shop);
                String categoryLabel = "";
                if (fragmentState == FRAGMENT_STATE_CHOOSE_FAV_SHOP) {
                    categoryLabel = "初回お気に入り登録";
                } else {
                    categoryLabel = "検索";
                }

                if (mFavShops.contains(shop.id)) {
                    delFavorite(shop.id, categoryLabel);
                } else {
                    if (Favorite.canInsert(shop.id)) {
                        addFavorite(shop, categoryLabel);
                    }
                }
            }

            @Override
            protected void onItemClicked(View v, String shopId, Double latitude, Double longitude) {
                super.onItemClicked(v, shopId, latitude, longitude);
                if (latitude == 0. && longitude == 0.) {
                    latitude = getMyArea().getLat();
                    longitude = getMyArea().getLng();
                }
                if (mMarkerController != null) {
                    mMarkerController.selectMarker(shopId);
                }
                GoogleMapHelper.simpleAnimateCamera(mGoogleMap, new LatLng(latitude, longitude), mGoogleMap.getCameraPosition().zoom, null);
            }

            @Override
            protected void onShopInfoClicked(String shopId) {
                TransitionHelper.callShopInfoFragment(self, shopId);
            }
        };

        mShopsRecyclerView.setAdapter(mShopsRecyclerAdapter);
    }

    /**
     * Wires the search box. A keyword from the launch intent is filled in and, after the view is
     * attached, focused, suggested and submitted as a search; setSearchRunning must be true before
     * the suggestion so its reply is kept.
     */
    private void initSearchEdit(final EditText editText, final InitInfo info) {
        if (!TextUtils.isEmpty(info.keyword)) {
            editText.setText(info.keyword);

            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.requestFocus();
                    searchRunning = true;
                    suggestSearch(info.keyword);
                    editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                }
            });
        }
        setEditHint(editText);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus enters search mode: the history list comes to the front, and the
                // shop list and map become invisible. mapView being invisible is what
                // hideSearchView checks to know search mode is open; the shop list is also moved
                // back under the map if it was expanded.
                if (hasFocus) {
                    //hideSearchView()で外したKeyListenerを戻す
                    if (editText.getKeyListener() == null) {
                        editText.setKeyListener(mKeyListener);
                        editText.setText(editText.getText());
                    }

                    dismissDescription();

                    UiHelper.safeSetVisibility(mView, R.id.pulldownList, View.VISIBLE);
                    UiHelper.safeSetVisibility(mView, R.id.registerShopList, View.INVISIBLE);
                    UiHelper.safeSetVisibility(mView, R.id.mapView, View.INVISIBLE);

                    mView.findViewById(R.id.pulldownList).bringToFront();

                    if (fragmentState == FRAGMENT_STATE_CHOOSE_FAV_SHOP) {
                        UiHelper.safeSetVisibility(mView, R.id.skipView, View.GONE);
                    }

                    if (mView.findViewById(R.id.downListBtn).getVisibility() == View.VISIBLE) {
                        downShopsList();
                        UiHelper.safeSetVisibility(mView, R.id.downListBtn, View.GONE);
                    }
                }
            }
        });

        // The keyboard's search key runs actionSearch and consumes the event; other actions are
        // left to the default handling.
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
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Per-watcher debounce timer; each text change cancels the pending one.
            Timer mSuggestSearchTimer;

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (Constants.isDebug) {
                    Log.d("onTextChanged", s.toString());
                    Log.d("onTextChanged", "s.length" + s.length());
                    Log.d("onTextChanged", String.valueOf(count));
                }
                // Clearing the text while the box is focused drops any suggestion reply in flight
                // and shows the history list again.
                if (s.length() == 0 && editText.hasFocus()) {
                    searchRunning = false;
                    UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.GONE);
                    UiHelper.safeSetVisibility(mView, R.id.pulldownList, View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (mGoogleMap == null) {
                    return;
                }
                if (searchRunning) {
                    searchRunning = false;
                }
                if (mSuggestSearchTimer != null) {
                    mSuggestSearchTimer.cancel();
                }
                final String query = StringUtils.trim(s.toString());

                if (!SearchHelper.isCorrectQueryBySuggest(query)) {
                    return;
                }

                mSuggestSearchTimer = new Timer();
                mSuggestSearchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                searchRunning = true;
                                suggestSearch(query);
                            }
                        });
                    }
                }, TimeUnit.MILLISECONDS.toMillis(400));
            }
        });
    }

    /**
     * Submits the text in the search box. With no network flag an ERROR_6 dialog is shown, whose
     * retry button calls this method again. Empty text only leaves search mode. On the shop tab
     * the query is also kept as the keyword for later rectangle requests.
     */
    private void actionSearch() {
        boolean noServiceFlag = AndroidUtil.getNoServiceFlag(getActivity());
        if (noServiceFlag) {
            showDialogFragment(R.string.error_network, -1, R.string.button_name_close, ERROR_6);
            return;
        }

        String query = StringUtils.trim(((EditText) mView.findViewById(R.id.searchShops)).getText().toString());

        if (query.length() == 0) {
            hideSearchView();
            return;
        }

        UiHelper.hideSoftwareKeyboard(getActivity(), mView);

        if (mTabState == TAB_STATE_SEARCH_SHOP) {
            mSearchKeyword = query;
            actionSearchShop(query);
        } else {
            actionSearchNonShop(query);
        }
    }

    /**
     * Free-word search for the non-shop tab; results become the modal list as names with
     * coordinates, capped at NUMBER_OF_BELRALOR_RESULT. Errors show a dialog, and results arriving
     * after the box lost focus are dropped.
     */
    private void actionSearchNonShop(final String query) {

        startApi(query, NUMBER_OF_BELRALOR_SEARCH, new APIBelralorFreeWord.APIBelralorFreeWordCallback() {
            @Override
            public void endAPI(BelralorFreeWordSearchMapper mapper, Exception e) {
                if (!checkSearchEnd(e, mapper, true)) {
                    return;
                }

                setListViewStateAfterSearch();

                Map<LatLng, String> resultMap = createBelralorResultMap(query, mapper, NUMBER_OF_BELRALOR_RESULT);

                ArrayList<String> searchResultNameList = new ArrayList<>(resultMap.values());
                ArrayList<LatLng> searchResultLatLngList = new ArrayList<>(resultMap.keySet());

                settingResultModal(searchResultNameList, searchResultLatLngList);
            }
        });
    }

    /**
     * Fills the modal list in two stages around the saved area. The first request takes page 1 of
     * up to 50 with the flag set. If the server reports more than 50 available, those are shown
     * and a load-more listener with the flag set takes over. Otherwise a second request without
     * the flag asks for the remaining count, appends it, and a load-more listener without the flag
     * is attached. For 12 available the second stage asks for 38.
     */
    private void actionSearchShop(final String query) {
        mProgressDialog = Common.showProgressDialog(getActivity(), mProgressDialog, "検索しています", null);

        startApi(query, getMyArea().getLat(), getMyArea().getLng(), 1, NUMBER_OF_SEARCH, true,
                new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                    @Override
                    public void endAPI(ShopListByAreaRangeMapper mapper, Exception e) {
                        mProgressDialog = Common.endProgressDialog(mProgressDialog);

                        if (!checkSearchEnd(e, mapper, true)) {
                            return;
                        }

                        setListViewStateAfterSearch();
                        final List<String> shopList = new ArrayList<>();
                        final List<LatLng> latLngList = new ArrayList<>();

                        // An available count of "0" means the shop array is not read;
                        // info.available must be a numeric string, as parseInt below requires.
                        if (!"0".equals(mapper.data.info.available)) {
                            for (ShopListByAreaRangeMapper.Shop shop : mapper.data.shopList.shop) {
                                shopList.add(shop.name);

                                // 緯度、経度が存在しない店舗は、自分の緯度、経度を設定
                                if (TextUtils.isEmpty(shop.latitude) || TextUtils.isEmpty(shop.longitude)) {
                                    latLngList.add(new LatLng(getMyArea().getLat(), getMyArea().getLng()));
                                    continue;
                                }
                                latLngList.add(new LatLng(Double.valueOf(shop.latitude), Double.valueOf(shop.longitude)));
                            }
                        }

                        // Only over 50 is the first stage left unfinished; exactly 50 still goes
                        // to the second request, asking for 0.
                        if (Integer.parseInt(mapper.data.info.available) > NUMBER_OF_SEARCH) {
                            settingLoadMoreResultData(createLoadMore(query, true, false, 100));
                            settingResultModal(shopList, latLngList);
                            return;
                        }

                        // 検索件数が 50件以下の場合の処理
                        startApi(
                                query,
                                getMyArea().getLat(),
                                getMyArea().getLng(),
                                1,
                                NUMBER_OF_SEARCH - shopList.size(),
                                false,
                                new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                                    @Override
                                    public void endAPI(ShopListByAreaRangeMapper mapper, Exception e) {
                                        if (!checkSearchEnd(e, mapper, true)) {
                                            return;
                                        }

                                        if (!"0".equals(mapper.data.info.available)) {
                                            for (ShopListByAreaRangeMapper.Shop shop : mapper.data.shopList.shop) {
                                                shopList.add(shop.name);

                                                // 緯度、経度が存在しない店舗は、自分の緯度、経度を設定
                                                if (TextUtils.isEmpty(shop.latitude) || TextUtils.isEmpty(shop.longitude)) {
                                                    latLngList.add(new LatLng(getMyArea().getLat(), getMyArea().getLng()));
                                                    continue;
                                                }
                                                latLngList.add(new LatLng(Double.valueOf(shop.latitude), Double.valueOf(shop.longitude)));
                                            }
                                        }

                                        settingResultModal(shopList, latLngList);
                                    }
                                });

                        // Attached right after the second request starts, without waiting for its
                        // reply.
                        LoadOnScrollListener loadMoreData = createLoadMore(query, false, false, 100);
                        settingLoadMoreResultData(loadMoreData);
                    }
                });
    }

    /**
     * Fetches up to NUMBER_OF_SUGGEST suggestions for the current tab. Each reply is dropped when
     * searchRunning was cleared after sending, and clears it itself, so only one reply is shown
     * per send. Errors are silent here because checkSearchEnd gets showError false.
     */
    private void suggestSearch(final String query) {

        if (mTabState == TAB_STATE_SEARCH_NON_SHOP) {
            startApi(query, NUMBER_OF_SUGGEST, new APIBelralorFreeWord.APIBelralorFreeWordCallback() {
                @Override
                public void endAPI(BelralorFreeWordSearchMapper mapper, Exception e) {
                    if (!searchRunning) {
                        return;
                    }

                    searchRunning = false;

                    if (!checkSearchEnd(e, mapper, false)) {
                        return;
                    }

                    if (Constants.isDebug) {
                        Log.d("belralor", "endAPI: " + mapper.result.size());
                    }

                    setListViewStateAfterSearch();

                    Map<LatLng, String> resultMap = createBelralorResultMap(query, mapper, NUMBER_OF_SUGGEST);

                    mSuggestSearchResultRecyclerAdapter.updateSearchResultData(new ArrayList<>(resultMap.values()), new ArrayList<>(resultMap.keySet()));

                    if (mSearchResultRecyclerView.getVisibility() == View.GONE) {
                        UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.VISIBLE);
                    }
                }
            });
        } else {
            startApi(query, getMyArea().getLat(), getMyArea().getLng(), 1, NUMBER_OF_SUGGEST, true,
                    new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                        @Override
                        public void endAPI(ShopListByAreaRangeMapper mapper, Exception e) {
                            if (!searchRunning) {
                                return;
                            }

                            searchRunning = false;

                            if (!checkSearchEnd(e, mapper, false)) {
                                return;
                            }

                            setListViewStateAfterSearch();

                            List<String> shopList = new ArrayList<>();
                            List<LatLng> latLngList = new ArrayList<>();
                            if (!"0".equals(mapper.data.info.available)) {
                                for (ShopListByAreaRangeMapper.Shop shop : mapper.data.shopList.shop) {
                                    // The server may return more than the limit, so the loop stops
                                    // itself at five names.
                                    if (shopList.size() == NUMBER_OF_SUGGEST) {
                                        break;
                                    }
                                    shopList.add(shop.name);

                                    // 緯度、経度が存在しない店舗は、自分の緯度、経度を設定
                                    if (TextUtils.isEmpty(shop.latitude) || TextUtils.isEmpty(shop.longitude)) {
                                        latLngList.add(new LatLng(getMyArea().getLat(), getMyArea().getLng()));
                                        continue;
                                    }
                                    latLngList.add(new LatLng(Double.valueOf(shop.latitude), Double.valueOf(shop.longitude)));
                                }
                            }

                            mSuggestSearchResultRecyclerAdapter.updateSearchResultData(shopList, latLngList);

                            if (mSearchResultRecyclerView.getVisibility() == View.GONE) {
                                UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.VISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * Builds a load-more listener that fetches further 50-shop pages and appends them until the
     * modal list holds number items. With inversionNum the page number from the listener is sent
     * reduced by one. When the cap or the server's available count is reached and isTarget is set,
     * it swaps itself for a listener without the flag, with shifted pages and double the cap. From
     * actionSearchShop the first cap is 100, then 200.
     */
    private LoadOnScrollListener createLoadMore(final String query, final boolean isTarget, final boolean inversionNum, final int number) {
        LoadOnScrollListener listener = new LoadOnScrollListener() {
            @Override
            protected void loadMore(int page) {

                if (Constants.isDebug) {
                    Log.d("onLoadMore", "onLoadMore: " + page);
                }

                int reversePage = inversionNum ? page - 1 : page;

                startApi(query, getMyArea().getLat(), getMyArea().getLng(), reversePage, NUMBER_OF_SEARCH, isTarget,
                        new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                            @Override
                            public void endAPI(ShopListByAreaRangeMapper mapper, Exception e) {
                                // Failed pages are ignored; the next scroll can ask again.
                                if (e != null || mapper == null) {
                                    return;
                                }
                                List<String> shopList = new ArrayList<>();
                                List<LatLng> latLngList = new ArrayList<>();

                                for (ShopListByAreaRangeMapper.Shop shop : mapper.data.shopList.shop) {
                                    // Counts items already in the modal list plus those gathered
                                    // in this page, so the list never grows past number.
                                    if (mModalSearchResultRecyclerAdapter.getItemCount() + shopList.size() >= number) {
                                        break;
                                    }
                                    shopList.add(shop.name);

                                    // 緯度、経度が存在しない店舗は、自分の緯度、経度を設定
                                    if (TextUtils.isEmpty(shop.latitude) || TextUtils.isEmpty(shop.longitude)) {
                                        latLngList.add(new LatLng(getMyArea().getLat(), getMyArea().getLng()));
                                        continue;
                                    }
                                    latLngList.add(new LatLng(Double.valueOf(shop.latitude), Double.valueOf(shop.longitude)));
                                }

                                mModalSearchResultRecyclerAdapter.insertItemRange(shopList, latLngList);

                                if ((mModalSearchResultRecyclerAdapter.getItemCount() >= number ||
                                        mModalSearchResultRecyclerAdapter.getItemCount() >= Integer.parseInt(mapper.data.info.available))
                                        && isTarget) {
                                    settingLoadMoreResultData(createLoadMore(query, false, true, number * 2));
                                }
                            }
                        });

            }
        };
        return listener;
    }

    /**
     * Keeps exactly one load-more listener on the modal list; does nothing before init has found
     * the list.
     */
    private void settingLoadMoreResultData(LoadOnScrollListener listener) {
        if (mModalSearchResultRecyclerView == null) {
            return;
        }
        if (mLoadOnScrollListener != null) {
            mModalSearchResultRecyclerView.removeOnScrollListener(mLoadOnScrollListener);
        }
        mLoadOnScrollListener = listener;
        mModalSearchResultRecyclerView.addOnScrollListener(mLoadOnScrollListener);
    }

    /**
     * Creates the modal result adapter on first use and later only swaps its data, so the click
     * handler and zero message set here stay. A click leaves search mode, fills the box, saves
     * history and moves the camera there. On the shop tab the name becomes the rectangle keyword;
     * on the other tab no keyword is sent.
     */
    private void settingResultModal(List<String> resultNameList, List<LatLng> latlngList) {
        if (mModalSearchResultRecyclerAdapter == null) {
            mModalSearchResultRecyclerAdapter =
                    new ModalSearchResultRecyclerAdapter(getActivity(), resultNameList, latlngList) {
                        @Override
                        protected void onResultClicked(View v, LatLng latlng) {
                            hideSearchView();

                            String keyword = ((TextView) v).getText().toString();
                            ((EditText) mView.findViewById(R.id.searchShops)).setText(keyword);

                            addHistoryData(keyword, String.valueOf(latlng.latitude), String.valueOf(latlng.longitude));

                            if (mTabState == TAB_STATE_SEARCH_SHOP) {
                                startApiAfterMoveCamera(keyword, latlng, FIXED_ZOOM_PREFERENCE);
                            } else {
                                startApiAfterMoveCamera(null, latlng, FIXED_ZOOM_PREFERENCE);
                            }

                            UiHelper.safeSetVisibility(mView, R.id.modalSearchResult, View.GONE);

                            clearScrollListener();
                        }
                    };

            mModalSearchResultRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mModalSearchResultRecyclerView.setAdapter(mModalSearchResultRecyclerAdapter);
            UiHelper.safeSetVisibility(mView, R.id.modalSearchResult, View.VISIBLE);

            if (mTabState == TAB_STATE_SEARCH_NON_SHOP) {
                mModalSearchResultRecyclerAdapter.setZeroMsg(R.string.search_result_zero_region);
            }
        } else {
            mModalSearchResultRecyclerAdapter.updateDataSet(resultNameList, latlngList);
            UiHelper.safeSetVisibility(mView, R.id.modalSearchResult, View.VISIBLE);
        }
    }

    /**
     * Decides whether a search reply may be shown. With showError an exception opens an ERROR_6
     * dialog and stops. Without it an exception alone does not stop, only a null mapper does. A
     * reply that arrives after the box lost focus is dropped because the user has left search
     * mode.
     */
    private boolean checkSearchEnd(Exception e, MapperBase mapper, boolean showError) {
        if (e != null && showError) {
            showDialogFragment(R.string.error_data, R.string.reget_button_label, R.string.button_name_close, ERROR_6);
            return false;
        }

        if (mapper == null) {
            return false;
        }

        if (!mView.findViewById(R.id.searchShops).hasFocus()) {
            return false;
        }

        return true;
    }

    /**
     * Hides the history and suggestion lists so the results that follow are not covered.
     */
    private void setListViewStateAfterSearch() {
        if (mPulldownRecyclerView.getVisibility() == View.VISIBLE) {
            UiHelper.safeSetVisibility(mView, R.id.pulldownList, View.GONE);
        }
        if (mSearchResultRecyclerView.getVisibility() == View.VISIBLE) {
            UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.GONE);
        }
    }

    /**
     * The pull-down list is only reloaded when the history logic reports that it stored the entry.
     */
    private void addHistoryData(String keyword, String latitude, String longitude) {
        String key = getHistoryDataKey();

        if (!SearchHistoryLogic.add(getActivity(), key, keyword, latitude, longitude)) {
            return;
        }

        List<HistoryData.History> history = SearchHistoryLogic.getAllHistory(getActivity(), key);

        mSearchPulldownRecyclerAdapter.updateHistoryData(history);
    }

    /**
     * Reloads history for the current tab key; a null or empty result shows an empty list.
     */
    private void initHistoryData() {
        String key = getHistoryDataKey();
        List<HistoryData.History> history = SearchHistoryLogic.getAllHistory(getActivity(), key);
        if (history == null || history.isEmpty()) {
            mSearchPulldownRecyclerAdapter.updateHistoryData(new ArrayList<HistoryData.History>());
        } else {
            mSearchPulldownRecyclerAdapter.updateHistoryData(history);
        }
    }

    /**
     * Focus is cleared before the hint is changed.
     */
    private void setEditHint(EditText editText) {
        clearFocus(editText);
        if (mTabState == TAB_STATE_SEARCH_SHOP) {
            editText.setHint(R.string.search_shop_hint);
        } else {
            editText.setHint(R.string.search_non_shop_hint);
        }
    }

    /**
     * Adds a new map fragment into the favMap container; the map callback later calls
     * inOnMapReady, which does the first camera move and query. commitAllowingStateLoss lets the
     * transaction go through even if state was already saved.
     */
    private void initMap() {
        FragmentManager fm = getFragmentManager();
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                inOnMapReady(googleMap);
            }
        });
        fm.beginTransaction().add(R.id.favMap, mapFragment, "search_shop_map").commitAllowingStateLoss();
    }

    /**
     * A null or empty list leaves the existing markers untouched.
     */
    private void setupMarker(List<ShopListByAreaRangeMapper.Shop> shops) {
        if (shops == null || shops.size() == 0) {
            if (Constants.isDebug) {
                Log.d("#setupMarker", "marker none");
            }
            return;
        }

        if (mMarkerController == null) {
            mMarkerController = new CategoryMarkerController();
        }

        mMarkerController.create(mGoogleMap, shops, mFavShops);
    }

    /**
     * The go-to-favorites button starts disabled with no listener and is only enabled when at
     * least one shop in the last list result is a favorite.
     */
    private void switchGoRegistShopBtnState() {
        mView.findViewById(R.id.goRegistShopBtn).setSelected(false);
        mView.findViewById(R.id.goRegistShopBtn).setEnabled(false);
        UiHelper.safeSetOnClickListener(mView, R.id.goRegistShopBtn, null);

        if (mFavShops.isEmpty() || mCurrentVisibleShopIds.isEmpty()) {
            return;
        }

        for (String id : mCurrentVisibleShopIds) {
            if (mFavShops.contains(id)) {
                mView.findViewById(R.id.goRegistShopBtn).setSelected(true);
                mView.findViewById(R.id.goRegistShopBtn).setEnabled(true);
                UiHelper.safeSetOnClickListener(mView, R.id.goRegistShopBtn, this);
                return;
            }
        }
    }

    /**
     * Refreshes favorites first, then shows these shops. An empty list keeps the previous visible
     * ids.
     */
    private void setupShopsRecyclerView(List<ShopListByAreaRangeMapper.Shop> shops) {
        updateFavState();

        if (!shops.isEmpty()) {
            mCurrentVisibleShopIds = new ArrayList<>();
            for (ShopListByAreaRangeMapper.Shop shop : shops) {
                mCurrentVisibleShopIds.add(shop.id);
            }
            switchGoRegistShopBtnState();
        }
        if (mShopsRecyclerAdapter == null || mShopsRecyclerView == null) {
            return;
        }
        mShopsRecyclerAdapter.updateData(shops, mFavShops);
    }

    /**
     * Builds the favorite record from the shop, with an address of "〒", the zip code, a space,
     * then address1 and the non-empty address2 and address3. Zip "1234567", address1 "A", address2
     * "B" give "〒1234567 AB". A failed insert only skips the refresh.
     */
    private void addFavorite(ShopListByAreaRangeMapper.Shop shop, String categoryLabel) {
        Favorite favorite = new Favorite(new Favorite.FavoriteListener() {
            @Override
            public void endFavorite(Exception e, boolean isFav, String shopId, String categoryLabel) {
                if (e != null) {
                    return;
                }
                updateFavState();
            }
        }, categoryLabel, true, shop.id);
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
     * Removes a favorite and refreshes the favorite state when no exception is reported.
     */
    private void delFavorite(final String shopId, String categoryLabel) {
        Favorite favorite = new Favorite(new Favorite.FavoriteListener() {
            @Override
            public void endFavorite(Exception e, boolean isFav, String shopId, String categoryLabel) {
                if (e != null) {
                    return;
                }
                updateFavState();
            }
        }, categoryLabel, false, shopId);
        favorite.delete(getActivity(), shopId);
    }

    /**
     * Logged-out users get the local list in ascending order at once. Logged-in users are
     * refreshed from the server and the same views are updated in its callback. The list adapter
     * must exist, as it does after init.
     */
    private void updateFavState() {
        MyPageLogic myPageLogic = new MyPageLogic(getActivity());
        if (!myPageLogic.isLogin()) {
            mFavShops = FavoriteLogic.getLocalFavListAsc();
            mShopsRecyclerAdapter.updateFavListData(mFavShops);
            changeMarkerState();
            switchGoRegistShopBtnState();
        } else {
            syncServer();
        }
    }

    /**
     * A failed request leaves the current favorites unchanged. The list is rebuilt in place from
     * the server's shop ids before the list, markers and button are refreshed.
     */
    private void syncServer() {
        // サーバーのお気に入り取得
        FavoriteLogic.getServerFavList(getActivity(), new APIFavoriteShopList.APIFavoriteShopListListener() {
            @Override
            public void endAPIFavoriteShopListListener(APIFavoriteShopList api, Exception e) {
                if (e != null) {
                    return;
                }
                mFavShops.clear();
                for (APIFavoriteShopList.ShopListBean shop : api.shopList) {
                    mFavShops.add(shop.shopId);
                }

                mShopsRecyclerAdapter.updateFavListData(mFavShops);
                changeMarkerState();
                switchGoRegistShopBtnState();
            }
        });
    }

    private void changeMarkerState() {
        if (mMarkerController == null) {
            return;
        }

        mMarkerController.updateMarkersState(mFavShops);
    }

    /**
     * The second argument becomes the dialog's negative button, which goes to onNegativeBtnClick
     * and retries. The third becomes the positive button, which only dismisses. Showing after the
     * fragment's state is saved throws IllegalStateException, which is swallowed so the dialog is
     * skipped.
     */
    private void showDialogFragment(int messageId, int positiveBtnId, int negativeBtnId, int errorReason) {
        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance();
        errorDialogFragment.setMessage(messageId);
        errorDialogFragment.setNegativeButton(positiveBtnId);
        errorDialogFragment.setPositiveButton(negativeBtnId);
        errorDialogFragment.setErrorReason(errorReason);

        try {
            errorDialogFragment.show(getChildFragmentManager(), ErrorDialogFragment.TAG);
        } catch (IllegalStateException e) {
            return;
        }
    }

    /**
     * エラーダイアログフラグメント
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private static final String KEY_TITLE = "key_title";
        private static final String KEY_MESSAGE = "key_message";
        private static final String KEY_POSITIVE_BTN_MESSAGE = "key_positive_btn_message";
        private static final String KEY_NEGATIVE_BTN_MESSAGE = "key_negative_btn_message";
        private static final String KEY_ERROR_REASON = "key_error_reason";
        private static final String TAG = "ErrorDialogFragment";

        private Bundle mBundle = new Bundle();

        public static ErrorDialogFragment newInstance() {
            return new ErrorDialogFragment();
        }

        /**
         * -1 means "not set" for every resource id, so that part is left out. The error code is
         * read when a button is clicked. The cast means this dialog must be shown through
         * ChooseFavShopFragment's child fragment manager.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            Bundle args = getArguments();
            final int title = args.getInt(KEY_TITLE, -1);
            final int message = args.getInt(KEY_MESSAGE, -1);
            final int positive = args.getInt(KEY_POSITIVE_BTN_MESSAGE, -1);
            final int negative = args.getInt(KEY_NEGATIVE_BTN_MESSAGE, -1);

            if (title != -1) {
                builder.setTitle(title);
            }

            if (message != -1) {
                builder.setMessage(message);
            }

            if (positive != -1) {
                builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int errorReason = getArguments().getInt(KEY_ERROR_REASON);
                        ((ChooseFavShopFragment) getParentFragment()).onPositiveBtnClick(dialog, which, errorReason);
                    }
                });
            }

            if (negative != -1) {
                builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int errorReason = getArguments().getInt(KEY_ERROR_REASON);
                        ((ChooseFavShopFragment) getParentFragment()).onNegativeBtnClick(dialog, which, errorReason);
                    }
                });
            }

            return builder.create();
        }

        public void setTitle(int value) {
            setIntArgs(KEY_TITLE, value);
        }

        public void setMessage(int value) {
            setIntArgs(KEY_MESSAGE, value);
        }

        public void setPositiveButton(int value) {
            setIntArgs(KEY_POSITIVE_BTN_MESSAGE, value);
        }

        public void setNegativeButton(int value) {
            setIntArgs(KEY_NEGATIVE_BTN_MESSAGE, value);
        }

        public void setErrorReason(int value) {
            setIntArgs(KEY_ERROR_REASON, value);
        }

        /**
         * All values go into one bundle that is set as the arguments again each time, so every
         * setter must run before the dialog is shown.
         */
        private void setIntArgs(String key, int value) {
            mBundle.putInt(key, value);
            setArguments(mBundle);
        }
    }

    private RuntimePermissionHandler mLocationPermHandler;

    /**
     * Connects the view once the activity exists. The launch intent is parsed before the tab and
     * the search box are set up, so a link can pick both. A web path from the link is posted to
     * open after this setup. The map is attached before the search box, whose watcher ignores text
     * until the map is ready. The permission handler comes last, so permission results before then
     * are ignored.
     */
    private void init() {
        UiHelper.safeSetOnClickListener(mView, R.id.upListBtn, this);
        UiHelper.safeSetOnClickListener(mView, R.id.downListBtn, this);
        UiHelper.safeSetOnClickListener(mView, R.id.myLocationBtn, this);
        UiHelper.safeSetOnClickListener(mView, R.id.delTextBtn, this);
        UiHelper.safeSetOnClickListener(mView, R.id.tab_shop, this);
        UiHelper.safeSetOnClickListener(mView, R.id.tab_non_shop, this);
        UiHelper.safeSetOnClickListener(mView, R.id.closeBtn, this);

        if (fragmentState == FRAGMENT_STATE_CHOOSE_FAV_SHOP) {
            //初回お気に入り登録から
            UiHelper.safeSetOnClickListener(mView, R.id.skipThisGoChirashiBtn, this);
            UiHelper.safeSetVisibility(mView, R.id.skipView, View.VISIBLE);
            UiHelper.safeSetVisibility(mView, R.id.favRegistDescription, View.VISIBLE);
        }

        mRecyclerViewItemDecoration = new RecyclerViewItemDecoration(getActivity());

        mModalSearchResult = mView.findViewById(R.id.modalSearchResult);
        mModalSearchResultRecyclerView = mModalSearchResult.findViewById(R.id.modalSearchResultList);
        mModalSearchResultRecyclerView.addItemDecoration(mRecyclerViewItemDecoration);

        final InitInfo info = new InitInfo();
        info.parse(getActivity().getIntent());
        if (!TextUtils.isEmpty(info.url)) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    TransitionHelper.callModalFragment(getActivity(), info.url, null, true, "innerweb", "third_");
                }
            });
        }

        initSearchResultRecyclerView();
        initPulldownRecyclerView();
        initTab(info);
        initMap();

        EditText searchEdit = (EditText) mView.findViewById(R.id.searchShops);
        initSearchEdit(searchEdit, info);

        initShopsRecyclerView();
        //店舗が登録された際にFavの状態を更新する
        initFavChangeCheckReceiver();
        initPerm();
    }


    /**
     * Starts a free-word search with the given limit; this request is not tracked by
     * setCurrentApi.
     */
    private void startApi(String word, int limit, APIBelralorFreeWord.APIBelralorFreeWordCallback callback) {
        APIBelralorFreeWord apiFreeWord = new APIBelralorFreeWord();
        apiFreeWord.start("Shufoo_app", word, limit, callback);
    }

    /**
     * Starts a keyword shop request around the given point with the selected categories. A loading
     * request not of suggestion size clears markers and puts the list into its loading state. As
     * the tracked request it cancels whatever area-range request was pending, including a
     * rectangle query.
     */
    private void startApi(final String query, double lat, double lng, int page, int limit, boolean loading, APIShopListByAreaRange.APIShopListByAreaRangeCallback callback) {
        if (loading && limit != NUMBER_OF_SUGGEST) {
            startShopListLoading();
        }
        String escapedQuery = SearchHelper.escapeShopSearchNGWord(query);
        escapedQuery = SearchHelper.replaceMultipleShopSearchWord(escapedQuery);

        APIShopListByAreaRange apiShopList = new APIShopListByAreaRange();
        setCurrentApi(apiShopList);
        apiShopList.start(
                lat,
                lng,
                escapedQuery,
                getCategoryIds(),
                page,
                limit,
                loading,
                callback
        );
    }

    /**
     * First request after the map is ready: the NUMBER_OF_OPTIMUM_SHOP shops around the saved
     * area, handled by endRadiusAPI to size the view.
     */
    private void startApi(double lat, double lng) {
        startShopListLoading();
        APIShopListByAreaRange apiShopList = new APIShopListByAreaRange();
        setCurrentApi(apiShopList);
        apiShopList.start(
                lat,
                lng,
                NUMBER_OF_OPTIMUM_SHOP,
                new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                    @Override
                    public void endAPI(ShopListByAreaRangeMapper mapper, Exception e) {
                        endRadiusAPI(mapper, e);
                    }
                }
        );
    }

    /**
     * Queries shops inside the two corner points, centred on mMapCenterLatLng, with the current
     * categories and keyword. The centre must already be set by createRectangleLL. Nothing is sent
     * before the map is ready.
     */
    private void startApi(LatLng[] latlngs) {
        if (mGoogleMap == null) {
            return;
        }

        String searchTxt = null;
        if(mSearchKeyword != null){
            String escapedSearchTxt = SearchHelper.escapeShopSearchNGWord(mSearchKeyword);
            searchTxt = SearchHelper.replaceMultipleShopSearchWord(escapedSearchTxt);
        }
        startShopListLoading();
        APIShopListByAreaRange mapApi = new APIShopListByAreaRange();
        double lat = mMapCenterLatLng.latitude;
        double lng = mMapCenterLatLng.longitude;
        setCurrentApi(mapApi);
        mapApi.start(
                lat,
                lng,
                latlngs[0].latitude,
                latlngs[0].longitude,
                latlngs[1].latitude,
                latlngs[1].longitude,
                NUMBER_OF_MAX_SHOP,
                getCategoryIds(),
                searchTxt,
                new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                    @Override
                    public void endAPI(ShopListByAreaRangeMapper mapper, Exception e) {
                        endRectangleAPI(mapper, e);
                    }
                }
        );
    }

    /**
     * Animates to latlng and queries the visible rectangle once the animation finishes. A
     * cancelled animation, e.g. interrupted by a gesture, sends nothing. On the shop tab the word
     * becomes the rectangle keyword only if it still passes isCorrectQueryBySuggest after
     * escaping; otherwise the previous keyword stays.
     */
    private void startApiAfterMoveCamera(String word, LatLng latlng, float fixedZoom) {
        if(word != null && mTabState == TAB_STATE_SEARCH_SHOP){
            word = SearchHelper.escapeShopSearchNGWord(word);
            word = SearchHelper.replaceMultipleShopSearchWord(word);
            if(SearchHelper.isCorrectQueryBySuggest(word)){
                mSearchKeyword = word;
            }
        }
        GoogleMapHelper.simpleAnimateCamera(mGoogleMap, latlng, fixedZoom, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                startApi(createRectangleLL());
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Puts the shop list into its loading state and clears the markers; does nothing before the
     * list adapter exists.
     */
    private void startShopListLoading() {
        if (mShopsRecyclerAdapter == null) {
            return;
        }

        mShopsRecyclerAdapter.startLoading();

        clearMarker();
    }

    /**
     * Joins the selected category ids into CSV. When the "all" entry is among them, the first two
     * characters are cut off, e.g. "a,b,c" becomes "b,c". A null result is passed on as is.
     */
    private String getCategoryIds() {
        List<String> categoryList = mSearchPulldownRecyclerAdapter.getSelectCategoryList();

        String categories = StringUtils.createCSVStrFromList(categoryList, false);
        if (categoryList.contains(Constants.ALL_CATEGORY[0][0]) && categories != null) {
            categories = categories.substring(2);
        }
        return categories;
    }

    /**
     * A granted location permission leads to doGetCurrentLocation; a denial shows the handler's
     * text as a snackbar.
     */
    private void initPerm() {
        mLocationPermHandler = LocationPermissionHandler.fineLocation(this, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                doGetCurrentLocation();
                return null;
            }
        });
        mLocationPermHandler.setOnPermissionNg(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String s) {
                showRational(s);
                return null;
            }
        });
        mLocationPermHandler.setRationaleMessageResId(R.string.map_perm_rational);
    }

    /**
     * Both tab helpers skip the colour change when the fragment is detached, because ContextCompat
     * needs a context.
     */
    private void selectTab(TextView tab) {
        if (getActivity() == null) {
            return;
        }
        tab.setSelected(true);
        tab.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_selected_color));
    }

    private void unselectTab(TextView tab) {
        if (getActivity() == null) {
            return;
        }
        tab.setSelected(false);
        tab.setTextColor(ContextCompat.getColor(getActivity(), R.color.shufooTextColor1));
    }

    /**
     * Selects the tab from the launch intent, or the shop tab when there is none, and sets the
     * zero-result message. Click listeners stay on both tabs; onClick ignores a tap on the tab
     * that is already active.
     */
    private void initTab(InitInfo info) {
        int tab = TAB_STATE_SEARCH_SHOP;
        if (info.tab != -1) {
            tab = info.tab;
        }

        String szFieldMessage = null;
        if (tab == TAB_STATE_SEARCH_SHOP) {
            selectTab((TextView) mView.findViewById(R.id.tab_shop));
            szFieldMessage = getResources().getString(R.string.search_result_zero_shop_name);
        } else if (tab == TAB_STATE_SEARCH_NON_SHOP) {
            mView.findViewById(R.id.tab_non_shop).setSelected(true);
            selectTab((TextView) mView.findViewById(R.id.tab_non_shop));
            szFieldMessage = getResources().getString(R.string.search_result_zero_region);
        }

        mTabState = tab;
        UiHelper.safeSetText(mView, R.id.msgZero, szFieldMessage);
    }


    /**
     * Listens on the local broadcast action named after this class's simple name for a shop id and
     * a favorite flag. Only a change applies: a removal of a listed id or an addition of a new
     * one, while repeats are ignored. The local list is always updated, but the markers and list
     * only once the shop list exists.
     */
    private void initFavChangeCheckReceiver() {
        mFavChangeCheckReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String shopId = intent.getStringExtra("shopId");
                boolean isFav = intent.getBooleanExtra("isFav", false);
                if (shopId == null) {
                    return;
                }
                if (Constants.isDebug) {
                    Log.d(ChooseFavShopFragment.this.getClass().getSimpleName(), "onReceive shopId: " + shopId);
                }

                if (mFavShops.contains(shopId) && !isFav) {
                    mFavShops.remove(shopId);
                } else if (!mFavShops.contains(shopId) && isFav) {
                    mFavShops.add(shopId);
                } else {
                    return;
                }
                if (mShopsRecyclerAdapter == null || mShopsRecyclerView == null) {
                    return;
                }
                changeMarkerState();
                mShopsRecyclerAdapter.updateFavListData(mFavShops);
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mFavChangeCheckReceiver,
                new IntentFilter(getClass().getSimpleName()));
    }

    /**
     * History is loaded with the key of mTabState as it is at this point in init.
     */
    private void initPulldownRecyclerView() {
        //検索履歴の取得
        List<HistoryData.History> history = SearchHistoryLogic.getAllHistory(getActivity(), getHistoryDataKey());
        if (history == null) {
            history = new ArrayList<>();
        }

        mPulldownRecyclerView = (RecyclerView) mView.findViewById(R.id.pulldownList);
        mPulldownRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mPulldownRecyclerView.addItemDecoration(mRecyclerViewItemDecoration);
        mSearchPulldownRecyclerAdapter = createPulldownAdapter(history);
        mPulldownRecyclerView.setAdapter(mSearchPulldownRecyclerAdapter);
    }

    /**
     * While a category change is waiting, each scroll of the pull-down list restarts the
     * one-second wait, so the query runs only after scrolling stops.
     */
    private RecyclerView.OnScrollListener mPulldownScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!isCategoryTouching()) {
                return;
            }
            setupStartNarrowCategory();
        }
    };

    /**
     * Chooses two screen points whose map positions form the query rectangle for the current
     * bearing. At bearing 0 or 360 they are the bottom-left and top-right corners. Otherwise the
     * points slide along the edges by bearing/90 of the width or height. With a 900 px width at
     * bearing 45, 900/90*45 = 450 puts both x values at 450. Returns null when there is no map or
     * activity, and the caller then keeps the previous points.
     */
    private Point[] calcPointConsiderationToBearing() {
        if (mGoogleMap == null || getActivity() == null) {
            return null;
        }

        float bearing = mGoogleMap.getCameraPosition().bearing;
        int width = mView.findViewById(R.id.mapView).getWidth();
        int startX = 0;
        int startY = mMapH;
        int endX = width;
        int endY = 0;

        if (bearing == 0 || bearing == 360) {
            startX = 0;
            startY = mMapH;
            endX = width;
            endY = 0;
        } else if (bearing > 0 && bearing <= 90) {
            // 0 to 90 degrees: start moves right along the bottom edge and end moves left along
            // the top edge.
            float calcStartX = (width / 90) * bearing;
            startX = (int) calcStartX;

            float calcEndX = (width - calcStartX);
            endX = (int) calcEndX;
        } else if (bearing > 90 && bearing <= 180) {
            // 90 to 180 degrees: start moves up the right edge and end moves down the left edge.
            float calcStartY = (mMapH / 90) * (bearing - 90);
            startY = (int) (mMapH - calcStartY);

            float calcEndY = calcStartY;
            endY = (int) calcEndY;

            startX = width;
            endX = 0;
        } else if (bearing > 180 && bearing <= 270) {
            // 180 to 270 degrees: start moves left along the top edge and end moves right along
            // the bottom edge.
            float calcStartX = (width / 90) * (bearing - 180);
            startX = (int) (width - calcStartX);

            float calcEndX = calcStartX;
            endX = (int) calcEndX;

            startY = 0;
            endY = mMapH;
        } else {
            // 270 to 360 degrees: start moves down the left edge and end moves up the right edge.
            float calcStartY = (mMapH / 90) * (bearing - 270);
            startY = (int) calcStartY;

            endY = (int) (mMapH - calcStartY);

            startX = 0;
            endX = width;
        }

        return new Point[]{new Point(startX, startY), new Point(endX, endY)};
    }

    /**
     * Projects the chosen screen points into latitude and longitude and stores them with the
     * camera target for startApi and the category wait. The map must be ready, and settingMapView
     * must have set the default points in case the bearing pair is not available.
     */
    private LatLng[] createRectangleLL() {
        Projection mapProjection = mGoogleMap.getProjection();

        Point[] pointList = calcPointConsiderationToBearing();
        if (pointList != null) {
            mMapViewStartPoint = pointList[0];
            mMapViewEndPoint = pointList[1];
        }
        mMapLeftUnderEdgeLatLng = mapProjection.fromScreenLocation(mMapViewStartPoint);
        mMapRightTopEdgeLatLng = mapProjection.fromScreenLocation(mMapViewEndPoint);
        mMapCenterLatLng = mGoogleMap.getCameraPosition().target;

        if (Constants.isDebug) {
            Log.d("startLatLng", String.valueOf(mMapLeftUnderEdgeLatLng));
            Log.d("endLatLng", String.valueOf(mMapRightTopEdgeLatLng));
        }

        return new LatLng[]{mMapLeftUnderEdgeLatLng, mMapRightTopEdgeLatLng};
    }


    @Override
    public void onClick(View view) {
        RelativeLayout.LayoutParams layoutParams = null;

        switch (view.getId()) {
            // Closing the modal clears the keyword and the load-more listener, then shows the
            // suggestions again if any are left, otherwise the history.
            case R.id.closeBtn:
                mSearchKeyword = null;
                clearScrollListener();
                UiHelper.safeSetVisibility(mView, R.id.modalSearchResult, View.GONE);
                if (mSuggestSearchResultRecyclerAdapter.getItemCount() > 0) {
                    UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.VISIBLE);
                } else {
                    UiHelper.safeSetVisibility(mView, R.id.pulldownList, View.VISIBLE);
                }
                break;
            // On empty text this button leaves search mode; otherwise it clears the text, and the
            // watcher then shows the history list.
            case R.id.delTextBtn:
                EditText txtSearch = (EditText) mView.findViewById(R.id.searchShops);

                if (TextUtils.isEmpty(txtSearch.getText())) {
                    hideSearchView();
                    return;
                }

                UiHelper.safeSetText(mView, R.id.searchShops, "");
                break;
            // Expands the shop list below the collapse button and hides the map; downShopsList
            // undoes this.
            case R.id.upListBtn:
                layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.downListBtn);
                UiHelper.safeSetVisibility(mView, R.id.downListBtn, View.VISIBLE);
                UiHelper.safeSetVisibility(mView, R.id.mapView, View.INVISIBLE);

                mShopsRecyclerView.setLayoutParams(layoutParams);
                break;
            case R.id.downListBtn:
                downShopsList();

                UiHelper.safeSetVisibility(mView, R.id.downListBtn, View.GONE);
                UiHelper.safeSetVisibility(mView, R.id.mapView, View.VISIBLE);
                break;
            // Goes through the permission handler; the location lookup only runs after it grants.
            case R.id.myLocationBtn:
                getCurrentLocation();
                break;
            case R.id.skipThisGoChirashiBtn:
                ((BaseFragmentActivity) getActivity()).goHomeTop();
                break;
            case R.id.goRegistShopBtn:
                ((BaseFragmentActivity) getActivity()).goFavorite();
                break;
            // Switching tabs clears the text, changes the hint and history, and moves the click
            // listener to the other tab so only the inactive tab reacts. Both adapters then show
            // the zero-result message for the new tab.
            case R.id.tab_non_shop:
                if (mTabState == TAB_STATE_SEARCH_SHOP) {
                    mTabState = TAB_STATE_SEARCH_NON_SHOP;

                    TextView searchShopTab = (TextView) mView.findViewById(R.id.tab_shop);
                    TextView searchNonShopTab = (TextView) mView.findViewById(R.id.tab_non_shop);

                    selectTab(searchNonShopTab);
                    unselectTab(searchShopTab);

                    EditText editText = (EditText) mView.findViewById(R.id.searchShops);

                    Editable editable = editText.getEditableText();
                    editable.clear();
                    setEditHint(editText);
                    initHistoryData();

                    UiHelper.safeSetOnClickListener(mView, R.id.tab_non_shop, null);
                    UiHelper.safeSetOnClickListener(mView, R.id.tab_shop, this);

                    if (mSuggestSearchResultRecyclerAdapter != null) {
                        mSuggestSearchResultRecyclerAdapter.setZeroMsg(R.string.search_result_zero_region);
                    }
                    if (mModalSearchResultRecyclerAdapter != null) {
                        mModalSearchResultRecyclerAdapter.setZeroMsg(R.string.search_result_zero_region);
                    }
                }
                break;
            case R.id.tab_shop:
                if (mTabState == TAB_STATE_SEARCH_NON_SHOP) {
                    mTabState = TAB_STATE_SEARCH_SHOP;
                    TextView searchShopTab = (TextView) mView.findViewById(R.id.tab_shop);
                    TextView searchNonShopTab = (TextView) mView.findViewById(R.id.tab_non_shop);

                    selectTab(searchShopTab);
                    unselectTab(searchNonShopTab);

                    EditText editText = (EditText) mView.findViewById(R.id.searchShops);

                    Editable editable = editText.getEditableText();
                    editable.clear();
                    setEditHint(editText);
                    initHistoryData();

                    UiHelper.safeSetOnClickListener(mView, R.id.tab_non_shop, this);
                    UiHelper.safeSetOnClickListener(mView, R.id.tab_shop, null);

                    if (mSuggestSearchResultRecyclerAdapter != null) {
                        mSuggestSearchResultRecyclerAdapter.setZeroMsg(R.string.search_result_zero_shop_name);
                    }
                    if (mModalSearchResultRecyclerAdapter != null) {
                        mModalSearchResultRecyclerAdapter.setZeroMsg(R.string.search_result_zero_shop_name);
                    }
                }
                break;
        }
    }

    /**
     * Used when the search box holds a valid query while a rectangle reply comes in. It asks for
     * up to 200 keyword matches around the saved area without the loading state and merges them
     * with the rectangle reply. Both empty clears everything. When the rectangle has shops, they
     * get markers and the list, and the keyword matches are appended without markers. Otherwise
     * only the keyword matches are listed, with no markers.
     */
    private void getNonShopsOnEndRectangleApi(String query, final ShopListByAreaRangeMapper mapper) {
        startApi(query, getMyArea().getLat(), getMyArea().getLng(), 1, 200, false,
                new APIShopListByAreaRange.APIShopListByAreaRangeCallback() {
                    @Override
                    public void endAPI(ShopListByAreaRangeMapper resultMapper2, Exception e) {
                        if (e != null) {
                            showDialogFragment(R.string.error_network, -1, R.string.button_name_close, ERROR_6);
                            return;
                        }

                        if ("0".equals(mapper.data.info.available) && "0".equals(resultMapper2.data.info.available)) {
                            clearMarker();
                            mShopsRecyclerAdapter.updateData(new ArrayList<ShopListByAreaRangeMapper.Shop>(), mFavShops);
                            return;
                        }

                        if (!"0".equals(mapper.data.info.available)) {
                            setupMarker(mapper.data.shopList.shop);

                            setupShopsRecyclerView(mapper.data.shopList.shop);
                        }

                        if ("0".equals(resultMapper2.data.info.available)) {
                            return;
                        }

                        if(!"0".equals(mapper.data.info.available)){
                            mShopsRecyclerAdapter.insertShops(resultMapper2.data.shopList.shop);
                        }else{
                            clearMarker();
                            setupShopsRecyclerView(resultMapper2.data.shopList.shop);
                        }
                    }
                });
    }

    /**
     * Leaves search mode; a visible map means it is already closed. The key listener is removed
     * and saved, so the box cannot be typed into until it regains focus. In-flight suggestion
     * replies are dropped, the pull-down lists are hidden, and the map, shop list and, in the
     * first-time state, the skip view are shown.
     */
    private void hideSearchView() {
        if (mView == null) {
            return;
        }
        // 地図が表示されていれば検索表示中ではない
        if (mView.findViewById(R.id.mapView).getVisibility() == View.VISIBLE) {
            return;
        }

        EditText searchEdit = (EditText) mView.findViewById(R.id.searchShops);
        if(searchEdit.getKeyListener() != null){
            mKeyListener = searchEdit.getKeyListener();
            searchEdit.setKeyListener(null);
        }

        clearFocus(searchEdit);
        searchRunning = false;
        if (mPulldownRecyclerView.getVisibility() == View.VISIBLE) {
            UiHelper.safeSetVisibility(mView, R.id.pulldownList, View.GONE);
        }
        if (mSearchResultRecyclerView.getVisibility() == View.VISIBLE) {
            UiHelper.safeSetVisibility(mView, R.id.searchResultList, View.GONE);
        }

        UiHelper.safeSetVisibility(mView, R.id.mapView, View.VISIBLE);
        UiHelper.safeSetVisibility(mView, R.id.registerShopList, View.VISIBLE);
        if (fragmentState == FRAGMENT_STATE_CHOOSE_FAV_SHOP) {
            UiHelper.safeSetVisibility(mView, R.id.skipView, View.VISIBLE);
        }

        UiHelper.hideSoftwareKeyboard(getActivity(), mView);

    }

    /**
     * Detaches the load-more listener but keeps the reference; settingLoadMoreResultData removes
     * it again harmlessly before attaching a new one.
     */
    private void clearScrollListener() {
        if (mModalSearchResultRecyclerView == null) {
            return;
        }
        if (mLoadOnScrollListener == null) {
            return;
        }
        mModalSearchResultRecyclerView.removeOnScrollListener(mLoadOnScrollListener);
    }

    /**
     * Puts the shop list back below the map and stretches it to the bottom. On fresh layout params
     * the BELOW rule is cleared first, by removeRule on API 17 and later or by a 0 anchor before
     * that.
     */
    private void downShopsList() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.removeRule(RelativeLayout.BELOW);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, 0);
        }
        layoutParams.addRule(RelativeLayout.BELOW, R.id.mapView);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        mShopsRecyclerView.setLayoutParams(layoutParams);
    }

    /**
     * Keeps the map and moves it to the saved area at zoom 16. It then sizes the map view, sets
     * the listeners and starts the radius request that frames the first view.
     */
    private void inOnMapReady(final GoogleMap googleMap) {
        if(Constants.isDebug){
            Log.d("GoogleMapOnReady", googleMap.toString());
        }
        mGoogleMap = googleMap;
        GoogleMapHelper.simpleMoveCamera(mGoogleMap, new LatLng(getMyArea().getLat(), getMyArea().getLng()), FIXED_ZOOM_PREFERENCE);

        settingGMapParams();
        settingMapView();

        mGoogleMap.setOnCameraIdleListener(createCameraIdleListener());
        mGoogleMap.setOnCameraMoveStartedListener(createCameraMoveStartedListener());
        mGoogleMap.setOnMarkerClickListener(createMakerClickListener());

        startApi(getMyArea().getLat(), getMyArea().getLng());
    }

    /**
     * Zoom bounds, and no location layer, toolbar or my-location button, since the screen has its
     * own location button.
     */
    private void settingGMapParams(){
        mGoogleMap.setMaxZoomPreference(MAX_ZOOM_PREFERENCE);
        mGoogleMap.setMinZoomPreference(MIN_ZOOM_PREFERENCE);
        mGoogleMap.setMyLocationEnabled(false);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    /**
     * Posted so the map view has its width. Height becomes screen height / 2.5, e.g. 1920 gives
     * 768, and the default corners match that size. The left and right padding are the view's
     * right edge / 2.364, e.g. 1080 gives 456, with a top padding of 100. The map and the shop
     * list are shown only after this.
     */
    private void settingMapView() {

        final View mapView = mView.findViewById(R.id.mapView);
        mapView.post(new Runnable() {
            @Override
            public void run() {

                if (getActivity() == null) {
                    return;
                }

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                mMapH = (int) (point.y / 2.5);
                mapView.setLayoutParams(new RelativeLayout.LayoutParams(
                        mapView.getWidth(), mMapH));

                mMapViewStartPoint = new Point(0, mMapH);
                mMapViewEndPoint = new Point(mapView.getWidth(), 0);

                int googleMapRight = mapView.getRight();
                mGoogleWaterMarkLPadding = (int) (googleMapRight / 2.364f);
                mGoogleWaterMarkTPadding = 100;
                mGoogleWaterMarkRPadding = mGoogleWaterMarkLPadding;
                mGoogleWaterMarkBPadding = 0;
                mGoogleMap.setPadding(
                        mGoogleWaterMarkLPadding,
                        mGoogleWaterMarkTPadding,
                        mGoogleWaterMarkRPadding,
                        mGoogleWaterMarkBPadding);

                UiHelper.safeSetVisibility(mView, R.id.favMap, View.VISIBLE);
                UiHelper.safeSetVisibility(mView, R.id.registerShopList, View.VISIBLE);
            }
        });
    }

    /**
     * Reason of the last camera move; only gestures lead to a new rectangle request when the
     * camera stops.
     */
    private int cameraMoveReason;
    private Timer mUpdateMarkerTimer;

    /**
     * After a user gesture the visible rectangle is queried two seconds after the camera stops.
     * Camera moves made by code query through their own callbacks instead. The next move start
     * cancels a pending request.
     */
    private GoogleMap.OnCameraIdleListener createCameraIdleListener() {
        return new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if(cameraMoveReason != GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE){
                    return;
                }
                mUpdateMarkerTimer = new Timer();
                mUpdateMarkerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                startApi(createRectangleLL());
                            }
                        });

                    }
                }, TimeUnit.SECONDS.toMillis(2));
            }
        };
    }


    /**
     * Records why the camera moved and cancels a pending idle request. A move before the first
     * rectangle reply sets mFirstMoved, so endRadiusAPI does not reframe the map.
     */
    private GoogleMap.OnCameraMoveStartedListener createCameraMoveStartedListener() {
        return new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                cameraMoveReason = reason;
                if(mFirstLoad) {
                    mFirstMoved = true;
                }

                if(Constants.isDebug){
                    Log.d("onCameraMoveStarted", ":" + String.valueOf(reason));
                }

                if (mUpdateMarkerTimer != null) {
                    mUpdateMarkerTimer.cancel();
                }

            }
        };
    }

    /**
     * A marker tap selects the marker, scrolls the list to its shop when found and highlights that
     * row, or -1 when no shop matches. Returning false keeps the map's default tap handling.
     */
    private GoogleMap.OnMarkerClickListener createMakerClickListener() {
        return new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker m) {
                if(mMarkerController == null){
                    return false;
                }
                String selectedShopId = mMarkerController.selectMarker(m);
                int selectedPosition = -1;
                if (selectedShopId != null) {
                    selectedPosition = mShopsRecyclerAdapter.getShopPosition(selectedShopId);
                    if (selectedPosition != RecyclerView.NO_POSITION) {
                        mShopsRecyclerView.smoothScrollToPosition(selectedPosition);
                    }
                }

                mShopsRecyclerAdapter.setSelectedItem(selectedPosition);
                return false;
            }
        };
    }

    /**
     * Multiplies by the display density; 60 at density 3.0 gives 180.
     */
    private int toDp(int paramInt) {
        return (int) (paramInt * this.getActivity().getResources().getDisplayMetrics().density);
    }

    /**
     * Runs for the dialog's negative button, which showDialogFragment fills with its retry label.
     * ERROR_1 retries location, ERROR_2 opens location settings, ERROR_3 redoes the radius
     * request, ERROR_4 the rectangle request, ERROR_5 the favorite refresh and ERROR_6 the search.
     */
    private void onNegativeBtnClick(DialogInterface dialog, int which, int errorReason) {
        switch (errorReason) {
            case ERROR_1:
                getCurrentLocation();
                return;
            case ERROR_2:
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return;
            case ERROR_3:
                startApi(getMyArea().getLat(), getMyArea().getLng());
                return;
            case ERROR_4:
                startApi(createRectangleLL());
                return;
            case ERROR_5:
                updateFavState();
                return;
            case ERROR_6:
                actionSearch();
                return;
            default:
                return;
        }
    }

    /**
     * The positive button holds the close label, so every known code just dismisses.
     */
    private void onPositiveBtnClick(DialogInterface dialog, int which, int errorReason) {
        switch (errorReason) {
            case ERROR_1:
                dialog.dismiss();
                return;
            case ERROR_2:
                dialog.dismiss();
                return;
            case ERROR_3:
                dialog.dismiss();
                return;
            case ERROR_4:
                dialog.dismiss();
                return;
            case ERROR_5:
                dialog.dismiss();
                return;
            case ERROR_6:
                dialog.dismiss();
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing before initPerm has run.
     */
    private void getCurrentLocation() {
        if (mLocationPermHandler == null) {
            return;
        }
        mLocationPermHandler.requestPermission();
    }

    /**
     * Asks LocationLogic for one location. A fix moves the camera there at the current zoom and
     * queries the rectangle. No fix shows an ERROR_1 retry dialog, and a disabled provider shows
     * an ERROR_2 dialog that opens settings. Both callbacks stop when the fragment is detached.
     */
    private void doGetCurrentLocation() {
        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        LocationLogic locationLogic = new LocationLogic();
        locationLogic.getCurrentLocation(manager, new LocationLogic.LocationLogicListener() {
            @Override
            public void onLocationResponse(Location location) {
                if (getActivity() == null) {
                    return;
                }

                if (location == null) {
                    showDialogFragment(R.string.msg_locate_error, R.string.retry_button_label, R.string.button_name_close, ERROR_1);
                } else {
                    startApiAfterMoveCamera(null, new LatLng(location.getLatitude(), location.getLongitude()), mGoogleMap.getCameraPosition().zoom);
                }
            }

            @Override
            public void onLocationProviderNotEnabled() {
                if (getActivity() == null) {
                    return;
                }

                showDialogFragment(R.string.locate_prompt, R.string.msg_enable, R.string.button_name_close, ERROR_2);
            }
        });
    }

    /**
     * Does nothing before any markers were created.
     */
    private void clearMarker(){
        if(mMarkerController == null) {
            return;
        }
        mMarkerController.clearMarkers();
    }

    /**
     * Ignored when detached or when the user already moved the camera. An error shows an ERROR_3
     * retry dialog and also starts the description fade. Otherwise the radius in km is 1.2 times
     * the last returned shop's distance in metres / 1000, e.g. 2500 m gives 3.0, or 5.0 when none
     * are available.
     */
    private void endRadiusAPI(ShopListByAreaRangeMapper mapper, Exception e) {
        if (getActivity() == null) {
            return;
        }

        if (mFirstMoved) {
            return;
        }

        if (e != null) {
            dismissDescription();

            showDialogFragment(R.string.error_data, R.string.reget_button_label, R.string.button_name_close, ERROR_3);
            return;
        }

        double radius = 5.0;

        if (!"0".equals(mapper.data.info.available)) {
            ShopListByAreaRangeMapper.Shop shop = mapper.data.shopList.shop.get(mapper.data.shopList.shop.size() - 1);
            radius = 1.2 * (Double.valueOf(shop.distance) / 1000);
        }

        setupFirstVisibleAndStartApi(radius);
    }

    /**
     * Under half a km the camera just centres on the saved area at zoom 16, e.g. 300 m gives 0.36.
     * Otherwise it frames plus and minus radius around it, offset by the right padding. The
     * rectangle of that view is then queried.
     */
    private void setupFirstVisibleAndStartApi(double radius) {
        if (radius < 0.5) {
            GoogleMapHelper.simpleMoveCamera(mGoogleMap,new LatLng(getMyArea().getLat(), getMyArea().getLng()),
                    FIXED_ZOOM_PREFERENCE);
        } else {
            GoogleMapHelper.moveCameraBetween2Points(mGoogleMap,new LatLng(getMyArea().getLat(), getMyArea().getLng()), -radius, radius, -mGoogleWaterMarkRPadding);
        }

        startApi(createRectangleLL());
    }
    /**
     * Handles every rectangle reply. It ends the first load, clears the keyword so later gesture
     * queries are unfiltered, and fades the description. Replies are dropped while a search list
     * is open. Errors show an ERROR_4 retry dialog. A valid query in the box switches to the
     * merged keyword lookup; otherwise markers and list show the rectangle's shops.
     */
    private void endRectangleAPI(ShopListByAreaRangeMapper mapper, Exception e){

        mFirstLoad = false;
        mSearchKeyword = null;
        if (getActivity() == null) {
            return;
        }

        dismissDescription();

        if (mView.findViewById(R.id.pulldownList).getVisibility() == View.VISIBLE
                || mView.findViewById(R.id.searchResultList).getVisibility() == View.VISIBLE) {
            return;
        }

        if (e != null) {
            showDialogFragment(R.string.error_data, R.string.reget_button_label, R.string.button_name_close, ERROR_4);
            return;
        }

        String query = SearchHelper.escapeShopSearchNGWord(StringUtils.trim(((EditText) mView.findViewById(R.id.searchShops)).getText().toString()));

        if(!TextUtils.isEmpty(query) && SearchHelper.isCorrectQueryBySuggest(query)){
            getNonShopsOnEndRectangleApi(query, mapper);
            return;
        }

        // 店舗が見つからなかった場合
        if ("0".equals(mapper.data.info.available)) {
            clearMarker();
            if(mShopsRecyclerAdapter != null){
                mShopsRecyclerAdapter.updateData(new ArrayList<ShopListByAreaRangeMapper.Shop>(), mFavShops);
            }else{
                setupShopsRecyclerView(mapper.data.shopList.shop);
            }

        }

        setupMarker(mapper.data.shopList.shop);
        setupShopsRecyclerView(mapper.data.shopList.shop);

    }

    /**
     * Marks this screen as a first-level screen in the base fragment's hierarchy.
     */
    @Override
    protected void setHierarchy() {
        hierarchy = "first_";
    }


    /**
     * Reload is allowed only after the first rectangle reply has been handled.
     */
    @Override
    public boolean canReload() {
        return !mFirstLoad;
    }
}
