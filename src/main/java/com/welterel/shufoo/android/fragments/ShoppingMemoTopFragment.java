/*
 * Shows the user's shopping memos in two tabs: a clip tab of MetaMemo rows from MetaMemoDaoImpl2,
 * grouped by shop with trim images, and a free-word tab of ShoppingMemoEntity rows from
 * T_ShoppingMemoImpl. Clip memos are validated when the view is created. APIShop2 collects the
 * valid shops and flyer periods, then APIMetaDetail refreshes each memo's details, then the server
 * time is used to mark expired memos. Marked memos are deleted, a count dialog is shown, and
 * createMemoList builds the list adapter for the selected tab. Memos chosen for deletion are kept
 * in mDelMetaMemos (clip tab) and mMemoEntityMap (free-word tab); both drive the delete button and
 * the confirmation dialog. Broadcast receivers registered in onCreate and unregistered in
 * onDestroy redraw the list when memos are added elsewhere.
 */
package com.welterel.shufoo.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIMetaDetail;
import com.welterel.shufoo.android.api.APIServerTime;
import com.welterel.shufoo.android.api.APIShop2;
import com.welterel.shufoo.android.api.mapper.MetaDetailMapper;
import com.welterel.shufoo.android.api.mapper.ShopDetailMapper;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.impl.MetaMemoDaoImpl2;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl;
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoLogImpl;
import com.welterel.shufoo.android.entities.MetaMemo;
import com.welterel.shufoo.android.entities.ShoppingMemoEntity;
import com.welterel.shufoo.android.entities.ShoppingMemoItemForm;
import com.welterel.shufoo.android.entities.ShoppingMemoLogEntity;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.util.AALogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.CanReloadChecker;
import com.welterel.shufoo.android.util.DateUtil;
import com.welterel.shufoo.android.util.ModelUtil;
import com.welterel.shufoo.android.util.StringUtils;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.welterel.shufoo.android.viewer.TrimController;
import com.welterel.shufoo.android.viewer.helper.TrimMemoHelper;
import com.welterel.shufoo.android.viewparts.ShoppingMemoItemCell;
import com.welterel.shufoo.android.viewparts.adapter.ViewerMemoRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Fragment for shopping memo.
 *
 */
public class ShoppingMemoTopFragment extends ShufooBaseFragment implements View.OnClickListener, CanReloadChecker {
    private View mView;
    /**
     * Set in onCreateView and read by the static dialog fragments to reach this fragment's
     * selections and list, so it refers to the fragment whose view was created most recently.
     */
    private static ShoppingMemoTopFragment instance;
    /**
     * Outer-instance reference for inner listeners, where this would refer to the listener rather
     * than the fragment.
     */
    private final ShoppingMemoTopFragment self = this;

    private LinearLayout mMemoEmptyLayout;
    private ImageView mMemoDelBtn;
    private BaseFragmentActivity mBaseActivity;
    /**
     * Free-word memos selected for deletion, keyed by memo id. getView fills it from rows whose
     * stored status is "C", touches toggle entries, switchDeleteButton reads its size, and the
     * delete dialog turns its entries into deletions.
     */
    private Map<String, ShoppingMemoItemForm> mMemoEntityMap = new HashMap<>();

    /**
     * Clip memos to delete, keyed by sort index, so marking the same memo from several checks
     * stores it once. Expiry checks, API responses, the stored delete flag and delete-icon taps
     * fill it; deleteMetaMemos empties it.
     */
    private HashMap<Integer, MetaMemo> mDelMetaMemos = new HashMap<>();

    /**
     * First visible row and its top offset, saved before a free-word deletion and restored with
     * setSelectionFromTop when the list is rebuilt.
     */
    private int mListViewPosition;
    private int mListViewOffset;
    /**
     * Set when the user dismisses the retry dialog without retrying; ClipMemoListAdapter then
     * renders an error view in row 0 and empty views for every other row.
     */
    private boolean mApiFailed = false;
    /**
     * Cleared by the first createMemoList call; canReload returns false until the list has been
     * built once.
     */
    private boolean mFirstLoad = true;

    /**
     * Maps shop id to logo URL for every shop APIShop2 returned. A memo whose shop id is missing
     * here is marked for deletion, and the value is used for the shop header icon.
     */
    private HashMap<String, String> mValidShopIds = new HashMap<>();
    /**
     * Latest meta detail response. createMemoList uses it to look up each meta's type for the
     * coupon icon, and mBroadcastReceiver appends to it.
     */
    private MetaDetailMapper mMetaDetails;
    private ListView mListView;

    /**
     * Returns null until some instance has run onCreateView.
     */
    public static ShoppingMemoTopFragment getInstance() {
        return instance;
    }

    /**
     * Preference key under which ModelUtil stores the last selected tab.
     */
    private interface KEY {
        String LAST_TAB = ShoppingMemoTopFragment.class.getSimpleName() + "_last_tab_";
    }

    /**
     * Values stored under KEY.LAST_TAB: CLIP selects tab position 0 and FREEWORD selects position
     * 1.
     */
    private interface TAGS {
        String FREEWORD = "freeword";
        String CLIP = "clip";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.shopping_memo_top, container, false);
        mBaseActivity = (BaseFragmentActivity) getActivity();
        // Published before the API chain starts, so the dialogs can reach this instance once the
        // list is shown.
        instance = this;

        final InitInfo initInfo = new InitInfo();
        // parse reads scheme extras from the activity intent and resets the scheme flag, so the
        // same intent is handled only once.
        initInfo.parse(getActivity().getIntent());

        // Modal display is required only when transition from schemes.
        if (! TextUtils.isEmpty(initInfo.modalUrl)) {
            // The post defers the modal until the current view creation has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    TransitionHelper.callModalFragment(getActivity(), initInfo.modalUrl, null, true, "innerweb", "third_");
                }
            });
        }

        // The tab must be selected before checkShopStatus, because createMemoList reads the
        // selected tab to choose its data source.
        initHeader(mView, initInfo);

        // footer
        UiHelper.safeSetOnClickListener(mView, R.id.memoDelBtn, this);

        // Starts the asynchronous validation chain. When the clip table is empty, the list is
        // built immediately.
        checkShopStatus();

        return mView;
    }

    @Override
    protected void setHierarchy() {
        hierarchy = "first_";
    }

    private void initHeader(View view, InitInfo initInfo) {
        // Use the tab from the scheme if there is one.
        // Otherwise read the last tab, or display the first tab.
        String last_tab = ModelUtil.readString(getActivity(), KEY.LAST_TAB, TAGS.CLIP);
        // A scheme tab overrides the stored one and is saved. For example, stored "clip" with
        // scheme tab "freeword" selects and saves "freeword".
        if (! TextUtils.isEmpty(initInfo.tab) && ! last_tab.equals(initInfo.tab)) {
            last_tab = initInfo.tab;
            ModelUtil.saveString(getActivity(), KEY.LAST_TAB, last_tab);
        }

        // The tab is selected before the listener is attached, so this initial selection does not
        // fire onTabSelected or trigger a redraw.
        setTabChecked(view, last_tab);
        setListenerIntoTab(view);
    }

    private void setTabChecked(View view, String tab) {
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.memoHeaderTab);
        // Any stored value other than FREEWORD, including an unknown string, selects the clip tab.
        if (tab.equals(TAGS.FREEWORD)) {
            tabLayout.getTabAt(1).select();
        }
        else {
            tabLayout.getTabAt(0).select();
        }
    }

    private void setListenerIntoTab(View view) {
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.memoHeaderTab);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // getView can be null once the view is gone; isClipTabSelected then returns false,
                // so FREEWORD is saved.
                View view = getView();
                if (isClipTabSelected(view)) {
                    ModelUtil.saveString(getActivity(), KEY.LAST_TAB, TAGS.CLIP);
                }
                else {
                    ModelUtil.saveString(getActivity(), KEY.LAST_TAB, TAGS.FREEWORD);
                }

                // Send log
                AALogger.openMemo(getCurrentTab(), getClipCount());

                // Redraw
                recreateMemoList();

                // Pop a memo entry screen when switching tabs.
                String name = AddFreewordMemoFragment.class.getName();
                // Closes the free-word entry screen, if it is on the back stack, so it does not
                // stay over the other tab.
                if (AndroidUtil.checkBackStackEntry(getFragmentManager(), name)) {
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // No operation
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // No operation
            }
        });
    }

    /**
     * Clears the current adapter's items, then builds a new adapter for whichever tab is now
     * selected.
     */
    private void recreateMemoList() {
        removeMemoListView();
        createMemoList();
    }

    /**
     * Returns whether the tab is clip.
     */
    private boolean isClipTabSelected(View view) {
        // A null view counts as "not clip", so callers behave as on the free-word tab.
        if (view == null) {
            return false;
        }

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.memoHeaderTab);
        int index = tabLayout.getSelectedTabPosition();
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        // True only when position 0 is selected. getSelectedTabPosition returns -1 when nothing is
        // selected, which fails the index check.
        return index == 0 && null != tab && tab.isSelected();
    }

    /**
     * Confirm the status of the shop.
     */
    private void checkShopStatus() {
        // Reads every clip memo, including trim memos and memos already flagged for deletion.
        final ArrayList<MetaMemo> metaMemos = getAllMetaMemoData();
        // Without clip memos there is nothing to validate, so no API is called.
        if (metaMemos.size() == 0) {
            createMemoList();
            return;
        }

        // I will check the status of a store with API.
        final ArrayList<String> shopIds = new ArrayList<>();
        // Holds shop ids beyond the first request's limit, for a second request.
        final ArrayList<String> shopIds2 = new ArrayList<>();
        for (MetaMemo metaMemo: metaMemos) {
            // The first 105 distinct shop ids go into the first request, and later distinct ids go
            // into shopIds2. For example, 110 distinct shops give 105 ids plus 5. A repeated id
            // already in shopIds falls into the else branch, where the contains checks skip it.
            if (! shopIds.contains(metaMemo.getShopId()) && shopIds.size() < 105) {
                shopIds.add(metaMemo.getShopId());
            }
            else {
                if (! shopIds.contains(metaMemo.getShopId()) && ! shopIds2.contains(metaMemo.getShopId())) {
                    shopIds2.add(metaMemo.getShopId());
                }
            }
        }

        // Confirm the display period of the memo of the flyer.
        new APIShop2().start(shopIds, new APIShop2.APIShop2Callback() {
            @Override
            public void endAPI(ShopDetailMapper shopDetailMapper, Exception exception) {
                // The callback can arrive after the fragment is detached; in that case the result
                // is dropped.
                if (getActivity() == null) {
                    return;
                }
                if (exception == null) {
                    updateViewerMemoDates(shopDetailMapper, metaMemos);
                    didCallAPIShop2(shopDetailMapper);

                    // If there are shop ids over the first request's limit, request them again.
                    if (! shopIds2.isEmpty()) {
                        // The second request starts only after the first succeeds, so both results
                        // are in mValidShopIds before getMetaMemoShopInfo checks shop validity.
                        new APIShop2().start(shopIds2, new APIShop2.APIShop2Callback() {
                            @Override
                            public void endAPI(ShopDetailMapper shopDetailMapper, Exception e) {
                                if (getActivity() == null) {
                                    return;
                                }
                                if (e == null) {
                                    updateViewerMemoDates(shopDetailMapper, metaMemos);
                                    didCallAPIShop2(shopDetailMapper);
                                    // Memos are re-read from the database because
                                    // updateViewerMemoDates may have saved new periods.
                                    getMetaMemoShopInfo(getAllMetaMemoData());
                                }
                                else {
                                    showRetryDialog();
                                }
                            }
                        });
                    }
                    else {
                        getMetaMemoShopInfo(getAllMetaMemoData());
                    }
                }
                else {
                    // A failed first request stops the chain and offers a retry.
                    showRetryDialog();
                }
            }
        });
    }

    /**
     * Update clip display period.
     */
    private void updateViewerMemoDates(ShopDetailMapper shopDetailMapper, ArrayList<MetaMemo> metaMemos) {

        // Collects only memos whose period changed, so the database write covers just those rows.
        ArrayList<MetaMemo> list = new ArrayList<>();

        if (shopDetailMapper.shop == null) {
            return;
        }
        for (ShopDetailMapper.Shop shop : shopDetailMapper.shop) {
            if (shop.chirashis == null) {
                continue;
            }
            for (ShopDetailMapper.Chirashi chirashi : shop.chirashis) {
                for (MetaMemo memo : metaMemos) {

                    // Only trim memos take their period from the flyer data; other memos are
                    // refreshed from the meta detail API later.
                    if (! TrimMemoHelper.isTrimMemo(memo)) {
                        continue;
                    }
                    // Matched by content id. Every chirashi of every shop is compared against
                    // every memo, so the cost is shops times chirashis times memos.
                    if (chirashi.contentId.equals(memo.getContentId())) {
                        boolean updated = false;

                        // Update when the period differs from the API response.
                        if (! DateUtil.isEqual(chirashi.publishStartTime, memo.getStartTime())) {
                            // The memo object is changed in place, so the caller's list also sees
                            // the new dates.
                            memo.setStartTime(chirashi.publishStartTime);
                            updated = true;
                        }

                        if (! DateUtil.isEqual(chirashi.publishEndTime, memo.getEndTime())) {
                            memo.setEndTime(chirashi.publishEndTime);
                            updated = true;
                        }

                        if (updated) {
                            list.add(memo);
                        }
                    }
                }
            }
        }
        // A single batch update, issued only when something changed.
        if (! list.isEmpty()) {
            // Update only the changed memos.
            new MetaMemoDaoImpl2().updateMetaMemos(list);
        }
    }

    /**
     * Records every shop in the response. Shops missing from the response later cause their memos
     * to be marked for deletion.
     */
    private void didCallAPIShop2(ShopDetailMapper shopDetailMapper) {
        if (shopDetailMapper.shop != null) {
            for (ShopDetailMapper.Shop _shop : shopDetailMapper.shop) {
                mValidShopIds.put(_shop.id, _shop.logo);
            }
        }
    }

    /**
     * There is a failure in the acquisition of a shop. Yes or no dialog.
     */
    private void showRetryDialog() {
        // The first listener handles cancel: it sets mApiFailed and redraws, so the clip list
        // shows the error view. The second listener handles retry and restarts the whole chain
        // from APIShop2.
        Common.showRetry(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mApiFailed = true;
                // Shown as a result of cancel operation.
                removeMemoListView();
                createMemoList();
            }
        },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Call again when retry
                        checkShopStatus();
                    }
                });
    }

    /**
     * When callAPIMetaDetail could not start any request, the memos go straight to the server-time
     * expiry check without a detail refresh.
     */
    private void getMetaMemoShopInfo(ArrayList<MetaMemo> metaMemos) {
        if (! callAPIMetaDetail(metaMemos)) {
            callServerTimeAPI(checkPeriodAndMetaDelHolder(metaMemos));
        }
    }

    /**
     * Builds the callback that marks expired memos, then deletes them and redraws, through
     * finishCheckExpired.
     */
    private APIServerTime.ServerTimeHolder checkPeriodAndMetaDelHolder(final List<MetaMemo> metaMemos) {
        return new APIServerTime.ServerTimeHolder() {
            @Override
            public void serverTimeDidLoad(Exception e, Date date) {
                if (getActivity() == null) {
                    return;
                }
                // The exception argument is ignored; the date is passed on as received.
                checkByDate(metaMemos, date);
                finishCheckExpired();
            }
        };
    }

    /**
     * Builds the callback used after a memo is added: it marks expired memos and redraws, but
     * deletes nothing, so the marks only show up as selections.
     */
    private APIServerTime.ServerTimeHolder checkPeriodAndCreateMetaMemoListHolder(final List<MetaMemo> metaMemos) {
        return new APIServerTime.ServerTimeHolder() {
            @Override
            public void serverTimeDidLoad(Exception e, Date date) {
                if (getActivity() == null) {
                    return;
                }
                checkByDate(metaMemos, date);
                createMemoList();
            }
        };
    }

    /**
     * Marks a memo when its end time is past the server date or its shop is not among the shops
     * APIShop2 returned.
     */
    private void checkByDate(List<MetaMemo> metaMemos, Date date) {
        for (MetaMemo meta : metaMemos) {
            if (DateUtil.isOver(meta.getEndTime(), date) || ! mValidShopIds.containsKey(meta.getShopId())) {
                mDelMetaMemos.put(meta.getSortIndex(), meta);
            }
        }
    }

    /**
     * Sends meta detail requests in batches of up to 100. For example, 230 memos give a first
     * batch of 100 and a second of 130; the second is not split again. Returns whether a request
     * was started.
     */
    private boolean callAPIMetaDetail(ArrayList<MetaMemo> metaMemos) {

        // metaMemos1：0～99
        // metaMemos2：100～
        final ArrayList<MetaMemo> metaMemos1 = new ArrayList<>();
        final ArrayList<MetaMemo> metaMemos2 = new ArrayList<>();

        // Limits by 100 sets
        for (MetaMemo memo : metaMemos) {
            if (metaMemos1.size() < 100) {
                metaMemos1.add(memo);
            } else {
                metaMemos2.add(memo);
            }
        }


        // success1 reports whether the first request could be started; its callback runs later.
        boolean success1 = new APIMetaDetail().start(metaMemos1, new APIMetaDetail.APIMetaDetailCallback() {
            @Override
            public void endAPI(MetaDetailMapper mapper1, Exception e) {

                // If there are no memos over 100, or the first request failed, only the first API is called
                if (metaMemos2.isEmpty() || e != null) {
                    // With one batch, or when the first request failed, only the first batch is
                    // passed on; a failure leads to the retry dialog.
                    endMetaDetailAPI(metaMemos1, mapper1, e);
                } else {

                    // The second request is chained inside the first callback so that both
                    // responses can be merged before processing.
                    boolean success2 = new APIMetaDetail().start(metaMemos2, new APIMetaDetail.APIMetaDetailCallback() {
                        @Override
                        public void endAPI(MetaDetailMapper mapper2, final Exception e) {
                            if (e != null) {
                                // On error the full list is passed, but endMetaDetailAPI only
                                // shows the retry dialog and returns.
                                endMetaDetailAPI(metaMemos, mapper2, e);
                                return;
                            }

                            // Merge the first response into the second one
                            for (MetaDetailMapper.MetaContent meta : mapper1.data.metaContents.metaContent) {
                                // Appends the first batch's contents to the second response, so
                                // the merged mapper covers every memo.
                                mapper2.data.metaContents.metaContent.add(meta);
                            }
                            endMetaDetailAPI(metaMemos, mapper2, e);
                        }
                    });

                    // When the second request cannot start, only the first batch is checked
                    // against the response.
                    if (! success2) {
                        endMetaDetailAPI(metaMemos1, mapper1, e);
                    }
                }
            }
        });


        // If the first request could not start, request only the rest.
        if (! success1 && ! metaMemos2.isEmpty()) {
            // The first request did not start, so only the second batch is requested, and its
            // start result becomes the return value.
            return new APIMetaDetail().start(metaMemos2, new APIMetaDetail.APIMetaDetailCallback() {
                @Override
                public void endAPI(MetaDetailMapper mapper2, Exception e) {
                    endMetaDetailAPI(metaMemos2, mapper2, e);
                }
            });
        }

        return success1;
    }

    /**
     * Runs after the meta detail responses. It stores the mapper for type lookups, rebuilds
     * non-trim memos from the response, saves any changes, and then starts the server-time check.
     */
    private void endMetaDetailAPI(List<MetaMemo> metaMemos, MetaDetailMapper mapper, Exception exception) {
        if (getActivity() == null) {
            return;
        }

        if (exception != null) {
            showRetryDialog();
            return;
        }

        mMetaDetails = mapper;

        ArrayList<MetaMemo> updateMetaMemos = new ArrayList<>();
        for (MetaMemo memo : metaMemos) {
            // Trim memos are skipped; their periods came from APIShop2.
            if (TrimMemoHelper.isTrimMemo(memo)) {
                continue;
            }
            // checkByResponse returns the refreshed memo and, as a side effect, marks closed,
            // invalid-shop or missing metas in mDelMetaMemos.
            MetaMemo updateMemo = checkByResponse(mapper.data.metaContents.metaContent, memo);
            if (updateMemo != null) {
                updateMetaMemos.add(updateMemo);
            }
        }
        if (updateMetaMemos.size() != 0) {
            new MetaMemoDaoImpl2().updateMetaMemos(updateMetaMemos);
        }

        // Memos are re-read after the update, so the expiry check compares the refreshed end
        // times.
        callServerTimeAPI(checkPeriodAndMetaDelHolder(getAllMetaMemoData()));
    }

    /**
     * Deletes every marked clip memo, shows how many were removed, and rebuilds the list.
     */
    private void finishCheckExpired() {
        // The count is taken before deleteMetaMemos clears the map.
        final int deleteCount = mDelMetaMemos.size();

        // Do not delete when ending up canceling the api
        if (0 != deleteCount) {
            deleteMetaMemos();

            Bundle args = new Bundle();
            // Passed as a string, which MetaMemoDeletedDialog formats into its message.
            args.putString("META_CONTENT", Integer.toString((deleteCount)));
            DialogFragment dialog = new MetaMemoDeletedDialog();
            dialog.setArguments(args);
            dialog.show(getChildFragmentManager(), MetaMemoDeletedDialog.class.getName());
        }
        // The list is rebuilt whether or not anything was deleted.
        createMemoList();
    }

    private void callServerTimeAPI(APIServerTime.ServerTimeHolder holder) {
        APIServerTime.getServerTime(holder);
    }

    /**
     * Creates an updated memo from the API response, and marks closed or missing memos for deletion.
     */
    private MetaMemo checkByResponse(List<MetaDetailMapper.MetaContent> metaContentList, MetaMemo oldMeta) {
        // Stays null when no response entry matches the memo's meta id.
        MetaMemo updateMemo = null;

        boolean found = false;
        for (MetaDetailMapper.MetaContent metaContent : metaContentList) {
            if (! metaContent.id.equals(oldMeta.getMetaId())) {
                continue;
            }

            found = true;
            MetaDetailMapper.Shop shop = MetaDetailMapper.shopByShopId(metaContent, oldMeta.getShopId());
            // 1 when the meta type is "netSuper", otherwise 0.
            int isNetShop = "netSuper".equals(MetaDetailMapper.MetaContent.getMetaType(metaContent)) ? 1 : 0;

            // Keeps the local sort index, delete flag, ids and trim index, and takes the name,
            // price, tax flag and validity period from the response. The shop name comes from the
            // response's entry for this memo's shop.
            updateMemo = new MetaMemo(
                    oldMeta.getSortIndex(), oldMeta.getDeleteFlg() ,oldMeta.getMetaId(), oldMeta.getShopId(),
                    metaContent.name, metaContent.price, metaContent.taxIncluded, shop.name, oldMeta.getContentId(),
                    oldMeta.getTrimIndex(), metaContent.validityStartTime, metaContent.validityEndTime, isNetShop);

            // A closed meta, or one whose shop is not valid, is marked for deletion, but the
            // refreshed memo is still returned and saved.
            if (metaContent.status.equals("close") || ! mValidShopIds.containsKey(oldMeta.getShopId())) {
                mDelMetaMemos.put(oldMeta.getSortIndex(), oldMeta);
            }
            // Only the first matching response entry is used.
            break;
        }

        // Mark for deletion when the meta is not in the response
        if (! found) {
            // A meta missing from the response is marked for deletion, and null is returned.
            mDelMetaMemos.put(oldMeta.getSortIndex(), oldMeta);
        }

        return updateMemo;
    }

    /**
     * Converts every stored free-word row into a list form; the section id is always 0.
     */
    private ArrayList<ShoppingMemoItemForm> getMemoData() {
        ArrayList<ShoppingMemoItemForm> models = new ArrayList<>();

        T_ShoppingMemoImpl model = new T_ShoppingMemoImpl();
        List<ShoppingMemoEntity> entityModels = model.select();
        for (ShoppingMemoEntity shoppingMemoEntity : entityModels) {
            ShoppingMemoItemForm form = new ShoppingMemoItemForm();
            form.setMemoId(shoppingMemoEntity.getMemoId());
            form.setMemoData(shoppingMemoEntity.getMemoData());
            form.setFavoriteId(shoppingMemoEntity.getFavoriteId());
            form.setStatus(shoppingMemoEntity.getStatus());
            form.setSectionId(0);

            models.add(form);
        }

        return models;
    }

    private ArrayList<MetaMemo> getAllMetaMemoData() {
        MetaMemoDaoImpl2 model = new MetaMemoDaoImpl2();
        return model.getListForMetaMemo();
    }

    /**
     * Groups memos by shop, in the order each shop first appears. Each group keeps only its shop's
     * first trim memo, which is moved to the end of the group. For example, [A1, B1, At, A2, At2]
     * becomes [A1, A2, At, B1].
     */
    private ArrayList<MetaMemo> getMetaMemoData() {
        MetaMemoDaoImpl2 model = new MetaMemoDaoImpl2();
        ArrayList<MetaMemo> list = model.getListForMetaMemo();
        HashSet<String> shopIds = new HashSet<>();
        ArrayList<MetaMemo> _list = new ArrayList<>(list.size());

        for (MetaMemo memo : list) {
            // The whole group of a shop is emitted when the shop is first seen, so later memos of
            // that shop are skipped here.
            if (shopIds.contains(memo.getShopId())) {
                continue;
            }
            shopIds.add(memo.getShopId());

            int trimMemoIndex = -1;
            boolean isExistViewerMemo = false;
            for (MetaMemo _memo : list) {
                if (! _memo.getShopId().equals(memo.getShopId())) {
                    continue;
                }
                if (TrimMemoHelper.isTrimMemo(_memo)) {

                    // A second trim memo for the same shop is left out of the list.
                    if (isExistViewerMemo) {
                        continue;
                    }
                    // Records where the trim memo is inserted, so it can be moved after the rest
                    // of the group is added.
                    trimMemoIndex = _list.size();
                    isExistViewerMemo = true;
                }
                _list.add(_memo);
            }

            // Move the shop's trim memo to the end of its group
            if (trimMemoIndex != -1) {
                // Removes the trim memo and appends it, placing it after the shop's other memos.
                _list.add(_list.remove(trimMemoIndex));
            }
        }
        return _list;
    }

    private void createMemoFooterLayout() {
        // Get a button.
        mMemoDelBtn = (ImageView) mView.findViewById(R.id.memoDelBtn);

        // Add footer button.
        UiHelper.safeSetOnClickListener(mView, R.id.memoAddBtn, this);

        // On the clip tab, removes a footer through the wrapping adapter, since adding memos is
        // offered only on the free-word tab.
        if (isClipTabSelected(mView)) {
            // clip tab selected.
            ListAdapter adapter = mListView.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter wrappedAdapter = (HeaderViewListAdapter) adapter;
                wrappedAdapter.removeFooter(mView.findViewById(R.id.memoAddBtn));
            }
        }
        else {
            // The footer count check keeps repeated redraws from stacking extra add footers.
            if (null != mListView && mListView.getFooterViewsCount() == 0) {
                View footer = View.inflate(getContext(), R.layout.view_memo_add, null);
                footer.setOnClickListener(this);
                mListView.addFooterView(footer);
            }
        }
    }

    /**
     * Each tab checks its own selection: mMemoEntityMap for free words, mDelMetaMemos for clips.
     */
    private void switchDeleteButton() {
        // Hide the button when nothing is selected for deletion in the current tab.
        if ((! isClipTabSelected(mView) && mMemoEntityMap.size() == 0) || (isClipTabSelected(mView) && mDelMetaMemos.size() == 0)) {

            // Visibility and padding change only when the state flips, so a new layout listener is
            // not queued on every call.
            if (mMemoDelBtn.getVisibility() == mView.VISIBLE) {

                // Erase the button and release the ListView from the button.
                mMemoDelBtn.setVisibility(mView.GONE);
                switchListViewBottomPadding(false);
            }
        }
        else {
            if (mMemoDelBtn.getVisibility() != mView.VISIBLE) {
                UiHelper.safeSetVisibility(mView, R.id.memoDelBtn, mView.VISIBLE);
                switchListViewBottomPadding(true);
            }
        }
    }

    /**
     * Waits for a layout pass so the button height is known. For example, a height of 100 gives a
     * bottom padding of 150 when the button is shown and 50 when it is hidden.
     */
    private void switchListViewBottomPadding(final boolean hasPadding) {
        mMemoDelBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int buttonHeight = mMemoDelBtn.getHeight();
                int buttonMarginHeight = buttonHeight / 2;
                int listViewPadding = hasPadding ? buttonMarginHeight + buttonHeight : buttonMarginHeight;

                mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(),
                        mListView.getPaddingRight(), listViewPadding);

                // Removed after the first callback, so the padding is applied once per switch.
                mMemoDelBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            };
        });
    }

    /**
     * Maximum number of free-word memos; adding is refused at this count.
     */
    private static final int LIMITATION_MEMO_COUNT = 50;

    /**
     * Returns whether the number of free word memos is under the limit.
     */
    private boolean isMemoCountUnderLimit() {
        T_ShoppingMemoImpl model = new T_ShoppingMemoImpl();
        // Counts every stored free-word row, whatever its status.
        return LIMITATION_MEMO_COUNT > model.count();
    }

    private void createMemoList() {

        // Cleared on every call, so canReload becomes true after the first build.
        mFirstLoad = false;

        mListView = (ListView) mView.findViewById(R.id.memoTopList);
        boolean isClipTabSelected = isClipTabSelected(mView);

        ArrayList<?> data;

        if (isClipTabSelected) {
            data = getMetaMemoData();
        }
        else {
            data = getMemoData();
        }

        // Empty data shows the add button (free-word) or the clip empty frame (clip).
        // mMemoEmptyLayout is assigned only here, so setEmptyView gets null until the list has
        // been empty once.
        if (data.size() == 0) {
            mMemoEmptyLayout = (LinearLayout) mView.findViewById(R.id.memoEmptyLayout);
            if (isClipTabSelected) {
                UiHelper.safeSetVisibility(mView, R.id.memoAddBtn, View.GONE);
                UiHelper.safeSetVisibility(mView, R.id.clipEmptyFrame, View.VISIBLE);
            }
            else {
                UiHelper.safeSetVisibility(mView, R.id.memoAddBtn, View.VISIBLE);
                UiHelper.safeSetVisibility(mView, R.id.clipEmptyFrame, View.GONE);
            }
        }

        // MetaId = Type
        Map<String, String> metaType = new HashMap<>();
        // Meta types are known only after a meta detail response, so before that no coupon icons
        // are shown.
        if (mMetaDetails != null && isClipTabSelected) {
            for (Object obj : data) {
                // getMetaMemoData yields only MetaMemo, so this break only leaves the loop for
                // other element types.
                if (! (obj instanceof MetaMemo)) {
                    break;
                }
                MetaMemo memo = (MetaMemo)obj;
                for (MetaDetailMapper.MetaContent content : mMetaDetails.data.metaContents.metaContent) {
                    if (memo.getMetaId().equals(content.id)) {
                        metaType.put(content.id, content.type);
                        break;
                    }
                }
            }
        }

        ArrayAdapter<?> adapter;
        if (isClipTabSelected) {
            // The casts match the branch that filled data above.
            adapter = new ClipMemoListAdapter(mBaseActivity, R.layout.shopping_memo_list_item, (ArrayList<MetaMemo>) data, metaType);
        }
        else {
            adapter = new ShoppingMemoListAdapter(mBaseActivity, R.layout.shopping_memo_list_item, (ArrayList<ShoppingMemoItemForm>) data);
        }

        // Footer: add button for the free word tab only
        createMemoFooterLayout();

        // createMemoFooterLayout runs first, so any footer is attached before the adapter is set
        // and the list wraps the adapter to include it.
        mListView.setAdapter(adapter);
        mListView.setEmptyView(mMemoEmptyLayout);
        // Restores the scroll position saved before a deletion; it stays 0 until
        // saveListViewPosition has run.
        mListView.setSelectionFromTop(mListViewPosition, mListViewOffset);
        switchDeleteButton();
    }

    /**
     * Empties the current adapter before a rebuild, unwrapping the footer wrapper first. Nothing
     * happens before the first list is built.
     */
    private void removeMemoListView() {
        if (mListView == null) {
            return;
        }
        ListAdapter adapter = mListView.getAdapter();

        ArrayAdapter<?> arrayAdapter;
        if (adapter instanceof HeaderViewListAdapter) {
            arrayAdapter = (ArrayAdapter<?>)((HeaderViewListAdapter)adapter).getWrappedAdapter();
        }
        else {
            arrayAdapter = (ArrayAdapter<?>) mListView.getAdapter();
        }
        arrayAdapter.clear();
    }

    private class ClipMemoListAdapter extends ArrayAdapter<MetaMemo> {

        /**
         * The same list passed to ArrayAdapter, so clearing and refilling it changes the rows the
         * adapter serves.
         */
        List<MetaMemo> mMemoList;

        /**
         * Trim-image adapters cached by shop id, so rebinding a row reuses its adapter.
         */
        Map<String, ViewerMemoRecyclerAdapter> mViewerMemoMap;

        Map<String, String> mMetaTypeMap = new HashMap<>();

        /**
         * All clip memos, including trim memos dropped by grouping, passed to the trim adapters.
         */
        List<MetaMemo> mAllMemoList;

        private ClipMemoListAdapter(Context context, int layout, ArrayList<MetaMemo> objects, Map<String, String> metaType) {
            super(context, layout, objects);
            mMemoList = objects;
            mAllMemoList = getAllMetaMemoData();

            mMetaTypeMap.clear();
            mMetaTypeMap.putAll(metaType);
            mViewerMemoMap = new HashMap<>();
        }

        private View mErrorView;

        /**
         * A new row is inflated on every call and convertView is ignored, because rows differ
         * widely by memo kind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context = getContext();

            // After a cancelled retry, only row 0 shows the error view and every other position is
            // an empty View.
            if (mApiFailed) {
                if (position != 0) {
                    return new View(context);
                }

                mErrorView = View.inflate(context, R.layout.meta_memo_error_view, null);
                return mErrorView;
            }

            View view = View.inflate(context, R.layout.meta_memo_list_item, null);

            MetaMemo memo = getItem(position);
            // The neighbouring memos decide the header (previous row) and the divider (next row).
            MetaMemo prevMemo = (position != 0) ? getItem(position - 1) : null;
            MetaMemo nextMemo = (position != (getCount() - 1)) ? getItem(position + 1) : null;
            String shopId = memo.getShopId();

            // Show the header only for the first memo of a shop
            if (prevMemo != null && prevMemo.getShopId().equals(shopId)) {
                // Rows after the first of the same shop hide the shop header.
                UiHelper.safeSetVisibility(view, R.id.metaMemoListHeader, View.GONE);
            } else {

                UiHelper.safeSetVisibility(view, R.id.metaMemoListHeader, View.VISIBLE);

                String shopName = memo.getShopName();
                if (shopName != null) {
                    // Long shop names are shortened to 25 characters by Common.getShortText.
                    shopName = Common.getShortText(shopName, 25);
                }
                UiHelper.safeSetText(view, R.id.metaMemoHeaderShopName, shopName);

                // Shop icon
                String iconUrl = mValidShopIds.get(shopId);
                // Without a logo URL the icon's width is set to 0, so it takes no space.
                if (StringUtils.isBlank(iconUrl)) {
                    ImageView icon = (ImageView) view.findViewById(R.id.metaMemoHeaderShopIcon);
                    ViewGroup.LayoutParams lp = icon.getLayoutParams();
                    lp.width = 0;
                    icon.setLayoutParams(lp);
                } else {
                    UiHelper.safeSetImageWithPicasso(context, view, R.id.metaMemoHeaderShopIcon, iconUrl);
                }
                if (prevMemo == null) {
                    // The first row in the list has no long margin above its header.
                    UiHelper.safeSetVisibility(view, R.id.metaMemoHeaderMarginLong, View.GONE);
                } else {
                    UiHelper.safeSetVisibility(view, R.id.metaMemoHeaderMarginLong, View.VISIBLE);
                }
            }

            setListeners(position, view);

            // Keep the shop id on the row.
            view.setTag(shopId);
            // The delete button is rechecked after this row is laid out, once selections made
            // during binding are in place.
            switchDeleteButtonOnGlobalLayout(view);
            UiHelper.safeSetVisibility(view, R.id.metaMemoListFooter, View.GONE);

            // A trim memo row shows the horizontal recycler of trim images and hides the normal
            // body.
            if (TrimMemoHelper.isTrimMemo(memo)) {

                UiHelper.safeSetVisibility(view, R.id.metaMemoListFooter, View.VISIBLE);
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.metaMemoListFooter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

                // The cached per-shop adapter is reused, so the trim images are not listed again
                // on rebind.
                if (mViewerMemoMap.containsKey(shopId)) {

                    ViewerMemoRecyclerAdapter adapter = mViewerMemoMap.get(shopId);
                    recyclerView.setAdapter(adapter);

                    // Prev position display check
                    if (prevMemo != null && prevMemo.getShopId().equals(shopId)) {
                        UiHelper.safeSetVisibility(view, R.id.metaMemoListHeader, View.GONE);
                    } else {
                        view.findViewById(R.id.metaMemoHeaderShopName).setTag(shopId);
                    }
                    UiHelper.safeSetVisibility(view, R.id.metaMemoListBody, View.GONE);

                } else {

                    // Null when the shop has no trim files; the row then keeps its normal body and
                    // an empty recycler.
                    ViewerMemoRecyclerAdapter adapter = createViewerMemoAdapter(context, shopId, mAllMemoList);
                    if (adapter != null) {

                        mViewerMemoMap.put(shopId, adapter);
                        recyclerView.setAdapter(adapter);

                        // Prev position display check
                        if (prevMemo != null && prevMemo.getShopId().equals(shopId)) {
                            UiHelper.safeSetVisibility(view, R.id.metaMemoListHeader, View.GONE);
                        } else {
                            view.findViewById(R.id.metaMemoHeaderShopName).setTag(shopId);
                        }
                        UiHelper.safeSetVisibility(view, R.id.metaMemoListBody, View.GONE);
                    }
                }
            } else {

                if (memo.isDeleted()) {
                    // Memos already flagged in the database are added back to the deletion set
                    // each time they are bound.
                    mDelMetaMemos.put(memo.getSortIndex(), memo);
                }

                // The meta id becomes the row id, which the click listener reads back to request
                // details.
                view.setId(Integer.parseInt(memo.getMetaId()));

                // Show the net shop mark.
                if (memo.isNetShop()) {
                    UiHelper.safeSetVisibility(view, R.id.metaNetShopIcon, View.VISIBLE);
                }

                String name = memo.getName().replace("\n"," ");

                // Price with tax label
                String price = Common.makePrice(memo.getPrice(), null);
                if (! TextUtils.isEmpty(price)) {
                    // A tax flag of "1" appends the tax-included label, and any other value
                    // appends the tax-excluded label.
                    price += memo.getTaxIncluded().equals("1") ? "円（税込）" : "円（税別）";
                    UiHelper.safeSetVisibility(view, R.id.metaMemoPrice, View.VISIBLE);
                    UiHelper.safeSetText(view, R.id.metaMemoPrice, price);
                }
                else {
                    UiHelper.safeSetVisibility(view, R.id.metaMemoPrice, View.GONE);
                }
                // Only metas whose looked-up type is "coupon" show the coupon icon.
                if ("coupon".equals(mMetaTypeMap.get(memo.getMetaId()))){
                    // Coupon
                    UiHelper.safeSetVisibility(view, R.id.metaCouponIcon, View.VISIBLE);
                }
                else {
                    UiHelper.safeSetVisibility(view, R.id.metaCouponIcon, View.GONE);
                }
                UiHelper.safeSetText(view, R.id.metaMemoName, name);

                // Delete icon.
                UiHelper.safeSetImageResource(view, R.id.metaMemoDeleteIcon,
                        memo.isDeleted() ? R.mipmap.meta_memo_delete_icon_on : R.mipmap.meta_memo_delete_icon);

                UiHelper.safeSetVisibility(view, R.id.metaMemoPublishEnded, View.GONE);
                // Full alpha marks the row as active; the delete icon ignores taps while the name
                // is dimmed.
                UiHelper.safeSetAlpha(view, R.id.metaMemoName, 1);

                // A divider is drawn only between two rows of the same shop.
                if (nextMemo != null && nextMemo.getShopId().equals(shopId)) {
                    UiHelper.safeSetVisibility(view, R.id.metaMemoDivider, View.VISIBLE);
                } else {
                    UiHelper.safeSetVisibility(view, R.id.metaMemoDivider, View.GONE);
                }
                view.setOnClickListener(createMetaClickListener(memo));
            }
            return view;
        }

        private View.OnClickListener createMetaClickListener(final MetaMemo metaMemo) {

            return new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    FragmentManager fragmentManager = getFragmentManager();
                    // Does nothing while a detail screen is already showing, so a double tap opens
                    // one screen.
                    if (AndroidUtil.isFragmentExist(fragmentManager, R.id.baseFragmentRoot, MetaDetailFragment.class)) {
                        return;
                    }

                    // The row id carries the meta id and the tag carries the shop id.
                    sendTDClickMetaMemo(String.valueOf(v.getId()), String.valueOf(v.getTag()));

                    new APIMetaDetail().start(Integer.toString(v.getId()), new APIMetaDetail.APIMetaDetailCallback() {
                        @Override
                        public void endAPI(MetaDetailMapper mapper, Exception exception) {
                            // Failed detail requests are ignored, and no screen opens.
                            if(exception != null) {
                                return;
                            }

                            // Each request contains one META information.
                            if (mapper.data.metaContents.metaContent.isEmpty()) {
                                // A meta the server no longer returns is deleted right away.
                                warnAndDelete(metaMemo);
                                return;
                            }
                            MetaDetailMapper.MetaContent meta = mapper.data.metaContents.metaContent.get(0);
                            // A closed meta is deleted instead of opened.
                            if (meta.status.equals("close")) {
                                warnAndDelete(metaMemo);
                                return;
                            }
                            // The shop id in the row tag is passed to the detail screen.
                            TransitionHelper.addMetaDetailFragment(getActivity(), getFragmentManager(), R.id.baseFragmentRoot, meta, true, (String)v.getTag());
                        }
                    });
                }
            };
        }

        /**
         * Marks the memo and runs finishCheckExpired, which deletes everything marked, shows the
         * count dialog and redraws.
         */
        private void warnAndDelete(MetaMemo metaMemo) {
            mDelMetaMemos.put(metaMemo.getSortIndex(), metaMemo);
            finishCheckExpired();
        }

        private void setListeners(final int position, final View view) {

            final View v = view;

            // Delete icon
            UiHelper.safeSetOnClickListener(view, R.id.metaMemoDeleteIcon, new View.OnClickListener() {
                @Override
                public void onClick(View _v) {
                    // Taps are ignored while the memo name is dimmed.
                    if (UiHelper.safeGetAlpha(_v, R.id.metaMemoName) < 1) {
                        return;
                    }

                    MetaMemoDaoImpl2 model = new MetaMemoDaoImpl2();
                    // The position indexes a fresh grouped list, which lines up with the adapter's
                    // rows because both come from getMetaMemoData.
                    MetaMemo metaMemo = getMetaMemoData().get(position);

                    boolean off = metaMemo.isDeleted();
                    // Toggles the stored flag: a flagged memo is unflagged and an unflagged memo
                    // is flagged.
                    model.setDeleteFlgOn("" + metaMemo.getSortIndex(), ! off);

                    UiHelper.safeSetImageResource(_v, R.id.metaMemoDeleteIcon,
                            ! off ? R.mipmap.meta_memo_delete_icon_on : R.mipmap.meta_memo_delete_icon);

                    // The in-memory set mirrors the new flag, so the delete button matches the
                    // stored state.
                    if (off) {
                        mDelMetaMemos.remove(metaMemo.getSortIndex());
                    }
                    else {
                        mDelMetaMemos.put(metaMemo.getSortIndex(), metaMemo);
                    }

                    switchDeleteButton();

                    // Refresh the list data
                    mMemoList.clear();
                    // Refills the adapter's list with the new flags from the database.
                    mMemoList.addAll(getMetaMemoData());
                }
            });
            // Header name
            UiHelper.safeSetOnClickListener(view, R.id.metaMemoListHeader, new View.OnClickListener() {
                @Override
                public void onClick(View _v) {
                    // The listener stays registered until the shop info screen is off the back
                    // stack; it then redraws once and removes itself.
                    getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            // Redraw the list after returning from the shop info screen.
                            FragmentManager fm = getFragmentManager();
                            if (! AndroidUtil.checkBackStackEntry(fm, ShopInfoWebFragment.class.getName())) {
                                recreateMemoList();
                                fm.removeOnBackStackChangedListener(this);
                            }
                        }
                    });

                    // The row tag holds the shop id set in getView.
                    TransitionHelper.callShopInfoFragment(self, (String) v.getTag());
                }
            });
        }
    }

    /**
     * Returns null when TrimMemoHelper lists no files for the shop, so the caller leaves the
     * recycler without an adapter.
     */
    private ViewerMemoRecyclerAdapter createViewerMemoAdapter(Context context, String shopId, final List<MetaMemo> memoList) {

        File[] trimFiles = TrimMemoHelper.listTrimMemoByShopId(context, shopId);

        return (trimFiles != null) ? new ViewerMemoRecyclerAdapter(context, trimFiles, shopId, memoList) {

            @Override
            protected void onMemoDeleteCheck(MetaMemo memo) {
                // Flagged trim memos are added to the deletion set when the adapter checks them.
                if (memo.isDeleted()) {
                    mDelMetaMemos.put(memo.getSortIndex(), memo);
                }
            }

            @Override
            protected void onTrimViewClicked(MetaDetailMapper.MetaContent meta, String imgUrlStr, String shopName) {
                TransitionHelper.addMetaDetailFragment(getActivity(), getFragmentManager(), R.id.baseFragmentRoot, meta, true, shopName);
                // Logs the popup with the shop name and image URL after opening the detail screen.
                deliverSiteCatalystLogClipChirashiPopup(shopName, imgUrlStr);
            }

            @Override
            protected void onTrimDelIconClicked(View view, MetaMemo memo) {

                // The toggle reads membership in the deletion set, not the memo's stored flag, so
                // the set decides the next state.
                boolean off = mDelMetaMemos.containsKey(memo.getSortIndex());

                MetaMemoDaoImpl2 model = new MetaMemoDaoImpl2();
                model.setDeleteFlgOn("" + memo.getSortIndex(), !off);

                ArrayList<MetaMemo> memoList = getAllMetaMemoData();
                // Reloads all clip memos and passes them to the adapter, so its items show the new
                // flag.
                updateItems(memoList);

                UiHelper.safeSetImageResource(view, R.id.metaMemoDeleteIcon,
                        ! off ? R.mipmap.meta_memo_delete_icon_on : R.mipmap.meta_memo_delete_icon);

                if (off) {
                    mDelMetaMemos.remove(memo.getSortIndex());
                }
                else {
                    mDelMetaMemos.put(memo.getSortIndex(), memo);
                }

                switchDeleteButton();
            }
        } : null;
    }

    /**
     * An adapter that creates a free word tab.
     */
    private class ShoppingMemoListAdapter extends ArrayAdapter<ShoppingMemoItemForm> {

        private LayoutInflater mFactory;
        /**
         * Holds the last cell bound at each position.
         */
        private SparseArray<ShoppingMemoItemCell> mPositionView;

        /**
         * Adapter constructor
         */
        private ShoppingMemoListAdapter(Context context, int resource, ArrayList<ShoppingMemoItemForm> objects) {
            super(context, resource, objects);
            mFactory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPositionView = new SparseArray<>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ShoppingMemoItemCell itemCellView;

            // Reuses the recycled view only when it is a ShoppingMemoItemCell; otherwise a new
            // cell is inflated.
            if (convertView == null || ! (convertView instanceof ShoppingMemoItemCell)) {
                itemCellView = (ShoppingMemoItemCell) mFactory.inflate(R.layout.shopping_memo_list_item, null);
            }
            else {
                itemCellView = (ShoppingMemoItemCell) convertView;
            }

            final ShoppingMemoItemForm shoppingMemoItem = getItem(position);

            itemCellView.bindView(shoppingMemoItem);

            // Re-reads the stored row, so a memo saved with status "C" is restored as selected
            // after a rebuild.
            ShoppingMemoEntity entity = new T_ShoppingMemoImpl().select(shoppingMemoItem.getMemoId());
            String memoId = entity.getMemoId();
            if ("C".equals(entity.getStatus())) {
                if (! mMemoEntityMap.containsKey(memoId)) {
                    mMemoEntityMap.put(memoId, shoppingMemoItem);
                }
            }

            // Every touch event is consumed; only the finger lift toggles the selection.
            itemCellView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Handle only ACTION_UP
                    if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP) {
                        return true;
                    }

                    String memoId = shoppingMemoItem.getMemoId();
                    if (TextUtils.isEmpty(memoId)) {
                        // null
                        return true;
                    }

                    String largeMemoState = "C";       // C または R
                    // A memo that was selected becomes "R" and is dropped from the map; an
                    // unselected memo becomes "C" and is added.
                    if (mMemoEntityMap.containsKey(memoId)) {
                        mMemoEntityMap.remove(memoId);
                        largeMemoState = "R";
                    } else {
                        mMemoEntityMap.put(memoId, shoppingMemoItem);
                    }

                    // The icon and button change only when the database row was updated, although
                    // the map has already been toggled.
                    if (updateShoppingMemoStatus(shoppingMemoItem, largeMemoState) > 0) {
                        ImageView imageView = (ImageView) itemCellView.findViewById(R.id.metaMemoDeleteIcon);
                        setDeleteIcon(imageView, mMemoEntityMap.containsKey(memoId));
                        switchDeleteButton();
                    }

                    return true;
                }
            });

            // Restore the selection state
            ImageView imageView = (ImageView)itemCellView.findViewById(R.id.metaMemoDeleteIcon);
            setDeleteIcon(imageView, mMemoEntityMap.containsKey(memoId));
            // Rechecks the delete button once this cell is laid out, after the selection above is
            // restored.
            switchDeleteButtonOnGlobalLayout(itemCellView);

            // Item animation
            Animation itemAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.cel_alpha_anim);
            // Each bind replays the fade animation on the cell.
            itemCellView.startAnimation(itemAnimation);

            mPositionView.put(position, itemCellView);

            return itemCellView;
        }
    }

    private void setDeleteIcon(ImageView imageView, boolean isPushed) {
        try {
            if (isPushed) {
                // The "on" tag marks the icon as pressed, and a null tag marks it as released.
                imageView.setTag("on");
                imageView.setImageResource(R.mipmap.meta_memo_delete_icon_on);
            } else {
                imageView.setTag(null);
                imageView.setImageResource(R.mipmap.meta_memo_delete_icon);
            }
        } catch (NullPointerException e) {
        }
    }

    private void switchDeleteButtonOnGlobalLayout(final View v) {
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the check runs once per registration.
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                switchDeleteButton();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.memoAddBtn:
                // At 50 stored free-word memos a dialog is shown and the entry screen is not
                // opened.
                if (! isMemoCountUnderLimit()) {
                    String message = String.format(getResources().getString(R.string.dialog_message_memo_add_over), ShoppingMemoTopFragment.LIMITATION_MEMO_COUNT);
                    ShoppingMemoLimitOverDialogFragment instance = new ShoppingMemoLimitOverDialogFragment().newInstance(message);
                    instance.show(getFragmentManager(), getClass().getName());
                    return;
                }
                String name = AddFreewordMemoFragment.class.getName();
                Fragment fragment = Fragment.instantiate(getActivity(), name, null);
                // The entry screen is added with the back stack name that the tab listener checks
                // before popping it.
                getFragmentManager().beginTransaction()
                        .add(R.id.itemAddFragmentFrame, fragment, name)
                        .addToBackStack(name)
                        .commit();
                break;
            case R.id.memoDelBtn:
                DialogFragment deleteDialog = new ShoppingMemoDeleteItemDialogFragment();
                // Without a view the dialog gets no arguments, and its confirm action then does
                // nothing.
                if (mView != null) {
                    Bundle args = new Bundle();
                    boolean isClipTabSelected = isClipTabSelected(mView);
                    args.putBoolean(ShoppingMemoDeleteItemDialogFragment.KEY_IS_CLIP, isClipTabSelected);
                    deleteDialog.setArguments(args);
                }
                deleteDialog.show(getFragmentManager(), getClass().getName());
                break;
            default:
                break;
        }
    }

    public static class ShoppingMemoLimitOverDialogFragment extends DialogFragment {

        /**
         * An instance method that builds a separate fragment carrying the message in its
         * arguments.
         */
        public ShoppingMemoLimitOverDialogFragment newInstance(String message) {
            ShoppingMemoLimitOverDialogFragment f = new ShoppingMemoLimitOverDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            f.setArguments(args);
            return f;
        }

        public String getMessage() {
            // Returns an empty string when no message was stored.
            return getArguments().getString("message", "");
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            String label = getResources().getString(R.string.dialog_positive_label);
            builder.setMessage(getMessage())
                    .setNegativeButton(label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Dialog to confirm deleting the selected memos.
     */
    public static class ShoppingMemoDeleteItemDialogFragment extends DialogFragment {

        public static final String KEY_IS_CLIP = "key_is_clip";

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Resources resources = getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The button built with setNegativeButton performs the deletion; the one built with
            // setPositiveButton only closes the dialog.
            builder.setMessage(resources.getString(R.string.dialog_message_memo_cancellation))
                    .setPositiveButton(resources.getString(R.string.dialog_negative_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    })
                    .setNegativeButton(resources.getString(R.string.dialog_positive_label), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Without arguments the tab is unknown, so nothing is deleted.
                            Bundle args = getArguments();
                            if (args == null) {
                                return;
                            }

                            boolean shouldRedraw = false;

                            boolean isClipTabSelected = args.getBoolean(KEY_IS_CLIP, false);

                            if (isClipTabSelected) {
                                // Clip deletion returns true whenever something was marked, which
                                // triggers the redraw.
                                shouldRedraw = instance.deleteMetaMemos();
                            } else {

                                if (instance.mMemoEntityMap.size() != 0) {
                                    ArrayList<ShoppingMemoEntity> memoEntities = new ArrayList<>();
                                    for (Map.Entry<String, ShoppingMemoItemForm> entry : instance.mMemoEntityMap.entrySet()) {

                                        ShoppingMemoEntity entity = new ShoppingMemoEntity();
                                        entity.setMemoId(entry.getValue().getMemoId());
                                        entity.setFavoriteId(entry.getValue().getFavoriteId());
                                        entity.setMemoData(entry.getValue().getMemoData());
                                        entity.setStatus("D");
                                        memoEntities.add(entity);

                                        // One analytics event is sent per deleted memo.
                                        instance.deliverSiteCatalystLogMemoDelAction();
                                    }
                                    instance.deleteShoppingMemo(memoEntities);
                                    // The scroll position is saved before the list is cleared, so
                                    // the rebuild returns to the same place.
                                    instance.saveListViewPosition();
                                    instance.removeMemoListView();

                                    // Remove the deleted memos from the selection.
                                    for (ShoppingMemoEntity memoEntity : memoEntities) {
                                        // Deleted ids leave the selection, so the delete button
                                        // hides after the redraw.
                                        instance.mMemoEntityMap.remove(memoEntity.getMemoId());
                                    }
                                    shouldRedraw = true;
                                }
                            }

                            if (shouldRedraw) {
                                instance.createMemoList();
                            }
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Dialog that notifies the number of deleted clip memos.
     */
    public static class MetaMemoDeletedDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle bundle = getArguments();
            String message = null;
            // A missing count leaves the message null, so the dialog shows only its OK button.
            if(bundle != null && bundle.getString("META_CONTENT", null) != null) {
                Resources res = getResources();
                message = String.format(res.getString(R.string.meta_memo_deleted_message), bundle.getString("META_CONTENT"));
            }

            return new AlertDialog.Builder(getActivity())
                    .setPositiveButton("OK", null)
                    .setMessage(message)
                    .create();
        }
    }

    /**
     * Deletion processing in the clip tab.
     */
    private boolean deleteMetaMemos() {
        // Returns false with nothing marked, so callers skip the redraw.
        if (mDelMetaMemos.size() == 0) {
            return false;
        }

        ArrayList<String> delIds = new ArrayList<>();
        for (MetaMemo memo : mDelMetaMemos.values()) {
            // Sort indices are passed as strings for the delete by sort index.
            delIds.add("" + memo.getSortIndex());
        }
        int count = new MetaMemoDaoImpl2().deleteBySortIndex(delIds);
        // Logs and trim files are handled only when at least one row was deleted.
        if (count >= 1) {
            ArrayList<ShoppingMemoLogEntity> entities = new ArrayList<>();
            for (MetaMemo memo : mDelMetaMemos.values()) {
                // Trim memos produce no log entry (see checkAndCreateMetaMemoDelLogEntity).
                ShoppingMemoLogEntity entity = checkAndCreateMetaMemoDelLogEntity(memo);
                if (entity != null) {
                    entities.add(entity);
                }

                // Send a Site Catalyst log.
                deliverSiteCatalystLogMemoDelAction();
                if (TrimMemoHelper.isTrimMemo(memo)) {
                    // Removes the trim image stored for the memo.
                    TrimMemoHelper.deleteTrimMemo(getActivity(), memo);
                }
            }
            if (! entities.isEmpty()) {
                new T_ShoppingMemoLogImpl().insert(entities);
            }
        }

        // The set is cleared and true is returned even when no row was deleted.
        mDelMetaMemos.clear();
        return true;
    }

    private ShoppingMemoLogEntity checkAndCreateMetaMemoDelLogEntity(MetaMemo meta) {

        if (TrimMemoHelper.isTrimMemo(meta)) {
            return null;
        }

        ShoppingMemoLogEntity logEntity = new ShoppingMemoLogEntity();
        // Clip deletions are logged as type 3, with the meta id as memo id and the shop id as base
        // id.
        logEntity.setType(3);
        logEntity.setMemoId(meta.getMetaId());
        logEntity.setBaseId(meta.getShopId());
        logEntity.setStatus("D");
        logEntity.setDate();
        return logEntity;
    }

    private void saveListViewPosition() {
        // Saves nothing when the list has no visible children, which keeps the previous values.
        if (mListView != null && mListView.getChildCount() != 0) {
            mListViewPosition = mListView.getFirstVisiblePosition();
            mListViewOffset = mListView.getChildAt(0).getTop();
        }
    }

    /**
     * I will delete the selected memo.
     */
    private int deleteShoppingMemo(ArrayList<ShoppingMemoEntity> shoppingMemoList) {

        T_ShoppingMemoImpl memoModel = new T_ShoppingMemoImpl();
        // Log entries are written only when the database reports deleted rows.
        int count = memoModel.delete(shoppingMemoList);

        if (count > 0) {
            ArrayList<ShoppingMemoLogEntity> shoppingMemoLogList = new ArrayList<>();
            for (ShoppingMemoEntity shoppingMemoEntity : shoppingMemoList) {

                ShoppingMemoLogEntity logEntity = new ShoppingMemoLogEntity();
                // Free-word log entries use type 1, with the memo id as both memo id and base id.
                logEntity.setType(1);
                logEntity.setMemoId(shoppingMemoEntity.getMemoId());
                logEntity.setBaseId(shoppingMemoEntity.getMemoId());
                logEntity.setMemoData(shoppingMemoEntity.getMemoData());
                logEntity.setStatus("D");
                logEntity.setDate();
                shoppingMemoLogList.add(logEntity);
            }
            T_ShoppingMemoLogImpl memoLogModel = new T_ShoppingMemoLogImpl();
            memoLogModel.insert(shoppingMemoLogList);
        }
        return count;
    }

    /**
     * I will change the status of the selected memo.
     */
    private int updateShoppingMemoStatus(ShoppingMemoItemForm shoppingMemoItem, String nextState) {

        T_ShoppingMemoImpl memoModel = new T_ShoppingMemoImpl();
        // Writes the new status; a log entry with that status is added only when a row changed.
        int count = memoModel.updateStasu(shoppingMemoItem.getMemoId(), nextState);
        if (count > 0) {
            ShoppingMemoLogEntity logEntity = new ShoppingMemoLogEntity();
            logEntity.setType(1);
            logEntity.setMemoId(shoppingMemoItem.getMemoId());
            logEntity.setBaseId(shoppingMemoItem.getMemoId());
            logEntity.setMemoData(shoppingMemoItem.getMemoData());
            logEntity.setStatus(nextState);
            logEntity.setDate();
            T_ShoppingMemoLogImpl memoLogModel = new T_ShoppingMemoLogImpl();
            memoLogModel.insert(logEntity);
        }
        return count;
    }

    /*
     * Memo delete event
     */
    private void deliverSiteCatalystLogMemoDelAction() {
        Hashtable<String, Object> hash = new Hashtable<>();

        // Fixed event and variable values sent with the memo-delete link event.
        hash.put("events", "event19");
        hash.put("eVar25", "D=c25");

        Common.trackLinkCustom(null, "o", "\u30e1\u30e2\u524a\u9664", hash);
    }

    /*
     * Clip chirashi popup display
     */
    private void deliverSiteCatalystLogClipChirashiPopup(String shopName, String chirashiUrl) {
        Hashtable<String, Object> hash = new Hashtable<>();

        hash.put("prop14", shopName);
        hash.put("eVar14", "D=c14");
        hash.put("prop15", chirashiUrl);
        hash.put("eVar15", "D=c15");

        // setHierarchy sets "first_" in this class, so the first branch is the one taken here.
        if ("first_".equals(hierarchy)) {
            hash.put("prop44", "\u30ad\u30ea\u30c8\u30ea\u753b\u50cf\u8868\u793a");
            hash.put("prop45", "\u306a\u3057");
        }
        else if ("second_".equals(hierarchy)) {
            hash.put("prop45", "\u30ad\u30ea\u30c8\u30ea\u753b\u50cf\u8868\u793a");
        }

        hash.put("eVar44", "D=c44");
        hash.put("eVar45", "D=c45");

        Common.trackOverridesCustom("\u30ad\u30ea\u30c8\u30ea\u753b\u50cf\u8868\u793a", "\u30ad\u30ea\u30c8\u30ea\u753b\u50cf\u8868\u793a", hash);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 0 rebuilds the list for the current tab.
            case 0:

                removeMemoListView();
                createMemoList();
                break;
            default:

                // No operation
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered in onCreate, before the view exists, and are not exported.
        // mAddMemoReceiver is registered twice, once for each action.
        ContextCompat.registerReceiver(getActivity(), mBroadcastReceiver, new IntentFilter(MetaDetailFragment.class.getSimpleName()), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mAddMemoReceiver, new IntentFilter(AddFreewordMemoFragment.class.getSimpleName()), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mAddMemoReceiver, new IntentFilter(TrimController.class.getSimpleName()), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Send log
        AALogger.openMemo(getCurrentTab(), getClipCount());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both receivers are unregistered only while the activity is still attached.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            getActivity().unregisterReceiver(mAddMemoReceiver);
        }

        if(mView != null) {
            Common.cleanupView(mView.findViewById(R.id.memoTopRoot));
        }
    }

    /**
     * Adds metas opened from MetaDetailFragment to the stored details, so their types are
     * available at the next redraw.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (MetaDetailFragment.class.getSimpleName().equals(action)) {
                Object obj = intent.getSerializableExtra("arg__");
                if (!(obj instanceof MetaDetailMapper.MetaContent)) {
                    return;
                }
                MetaDetailMapper.MetaContent meta = (MetaDetailMapper.MetaContent)obj;

                // Add the received meta to the loaded details.
                if (mMetaDetails == null || mMetaDetails.data == null || mMetaDetails.data.metaContents == null || mMetaDetails.data.metaContents.metaContent == null) {
                    if (Constants.isDebug) Log.d("ShoppingMemoTopFragment", "npe");
                    return;
                }
                mMetaDetails.data.metaContents.metaContent.add(meta);
            }
        }
    };

    /**
     * Both branches do the same thing: on the clip tab the list is cleared and rebuilt after a
     * server-time expiry check, and on the free-word tab it is rebuilt directly.
     */
    private BroadcastReceiver mAddMemoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && TrimController.class.getSimpleName().equals(action)) {
                removeMemoListView();
                if (isClipTabSelected(mView)) {
                    callServerTimeAPI(checkPeriodAndCreateMetaMemoListHolder(getMetaMemoData()));
                }
                else {
                    createMemoList();
                }
            }
            else {
                removeMemoListView();
                if (isClipTabSelected(mView)) {
                    callServerTimeAPI(checkPeriodAndCreateMetaMemoListHolder(getMetaMemoData()));
                }
                else {
                    createMemoList();
                }
            }
        }
    };

    /**
     * Sends the click event of a clip memo.
     */
    private void sendTDClickMetaMemo(String metaId, String shopId) {
        // Sends nothing when the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        ((BaseFragmentActivity)getActivity()).sendTDClickMeta(metaId, shopId, "06", "", null);
    }

    /**
     * Holds the tab and modal URL requested by a scheme launch; both stay null otherwise.
     */
    private static class InitInfo {
        private String tab = null;
        private String modalUrl = null;

        public InitInfo() {
            super();
        }

        public void parse(Intent intent) {
            // Only intents flagged as scheme launches are read.
            if (! intent.getBooleanExtra("scheme", false)) {
                return;
            }

            String url = intent.getStringExtra("key_url_");
            // A scheme intent without a URL just has its flag cleared.
            if (url == null) {
                intent.putExtra("scheme", false);
                return;
            }

            // The tab is chosen by URL prefix; any other prefix leaves tab and modalUrl null.
            if (url.startsWith("shufoomemoclip")) {
                tab = TAGS.CLIP;
            }
            else if (url.startsWith("shufoomemofreeword")) {
                tab = TAGS.FREEWORD;
            }
            else if (url.startsWith("shufoowebview_url")) {
                modalUrl = WebTransitionUtil.getPath(url);
            }

            // Clearing the flag keeps a later view creation from handling the same launch again.
            intent.putExtra("scheme", false);
        }
    }

    /**
     * Returns the current memo tab.
     */
    public String getCurrentTab() {
        // Defaults to the clip tab when nothing is stored.
        String lastTab = ModelUtil.readString(getActivity(), KEY.LAST_TAB, TAGS.CLIP);
        return lastTab;
    }

    /**
     * Returns the memo count of the current tab.
     */
    public String getClipCount() {
        // The clip count is the size of the grouped list, which leaves out extra trim memos of a
        // shop; the free-word count includes every stored row.
        return getCurrentTab().equals(TAGS.CLIP) ? String.valueOf(getMetaMemoData().size()) : String.valueOf(new T_ShoppingMemoImpl().count());
    }

    @Override
    public boolean canReload() {
        // False until the list has been built once.
        return ! mFirstLoad;
    }
}
