/*
 * Runs the home screen: a pager of tabbed web content pages with a sort popup, a favorite-only
 * toggle and a narrowing dialog, whose combined state is handed to each tab just before it loads.
 * onViewCreated runs initData, which reads intent extras to choose the first tab, sort, categories
 * and location use, then initView, and then either requests location permission or calls
 * loadDefaultURL straight away. loadDefaultURL resolves the favorite list and ends in
 * loadTabPages, which builds the pager and acts on one pending intent action. Tabs call back
 * through the listener methods: onHomeContentPreLoad gathers the current filters, and
 * onHomeContentPageFinished or onHomeContentCancelPageLoad reopens the filter controls.
 * mCanNotNarrow keeps those controls closed from a filter-driven reload until the tab reports
 * back.
 */
package com.welterel.shufoo.android.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.VoidListener;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.constants.Page;
import com.welterel.shufoo.android.extension.DpKt;
import com.welterel.shufoo.android.extension.TabLayoutExtensionKt;
import com.welterel.shufoo.android.helper.SchemeParser;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.permissions.LocationPermissionHandler;
import com.welterel.shufoo.android.services.MyFirebaseMessagingService;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.CanReloadChecker;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.welterel.shufoo.android.viewparts.HomeSortPopup;
import com.welterel.shufoo.android.viewparts.WebViewPager;
import com.welterel.shufoo.android.viewparts.appbar.TabScreenHeader;
import com.welterel.shufoo.android.viewparts.viewdata.ContentTabData;
import com.welterel.shufoo.android.viewparts.viewdata.ContentTabId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeWebFragment extends ShufooBaseWebFragment implements CanReloadChecker, WebViewPager.ChangeStatusHandler, HomeContentFragment.HomeContentFragmentListener, ShopContentNarrowDialogFragment.ShopContentNarrowDialogFragmentListener, BaseFragmentActivity.OnBackButtonListener, BaseFragmentActivity.OnLaunchMemoButtonListener, FragmentManager.OnBackStackChangedListener {
    /**
     * Boolean intent extra. When it is true, loadTabPages posts the opening of the setting root
     * fragment and then removes the extra so the screen opens only once.
     */
    public static final String KEY_OPEN_SETTING_ROOT = "key_open_setting_root";
    private static final String TAG = "HomeWebFragment";

    private TabScreenHeader mTabScreenHeader;
    private TabLayout mHomeContentTabLayout;
    private WebViewPager mWebViewPager;
    private AppBarLayout mAppBarLayout;
    private List<ContentTabData> mContentTabDataList;

    private ViewGroup mWebViewFrame;
    /**
     * Stays true until some page finishes, whether the fragment's own web view or a tab's content;
     * canReload returns its negation.
     */
    private boolean mFirstLoad = true;

    private ViewGroup mNarrowArea;
    private TextView mSortView;
    private View mSortBorder;
    private HomeSortPopup mHomeSortPopup;
    private HomeSortPopup.HomeSortType mHomeSortType = HomeSortPopup.HomeSortType.Standard;
    private boolean mAddEventTag = false;
    private boolean mAddNewShopTag = false;
    /**
     * Starts true, so sort, favorite-only and narrow clicks are ignored until a page selection, a
     * cancelled load or a finished load clears it. reloadOnNarrow sets it again.
     */
    private boolean mCanNotNarrow = true;
    private ViewGroup mFavoriteOnlyCheck;
    /**
     * Current narrowing selection (categories and visible area) that each tab receives in
     * onHomeContentPreLoad.
     */
    private ShopContentNarrowDialogFragment.ShopContentNarrowItem mShopContentNarrowItem;
    /**
     * Holds the dialog's in-progress selection while the my-area screen is open;
     * onPreLoadShopContentNarrowDialogFragment returns it once and then clears it.
     */
    private ShopContentNarrowDialogFragment.ShopContentNarrowItem mTempShopContentNarrowItem;
    private ImageView mFavoriteOnlyCheckBoxImage;
    private TextView mNarrowView;

    private static final String TAG_SHOP_CONTENT_NARROW_DIALOG_FRAGMENT = "TAG_SHOP_CONTENT_NARROW_DIALOG_FRAGMENT";

    /**
     * Gate for all filter controls: the listener runs only while mCanNotNarrow is false.
     */
    private void runClickCanNarrowChecked(final VoidListener listener) {
        if (mCanNotNarrow) {
            Logger.debug("runNarrowClick ignore click!");
            return;
        }
        listener.on();
    }

    private void setCanNarrowCLick() {
        mCanNotNarrow = false;
    }

    /**
     * Closes the gate before reloading, so extra taps during the reload are dropped until the tab
     * reports back through onHomeContentPageFinished or onHomeContentCancelPageLoad.
     */
    private void reloadOnNarrow() {
        mCanNotNarrow = true;
        getCurrentTab().reload();
    }

    /**
     * Pager adapter with one HomeContentFragment per ContentTabData entry.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state.
     */
    @SuppressWarnings("WeakerAccess")
    static class HomePagerAdapter extends FragmentStatePagerAdapter {

        private final List<ContentTabData> mContentTabDataList;

        HomePagerAdapter(@NonNull FragmentManager fragmentManager,
                         @NonNull List<ContentTabData> contentTabDataList) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mContentTabDataList = contentTabDataList;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mContentTabDataList.get(position).getTitle();
        }

        @NonNull
        @Override
        public HomeContentFragment getItem(int position) {
            // Creates a fresh fragment from the tab's URL and its position. The adapter keeps and
            // restores existing ones, so this is called only when none exists for the position.
            return HomeContentFragment.newInstance(mContentTabDataList.get(position).getUrl(), position);
        }

        @Override
        public int getCount() {
            return mContentTabDataList.size();
        }

        @Nullable
        @SuppressWarnings("SameParameterValue")
        HomeContentFragment findFragmentByPosition(ViewPager viewPager, int position) {
            // Negative positions give null. Otherwise instantiateItem returns the fragment already
            // held for the position, or creates one.
            if (position < 0 || position > mContentTabDataList.size()) {
                return null;
            }
            return (HomeContentFragment)instantiateItem(viewPager, position);
        }
    }

    /**
     * Needs setupTabPager to have run, because mHomePagerAdapter is only assigned there.
     */
    private HomeContentFragment getCurrentTab() {
        return mHomePagerAdapter.findFragmentByPosition(mWebViewPager, mWebViewPager.getCurrentItem());
    }
    /**
     * A null id, for example from an unrecognised tab string in a scheme, leaves the current tab
     * unchanged.
     */
    private void setCurrentTab(ContentTabId tabId) {
        if (tabId == null) {
            return;
        }
        mWebViewPager.setCurrentItem(ContentTabData.findIndex(mContentTabDataList, tabId));
    }

    private void setCurrentTab(int tabIndex) {
        mWebViewPager.setCurrentItem(tabIndex);
    }

    /**
     * Whether the standard sort option is offered depends on the tab and on the favorite-only
     * toggle's current state.
     */
    private void hideStandardSortIfNeed(int currentTabIndex) {
        final ContentTabData tab = mContentTabDataList.get(currentTabIndex);
        if (tab.isNotHaveBasicSort(mFavoriteOnlyCheck.isSelected())) {
            mHomeSortPopup.hideStandard();
        } else {
            mHomeSortPopup.showStandard();
        }
    }

    private void hideSortIfNeed(int currentTabIndex) {
        final ContentTabData tab = mContentTabDataList.get(currentTabIndex);
        if (tab.isNotHaveSort()) {
            mSortView.setVisibility(View.GONE);
            mSortBorder.setVisibility(View.GONE);
        } else {
            mSortView.setVisibility(View.VISIBLE);
            mSortBorder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The recommend tab has no narrowing controls, so the whole narrow area is hidden there.
     */
    private void setNarrowAreaVisibility(int currentTabIndex) {
        final ContentTabData tab = mContentTabDataList.get(currentTabIndex);
        mNarrowArea.setVisibility(tab.isRecommendTab() ? View.GONE : View.VISIBLE);
    }

    /**
     * Swaps the single web view frame for the tab layout. An offscreen limit of 1 keeps the pages
     * on each side of the current one alive.
     */
    private void setupTabPager() {
        mWebViewFrame.setVisibility(View.GONE);
        mHomeContentTabLayout.setVisibility(View.VISIBLE);
        mHomePagerAdapter = new HomePagerAdapter(getChildFragmentManager(), mContentTabDataList);
        mWebViewPager.setOffscreenPageLimit(1);
        mWebViewPager.setAdapter(mHomePagerAdapter);

        // loadTabPages can run again, for example after a resync URL calls loadDefaultURL, so the
        // old listener is removed first to avoid firing twice per change.
        if (mPageChangeListener != null) {
            mWebViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Noop
            }

            @Override
            public void onPageSelected(int position) {
                // Each tab change is expected to fire both this callback and onTabSelected.
                // Whichever runs first while lastAction is RESET logs once and records the kind of
                // change, and the second one resets it. So a swipe gives SWIPE, logged with true,
                // then RESET.
                if (lastAction == Action.RESET) {
                    lastAction = Action.SWIPE;
                    AnalyticsLogger.changeHometab(getContext(), true);
                } else {
                    lastAction = Action.RESET;
                }
                // Every selection reopens the app bar, closes the sort popup and reopens the
                // filter gate.
                forceOpenAppBar();
                setNarrowAreaVisibility(position);
                mHomeSortPopup.dismiss();
                setCanNarrowCLick();

                int recommendTabIndex = ContentTabData.findIndex(mContentTabDataList, ContentTabId.RECOMMEND);

                // Stop the recommend tab's video when leaving that tab
                if (mPreviousTabIndex == recommendTabIndex) {
                    HomeContentFragment hcf = mHomePagerAdapter.findFragmentByPosition(mWebViewPager, recommendTabIndex);
                    hcf.stopVideo();
                }

                // Recorded after the video check so the next selection can see which tab is being
                // left.
                mPreviousTabIndex = position;
                // The newly selected tab always reloads, so it picks up any filter changes made on
                // another tab.
                getCurrentTab().reload();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Noop
            }
        };
        mWebViewPager.addOnPageChangeListener(mPageChangeListener);

        // This programmatic switch fires only the pager half of the pair, because the tab listener
        // is not attached yet. Resetting to RESET afterwards keeps the next real change counted
        // correctly.
        if (mInitialTabIndex != 0) {
            setCurrentTab(mInitialTabIndex);
            lastAction = Action.RESET;
        }

        if (mTabSelectedListener != null) {
            mHomeContentTabLayout.removeOnTabSelectedListener(mTabSelectedListener);
        }
        // autoRefresh is false, so the tabs are not rebuilt automatically when the adapter's data
        // changes.
        mHomeContentTabLayout.setupWithViewPager(mWebViewPager, false);
        mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (lastAction == Action.RESET) {
                    lastAction = Action.TAP;
                    AnalyticsLogger.changeHometab(getContext(), false);
                } else {
                    lastAction = Action.RESET;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Noop
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Noop
            }
        };
        mHomeContentTabLayout.addOnTabSelectedListener(mTabSelectedListener);
    }

    @Override
    protected void setHierarchy() {
        hierarchy = "first_";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.layout_home_web, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy. Back stack changes close the sort popup so it does
        // not stay over another screen.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHomeSortPopup.dismiss();
    }

    @Override
    public void onBackStackChanged() {
        mHomeSortPopup.dismiss();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData must run first: it sets mHomeSortType, which is used below, and the permission
        // handler. initView then binds the views that the click listeners use.
        initData();
        initView(view);
        setupWebView(view, R.id.webview_frame);
        mTabScreenHeader.loadHeaderContentForHome((BaseFragmentActivity)getActivity());

        // Stays hidden until the first tab preload sets visibility for that tab.
        mNarrowArea.setVisibility(View.GONE);
        // Picking the sort type that is already active does nothing. Otherwise the label is
        // updated, and the tab reloads only when the popup asks for it.
        mHomeSortPopup.init(mHomeSortType, (sortType, shouldReload) -> {
            if (mHomeSortType == sortType) {
                return null;
            }
            mHomeSortType = sortType;
            mSortView.setText(mHomeSortType.getLabel());
            if (shouldReload) {
                reloadOnNarrow();
            }
            return null;
        });
        mSortView.setText(mHomeSortType.getLabel());
        mSortView.setOnClickListener(v -> runClickCanNarrowChecked(() -> {
            if (mHomeSortPopup.isShowing()) {
                mHomeSortPopup.dismiss();
                return;
            }

            forceOpenAppBar();
            // Deferred so the pager's size is read after the app bar expansion. For example, a
            // 1500 px pager with a 168 px bottom bar and 8 dp at density 3 (24 px) gives a popup
            // height of 1356.
            view.post(() -> {
                final int popupHeight = mWebViewPager.getHeight() - ((int) getResources().getDimension(R.dimen.bottomNavigationViewHeight)) + DpKt.getDp(8);
                mHomeSortPopup
                        .setSize(mWebViewPager.getWidth(), popupHeight)
                        .show(mNarrowArea);
            });
        }));
        // The popup closes at once, but the gate check and the toggle run in a posted task. The
        // toggle flips the selected state, swaps the checkbox icon and reloads.
        mFavoriteOnlyCheck.setOnClickListener(v -> {
            mHomeSortPopup.dismiss();
            view.post(() -> runClickCanNarrowChecked(() -> {
                mFavoriteOnlyCheck.setSelected(!mFavoriteOnlyCheck.isSelected());
                mFavoriteOnlyCheckBoxImage.setImageResource(mFavoriteOnlyCheck.isSelected() ? R.drawable.icon_checkbox04 : R.drawable.icon_checkbox03);
                reloadOnNarrow();
            }));
        });
        mNarrowView.setOnClickListener((v) -> runClickCanNarrowChecked(this::showNarrowView));
        // Start-up loading happens only when the activity is on the home page. With location
        // requested, both the granted and the denied callbacks of the permission handler end in
        // loadDefaultURL.
        if (((BaseFragmentActivity)getActivity()).getPageNumber() == Page.Home.pageNumber()) {
            if (getActivity() instanceof BaseFragmentActivity) {
                TransitionHelper.openSchemeIgnoreTabs((BaseFragmentActivity) getActivity(), this);
            }
            if (mInitialUseLocation) {
                mInitialLocationPermissionHandler.requestPermission();
            } else {
                loadDefaultURL();
            }
        }
    }

    private void forceOpenAppBar() {
        mAppBarLayout.setExpanded(true, false);
    }

    /**
     * Prevents a second dialog while one already exists in the child fragment manager.
     */
    private void showNarrowView() {
        final FragmentManager fm = getChildFragmentManager();
        if (ShopContentNarrowDialogFragment.Companion.isExists(fm)) {
            return;
        }
        ShopContentNarrowDialogFragment.show(TAG_SHOP_CONTENT_NARROW_DIALOG_FRAGMENT, mFavoriteOnlyCheck.isSelected(), fm);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Constants.isDebug) Log.d(TAG, "onResume ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity != null) {
            // Each time home starts, the listed push notification IDs are cleared from the status
            // bar.
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(MyFirebaseMessagingService.ID_ETC);
            notificationManager.cancel(MyFirebaseMessagingService.ID_INFO);
            notificationManager.cancel(MyFirebaseMessagingService.ID_CALENDAR);
            notificationManager.cancel(MyFirebaseMessagingService.ID_SUMMARY);
            notificationManager.cancel(MyFirebaseMessagingService.ID_NOTICE);
            notificationManager.cancel(MyFirebaseMessagingService.ID_TIMELINE);
            notificationManager.cancel(MyFirebaseMessagingService.ID_MYAREA_TODAY);
            notificationManager.cancel(MyFirebaseMessagingService.ID_MYAREA_TOMORROW);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Logged in with favorites synced: fetch the server list, and getServerFavoriteListEnded calls
     * loadTabPages. Logged in but not synced: try a sync, and trySyncServerFavListEnded comes back
     * here. Not logged in: build the tabs directly.
     */
    @Override
    public void loadDefaultURL() {
        MyPageLogic logic = new MyPageLogic(getActivity());
        if (logic.isLogin()) {
            if (logic.getFavSyncStatus()) {
                getServerFavoriteList();
            } else {
                trySyncServerFavList();
            }
        } else {
            loadTabPages();
        }
    }

    /**
     * Handles the key_url_ extra in three forms: a mini shop page, an in-app web URL, or a plus
     * column link. The in-app and column pages open as modals posted to a later message.
     */
    private void handlePageOpenScheme(Intent intent) {
        String url = intent.getStringExtra("key_url_");
        if (url == null) {
            return;
        }

        if (url.startsWith("page=mini")) {
            handleMiniScheme(url);
        } else if (url.startsWith("shufoowebview_url")) {
            final String actualUrl = WebTransitionUtil.getPath(url);
            if (actualUrl == null) {
                return;
            }
            (new Handler()).post(new Runnable() {@Override public void run() {callModalFragment(actualUrl, null, true, "innerweb");}});
        } else {
            // The column page opens only when the parsed scheme asks to open it on home; its
            // column id fills the article URL.
            SchemeParser.ShufooPlus data = SchemeParser.shufooPlus(url);
            if (data != null && data.getShouldOpenWebOnHome()) {
                (new Handler()).post(() -> callModalFragment(String.format("https://www.shufoo.net/plus/shufoo_appli/v10/column/article?id=%s", data.getColumnId()), null, true, "innerweb"));
            }
        }
    }

    private void handleMiniScheme(String url) {
        String[] parts = url.split("=");
        // Expects "page=mini" followed by "&shopid=". For example, "page=mini&shopid=123" splits
        // into ["page", "mini&shopid", "123"] and passes "123"; "page=mini&shopid=" has no id and
        // opens nothing. Any other form passes the whole url.
        if (parts[1].contains("shopid")) {
            if (parts.length > 2) {
                goShopMinichira(parts[2]);
            }
        } else {
            goShopMinichira(url);
        }
    }


    /**
     * Builds the pager, then acts on at most one pending intent action in this order: scheme,
     * timeline push, setting root. Each extra is cleared so a later rebuild of the tabs does not
     * repeat it.
     */
    private void loadTabPages() {
        setupTabPager();

        Intent intent = getActivity().getIntent();

        if (intent.getBooleanExtra("scheme", false)) {
            handlePageOpenScheme(intent);
            intent.putExtra("scheme", false);
        } else if(intent.getBooleanExtra("key_timeline_from_push", false)) {
            String shopId = intent.getStringExtra("shopid");
            TransitionHelper.callMinichiraShopListFragment(getActivity(), shopId, "popBackStackValidity");
            intent.putExtra("key_timeline_from_push", false);
            intent.putExtra("shopid", "");
        } else if(intent.getBooleanExtra(KEY_OPEN_SETTING_ROOT, false)) {
            // Posted to the main looper, and skipped if the fragment has been detached from its
            // activity by then.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    if (getActivity() == null) return;
                    TransitionHelper.callSettingRootFragment(HomeWebFragment.this);
                }
            });
            intent.removeExtra(KEY_OPEN_SETTING_ROOT);
        }
        // Posted so the header and tab layout have been laid out; their bottom edges position the
        // tutorial.
        getView().post(() -> {
            if (getActivity() == null) {
                return;
            }

            BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
            activity.showMainTutorialIfNeed(mTabScreenHeader.getBottom(), mHomeContentTabLayout.getBottom());
        });
    }

    private void initView(@NonNull View v) {
        mWebViewFrame = v.findViewById(R.id.webview_frame);
        mAppBarLayout = v.findViewById(R.id.appBar);
        mTabScreenHeader = v.findViewById(R.id.app_main_header);
        mHomeContentTabLayout = v.findViewById(R.id.contentTab);
        mWebViewPager = v.findViewById(R.id.homeViewPager);
        mNarrowArea = v.findViewById(R.id.narrowArea);
        mSortView = v.findViewById(R.id.sort);
        mSortBorder = v.findViewById(R.id.sortBorder);
        // The sort popup is created from the inflater rather than found in the layout.
        mHomeSortPopup = HomeSortPopup.newInstance(getLayoutInflater());
        mFavoriteOnlyCheck = v.findViewById(R.id.favoriteOnlyCheck);
        mFavoriteOnlyCheckBoxImage = v.findViewById(R.id.favoriteOnlyCheckBoxImage);
        mNarrowView = v.findViewById(R.id.narrow);
    }

    private LocationPermissionHandler<HomeWebFragment> mInitialLocationPermissionHandler;

    private void initData() {
        // Granting fine location goes straight to loadDefaultURL.
        mInitialLocationPermissionHandler = LocationPermissionHandler.fineLocation(this, () -> {
            loadDefaultURL();
            return null;
        });
        // On refusal, location use is switched off, the narrowing area falls back to MyArea, the
        // error is shown, and loading goes on anyway. This runs after initData, so
        // mShopContentNarrowItem is already set.
        mInitialLocationPermissionHandler.setOnPermissionNg((String errorMessage) -> {
            mInitialUseLocation = false;
            mShopContentNarrowItem.setVisibleArea(ShopContentNarrowDialogFragment.VisibleArea.MyArea);
            UiHelper.showSnackbarLong(getActivity(), getActivity().findViewById(android.R.id.content), errorMessage);
            loadDefaultURL();
            return null;
        });
        // Reset to Standard before handleDataScheme, which may override it from a location scheme.
        mHomeSortType = HomeSortPopup.HomeSortType.Standard;
        mContentTabDataList = ContentTabData.get();
        mInitialCategories = new ArrayList<>();
        handleDataScheme();
        // Must follow handleDataScheme so the narrow item gets the scheme's categories and
        // location flag.
        prepareNarrowItems();
    }

    private void prepareNarrowItems() {
        mShopContentNarrowItem = ShopContentNarrowDialogFragment.ShopContentNarrowItem.newInstance(mInitialCategories, mInitialUseLocation);
    }

    /**
     * Filled by handleDataScheme; the defaults are the first tab, no categories and no location.
     */
    private int mInitialTabIndex = 0;
    private List<String> mInitialCategories = new ArrayList<>();
    private boolean mInitialUseLocation = false;
    /**
     * Later rules override earlier ones: a chirashi push picks the chirashi tab, a home scheme
     * picks its tab, and a location scheme picks the chirashi tab and its sort. The event or
     * new-shop flags then force the recommend tab. For example, "page=home_event" ends on
     * recommend.
     */
    private void handleDataScheme() {
        Intent intent = getActivity().getIntent();
        // The calendar push flag is read and cleared at once so it acts only once.
        mAddEventTag = intent.getBooleanExtra("key_from_push_calendar", false);
        intent.putExtra("key_from_push_calendar", false);

        if (intent.getBooleanExtra("key_today_chirashi_from_push", false) || intent.getBooleanExtra("key_tomorrow_chirashi_from_push", false)) {
            mInitialTabIndex = ContentTabData.findChirashiIndex(mContentTabDataList);
            intent.removeExtra("key_today_chirashi_from_push");
            intent.removeExtra("key_tomorrow_chirashi_from_push");
        }

        setInitialTabIndexToRecommendIfSchemeSet();

        if (!intent.getBooleanExtra("scheme", false)) {
            return;
        }
        final String url = intent.getStringExtra("key_url_");
        if (TextUtils.isEmpty(url)) {
            return;
        }

        SchemeParser.ShufooLaunchPageHome homeData = SchemeParser.shufooLaunchPageHome(url);
        if (homeData != null) {
            ContentTabId tabId = ContentTabId.fromString(homeData.getTab());
            if (tabId != null) {
                mInitialTabIndex = ContentTabData.findIndex(mContentTabDataList, tabId);
            }
            for (String category : homeData.getCategories()) {
                mInitialCategories.add(category);
            }
        }

        SchemeParser.ShufooLaunchPagePostMyAreaOrLocation locationData = SchemeParser.shufooLaunchPagePostMyAreaOrLocation(url);
        if (locationData != null) {
            mInitialUseLocation = locationData.getUseLocation();
            mInitialTabIndex = ContentTabData.findChirashiIndex(mContentTabDataList);
            // Sort values other than "new" or "distance" keep the current sort type.
            switch (locationData.getSort()) {
                case "new":
                    mHomeSortType = HomeSortPopup.HomeSortType.New;
                    break;
                case "distance":
                    mHomeSortType = HomeSortPopup.HomeSortType.Distance;
                    break;
                default:
                    break;
            }
        }

        // Exact-match checks that replace the flag taken from the calendar push extra.
        mAddEventTag = url.equals("page=home_event");
        mAddNewShopTag = url.equals("page=home_newShop");

        setInitialTabIndexToRecommendIfSchemeSet();

        // 前回のタブをインデックス初期値にセットする
        mPreviousTabIndex = mInitialTabIndex;
    }

    /**
     * Both the calendar push and the event or new-shop schemes send the first tab to recommend.
     */
    private void setInitialTabIndexToRecommendIfSchemeSet() {
        if (mAddEventTag || mAddNewShopTag) {
            mInitialTabIndex = ContentTabData.findIndex(mContentTabDataList, ContentTabId.RECOMMEND);
        }
    }

    /**
     * End of the favorite fetch that loadDefaultURL started.
     */
    @Override
    protected void getServerFavoriteListEnded() {
        loadTabPages();
    }

    /**
     * After a sync attempt, loadDefaultURL runs again and then takes the fetch branch or the sync
     * branch depending on the new status.
     */
    @Override
    protected void trySyncServerFavListEnded() {
        loadDefaultURL();
    }


    @Override
    boolean willJsAlert(WebView view, String url, String message, JsResult result) {
        // NOOP
        return false;
    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {
        if (Constants.isDebug) Log.d(TAG, "willPageStarted: ");
    }

    @Override
    void willReceivedTitle(WebView view, String title) {
    }

    /**
     * mLoadEnded is inherited state marked here together with mFirstLoad.
     */
    @Override
    void willPageFinished(WebView view, String url) {
        mFirstLoad = false;
        mLoadEnded = true;
        if (Constants.isDebug) Log.d(TAG, "willPageFinished: ");
    }

    @Override
    public boolean canReload() {
        if (Constants.isDebug) Log.d(TAG, "canReload: " + !mFirstLoad);
        return !mFirstLoad;
    }

    @Override
    public void loadJSTrack() {
        //NOOP
    }

    /**
     * Lets web content turn pager swiping on or off.
     */
    @Override
    public void setViewPagerStatus(boolean b) {
        mWebViewPager.setPagingEnabled(b);
    }

    /**
     * Both URLs rerun the whole load chain, including rebuilding the pager, and are consumed so
     * the web view does not navigate.
     */
    @Override
    boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> keysAndValues) {
        if (url.equals("resync://") || url.equals("reload://")) {
            loadDefaultURL();
            return true;
        }

        return false;
    }

    /**
     * A cancelled tab load reopens the filter gate so the controls do not stay locked.
     */
    @Override
    public void onHomeContentCancelPageLoad() {
        setCanNarrowCLick();
    }

    private HomePagerAdapter mHomePagerAdapter;

    /**
     * The controls are set for the pager's current tab rather than for the requesting position.
     * With three selected categories the label gets "(3)"; with none it gets an empty string.
     */
    @Override
    public HomeContentFragment.HomeContentItem onHomeContentPreLoad(int position) {
        int currentIndex = mWebViewPager.getCurrentItem();
        setNarrowAreaVisibility(currentIndex);
        hideStandardSortIfNeed(currentIndex);
        hideSortIfNeed(currentIndex);
        mNarrowView.setText(getString(R.string.home_content_narrow_label, mShopContentNarrowItem.getSelectedCategoryIds().isEmpty() ? "" : String.format(Locale.JAPAN, "(%d)", mShopContentNarrowItem.getSelectedCategoryIds().size())));

        boolean newEvent = false;
        boolean newShop = false;
        // The event and new-shop flags are handed out only when the recommend tab is both current
        // and requesting, then cleared, so only that one load sees them.
        if (mContentTabDataList.get(currentIndex).isRecommendTab() && mContentTabDataList.get(position).isRecommendTab()) {
            newEvent = mAddEventTag;
            mAddEventTag = false;
            newShop = mAddNewShopTag;
            mAddNewShopTag = false;
        }
        return new HomeContentFragment.HomeContentItem(
                mFavoriteOnlyCheck.isSelected(),
                mHomeSortType,
                mShopContentNarrowItem.getVisibleArea(),
                mShopContentNarrowItem.getSelectedCategoryIds(),
                newEvent,
                newShop
        );
    }

    @Override
    public void onHomeContentPageFinished() {
        mFirstLoad = false;
        // The gate reopens only if the current tab reports it can load; the header's point display
        // is refreshed after every finish.
        if (getCurrentTab().getCanLoad()) {
            setCanNarrowCLick();
        }
        mTabScreenHeader.loadShufooPoint();
    }

    /**
     * Favorite shop list inherited from the base fragment and filled by the favorite fetch.
     */
    @Override
    public List<String> onHomeContentLoadFavShops() {
        return mFavShops;
    }

    @Override
    public boolean onHomeContentShouldOverrideUrl(@NonNull String url) {
        // A home scheme link inside a tab adds its categories, switches tab and is consumed.
        SchemeParser.ShufooLaunchPageHome ignoreTabScheme = SchemeParser.shufooLaunchPageHome(url);
        if (ignoreTabScheme != null) {
            mShopContentNarrowItem.addSelectedCategories(ignoreTabScheme.getCategories());
            ContentTabId tabId = ContentTabId.fromString(ignoreTabScheme.getTab());
            setCurrentTab(tabId);
            return true;
        }

        SchemeParser.ShufooLaunchPagePostMyAreaOrLocation ignoreTabWithLocationOrMyAreaScheme = SchemeParser.shufooLaunchPagePostMyAreaOrLocation(url);
        // A location or my-area link forces the sort, may switch the area to the current location
        // and moves to the chirashi tab, but it returns false so the tab still handles the URL.
        if (ignoreTabWithLocationOrMyAreaScheme != null) {
            mHomeSortPopup.forceChange(HomeSortPopup.HomeSortType.fromString(ignoreTabWithLocationOrMyAreaScheme.getSort()));
            if (ignoreTabWithLocationOrMyAreaScheme.getUseLocation()) {
                mShopContentNarrowItem.changeAreaToLocation();
            }
            setCurrentTab(ContentTabData.findChirashiIndex(mContentTabDataList));
        }
        return false;
    }


    private boolean mInitialLoadHomeContentEnded = false;
    /**
     * Only the first view creation of the initial tab triggers its reload. If the fragment cannot
     * be found the flag stays false, so a later creation retries.
     */
    @Override
    public void onHomeContentViewCreated(int position) {
        if (mInitialLoadHomeContentEnded) {
            return;
        }
        Logger.debug("load HomeContent position: " + position);

        if (position != mInitialTabIndex) {
            return;
        }
        HomeContentFragment fragment = mHomePagerAdapter.findFragmentByPosition(mWebViewPager, position);
        if (fragment != null) {
            fragment.reload();
            mInitialLoadHomeContentEnded = true;
        }
    }

    /**
     * The confirmed selection replaces the current one and the current tab reloads with it.
     */
    @Override
    public void onConfirmShopContentNarrowDialogFragment(ShopContentNarrowDialogFragment.ShopContentNarrowItem shopContentNarrowItem) {
        mShopContentNarrowItem = shopContentNarrowItem;
        reloadOnNarrow();
    }

    @Override
    public ShopContentNarrowDialogFragment.ShopContentNarrowItem onPreLoadShopContentNarrowDialogFragment() {
        // The temporary item wins once, so a dialog reopened after the my-area screen keeps what
        // the user had picked.
        ShopContentNarrowDialogFragment.ShopContentNarrowItem item = mTempShopContentNarrowItem == null ? mShopContentNarrowItem : mTempShopContentNarrowItem;
        mTempShopContentNarrowItem = null;
        return item;
    }

    @Override
    public void onShouldMyAreaChangeShopContentNarrowDialogFragment(ShopContentNarrowDialogFragment.ShopContentNarrowItem shopContentNarrowItem) {
        // Saves the dialog's selection, disables the header and opens the my-area screen in the
        // no-footer container.
        mTempShopContentNarrowItem = shopContentNarrowItem;
        mTabScreenHeader.setEnabled(false);
        TransitionHelper.addMyAreaFragment(requireActivity().getSupportFragmentManager(), R.id.noFooterFragmentRoot);
        requireActivity().getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Ignores back stack changes while the my-area screen is still visible. Once it is
                // gone, the listener unregisters itself and reopens the dialog, which picks up the
                // saved selection.
                if (AndroidUtil.isVisibleFragment(getActivity().getSupportFragmentManager(), MyAreaFragment.class)) {
                    return;
                }

                requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(this);
                showNarrowView();
                // The header comes back after 500 ms rather than at once.
                mTabScreenHeader.postDelayed(() -> mTabScreenHeader.setEnabled(true), 500);
            }
        });
    }

    @Override
    public boolean onBackButtonPressed() {
        // Back presses are passed to the tab layout extension, and its result goes back to the
        // activity unchanged.
        return TabLayoutExtensionKt.back(mHomeContentTabLayout);
    }

    @Override
    public void onBeforeLaunchMemoButtonPress() {
        int currentIndex = mWebViewPager.getCurrentItem();
        ContentTabData contentTabData = mContentTabDataList.get(currentIndex);
        AnalyticsLogger.tapHomeMemo(getActivity(), contentTabData);
    }

    /**
     * Index of the last selected tab, used to stop the recommend tab's video when that tab is
     * left.
     */
    private int mPreviousTabIndex = 0;

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Null until initData runs, so results that arrive earlier are dropped.
        if (mInitialLocationPermissionHandler != null) {
            mInitialLocationPermissionHandler.permissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Kind of the last tab change for analytics: RESET means no change is in progress, SWIPE and
     * TAP mark which listener saw it first.
     */
    enum Action {
        RESET,
        SWIPE,
        TAP
    }

    private Action lastAction = Action.RESET;
    /**
     * Kept so setupTabPager can remove the previous listeners before adding new ones.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;
    private TabLayout.OnTabSelectedListener mTabSelectedListener;
}
