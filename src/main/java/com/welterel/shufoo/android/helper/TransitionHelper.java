/*
 * Static navigation helpers that open the app's screens by adding fragments to the activity's
 * FragmentManager or by starting activities and browser intents. Nearly every screen change runs
 * through one of the private add helpers, which pick an animation and put the fragment on the back
 * stack under its tag, falling back to the class name when the tag is null. A caller's hierarchy
 * level decides whether the top entry is popped before the new screen is pushed, so second-level
 * and third-level screens replace one another rather than piling up. Web pages on the app's own
 * domain open in a ModalWebFragment, while other hosts go to an external browser. Viewer launches
 * first load the flyer data asynchronously and report the outcome through a listener.
 */
package com.welterel.shufoo.android.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.KokochiraDetailWebFragment;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.api.mapper.MetaDetailMapper;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.fragments.ABTourWebFragment;
import com.welterel.shufoo.android.fragments.AllNoticeSettingFragment;
import com.welterel.shufoo.android.fragments.CategoryListFragment;
import com.welterel.shufoo.android.fragments.FavShopDeliverySettingFragment;
import com.welterel.shufoo.android.fragments.FavoriteEditFragment;
import com.welterel.shufoo.android.fragments.FavoriteShopRegisterFragment;
import com.welterel.shufoo.android.fragments.FirstTourWebFragment;
import com.welterel.shufoo.android.fragments.KokochiraMessageListFragment;
import com.welterel.shufoo.android.fragments.MetaDetailFragment;
import com.welterel.shufoo.android.fragments.ModalWebFragment;
import com.welterel.shufoo.android.fragments.MyAreaFragment;
import com.welterel.shufoo.android.fragments.NotificationPageFragment;
import com.welterel.shufoo.android.fragments.PassbookListFragment;
import com.welterel.shufoo.android.fragments.PermissionRequestFragment;
import com.welterel.shufoo.android.fragments.SetKokochiraFragment;
import com.welterel.shufoo.android.fragments.SettingFragment;
import com.welterel.shufoo.android.fragments.SettingRootFragment;
import com.welterel.shufoo.android.fragments.ShopInfoWebFragment;
import com.welterel.shufoo.android.fragments.ShufooBaseFragment;
import com.welterel.shufoo.android.fragments.ShufooBaseWebFragment;
import com.welterel.shufoo.android.fragments.ShufooServiceInfoFragment;
import com.welterel.shufoo.android.fragments.TermsFragment;
import com.welterel.shufoo.android.fragments.TodayChirashiSettingFragment;
import com.welterel.shufoo.android.fragments.TomorrowChirashiSettingFragment;
import com.welterel.shufoo.android.logic.DialogLogic;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.WebTransitionUtil;
import com.welterel.shufoo.android.viewer.ViewerActivity;
import com.welterel.shufoo.android.viewparts.ChirashiViewHolder;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members; it is abstract, so it is never instantiated.
 */
public abstract class TransitionHelper {

    /**
     * Prefix used as the log tag and as the start of the DESTINATION keys.
     */
    private static final String PRE = "TransitionHelper";
    /**
     * Request code that callViewer(Fragment, Activity, APIContents) passes to
     * startActivityForResult, so the calling fragment can recognise the viewer's result.
     */
    public static final int REQ_CODE_VIEWER = 1;
    public static final int REQ_CODE_OPEN_GOOGLE_API_ERROR_DIALOG = 3;

    /**
     * Each value is the prefix joined to a suffix, for example SHOP_INFO is
     * "TransitionHelpershop_info_".
     */
    public interface DESTINATION {
        String SHOP_INFO = PRE + "shop_info_";
        String MEMO = PRE + "memo_";
    }

    /**
     * Levels that screens report through getHierarchy(); openSecondHierarchy and callModalFragment
     * compare against these exact strings, and the modal bundle stores one under "hierarchy_".
     */
    public interface HIERARCHY {
        String FIRST = "first_";
        String SECOND = "second_";
        String THIRD = "third_";
    }

    /**
     * Pops one entry per back stack entry counted at the start. The count is read once because
     * every pop lowers it. The immediate form finishes each pop before returning, so a caller such
     * as forceCallShopInfoFragment can add on top of an empty stack straight away.
     */
    public static void backToFragmentRoot(FragmentManager fm) {
        // With an empty back stack the count is 0 and nothing is popped.
        final int backStackCount = fm.getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            fm.popBackStackImmediate();
        }
    }

    public static void addInformationFragment(Context context, FragmentManager fm) {
        // Created through the manager's FragmentFactory rather than a constructor, so a custom
        // factory set on the manager is honoured.
        final NotificationPageFragment fragment = (NotificationPageFragment) fm.getFragmentFactory().instantiate(context.getClassLoader(), NotificationPageFragment.class.getName());
        // Uses the shared tag "popBackStackValidity", which the content detail screens also use,
        // so a lookup by that tag can find whichever of these screens was added last.
        addFragmentOnWithSlideUp(R.id.noFooterFragmentRoot, fm, fragment , "popBackStackValidity");
    }

    public static void addValneRioUserMeritFragment(FragmentManager fm, int containerId) {
        final FirstTourWebFragment fragment = FirstTourWebFragment.newInstance();
        addFragmentOnWithSlideUp(containerId, fm, fragment, fragment.getClass().getName());
    }

    public static void addTermsFragment(FragmentManager fm, int containerId, String termsType) {
        final ShufooBaseFragment fragment = TermsFragment.newInstance(termsType);
        addFragmentOnWithSlideUp(containerId, fm, fragment, fragment.getClass().getName());
    }

    /**
     * The permission screen is added without animation. Its tag is also the back stack name.
     */
    public static void addNotificationPermissionRequestFragment(FragmentManager fm) {
        final PermissionRequestFragment fragment = PermissionRequestFragment.notification();
        // The "Notification_" and "BT_" prefixes give the two permission screens different tags
        // even though they are the same class.
        final String tag = "Notification_" + PermissionRequestFragment.class.getName();

        fm.beginTransaction()
                .add(R.id.noFooterFragmentRoot, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public static void addBluetoothPermissionRequestFragment(FragmentManager fm) {
        final PermissionRequestFragment fragment = PermissionRequestFragment.bt();
        final String tag = "BT_" + PermissionRequestFragment.class.getName();
        fm.beginTransaction()
                .add(R.id.noFooterFragmentRoot, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Same as the three-argument overload with the flag passed as false.
     */
    public static void addFavoriteRegisterFragment(FragmentManager fm, String shopId) {
        FavoriteShopRegisterFragment fragment = FavoriteShopRegisterFragment.newInstance(shopId, false);
        String name = FavoriteShopRegisterFragment.class.getName();

        fm.beginTransaction()
                .add(R.id.noFooterFragmentRoot, fragment, name)
                .addToBackStack(name)
                .commit();
    }

    public static void addFavoriteRegisterFragment(FragmentManager fm, String shopId, boolean flg) {
        FavoriteShopRegisterFragment fragment = FavoriteShopRegisterFragment.newInstance(shopId, flg);
        String name = FavoriteShopRegisterFragment.class.getName();

        fm.beginTransaction()
                .add(R.id.noFooterFragmentRoot, fragment, name)
                .addToBackStack(name)
                .commit();
    }

    /**
     * メタ詳細を表示する. The tag names the fragment and its back stack entry; the detail reads it back
     * through getTag().
     */
    public static void addMetaDetailFragment(Activity activity, FragmentManager fm, int containerId,
                                             MetaDetailMapper.MetaContent meta, boolean onMemo, String tag) {
        // Arguments go in through a Bundle, so the fragment can read them again when the system
        // recreates it.
        final MetaDetailFragment fragment = new MetaDetailFragment();
        final Bundle args = new Bundle();
        args.putSerializable(MetaDetailFragment.KEY.META_CONTENT, meta);
        args.putBoolean(MetaDetailFragment.KEY.ON_MEMO, onMemo);
        fragment.setArguments(args);
        // The enter animation slides the detail up and the pop-exit slides it down. The exit and
        // pop-enter animations are 0, so the screen underneath does not animate.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.act_slide_in_up_enter, 0, 0, R.anim.act_slide_out_down_exit)
                .add(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Added with no custom animation; the class name serves as both tag and back stack name.
     */
    public static void addABTourFragment(FragmentManager fm) {
        fm.beginTransaction()
                .add(R.id.noFooterFragmentRoot, new ABTourWebFragment(), ABTourWebFragment.class.getName())
                .addToBackStack(ABTourWebFragment.class.getName())
                .commit();
    }

    /**
     * Takes a fragment the caller has already built and slides it in horizontally.
     */
    public static void addPassBookDetailFragment(FragmentManager fm, int containerId, ShufooBaseFragment fragment) {
        addFragmentOnWithSlide(containerId, fm, fragment, fragment.getClass().getName());
    }

    public static void addCategoryListFragment(FragmentManager fm, int containerId) {
        addFragmentOnWithSlide(containerId, fm, new CategoryListFragment(), CategoryListFragment.class.getName());
    }

    /**
     * addFragmentOn picks the animation from what the container currently shows.
     */
    public static void addMyAreaFragment(FragmentManager fm, int containerId) {
        addFragmentOn(containerId, fm, new MyAreaFragment(), MyAreaFragment.class.getName());
    }

    public static void addSetKokochiraFragment(FragmentManager fm, int containerId) {
        addFragmentOn(containerId, fm, new SetKokochiraFragment(), SetKokochiraFragment.class.getName());
    }

    /**
     * Passing a null bundle gives FavoriteEditFragment no extra arguments; compare
     * addFavoriteEditFragmentWithBundle.
     */
    public static void addFavoriteEditFragment(FragmentManager fm, int containerId) {
        FavoriteEditFragment fragment = FavoriteEditFragment.newInstance(null);
        addFragmentOn(containerId, fm, fragment, FavoriteEditFragment.class.getName());
    }

    /**
     * Unlike addFavoriteEditFragment, this always slides in from the right, whatever the container
     * currently holds.
     */
    public static void addFavoriteEditFragmentFromSetting(FragmentManager fm, int containerId) {
        FavoriteEditFragment fragment = FavoriteEditFragment.newInstance(null);
        addFragmentOnWithRightToLeftSlide(containerId, fm, fragment, FavoriteEditFragment.class.getName());
    }

    public static void addTodayChirashiSettingFragment(FragmentManager fm, int containerId) {
        addFragmentOnWithRightToLeftSlide(containerId, fm, new TodayChirashiSettingFragment(), TodayChirashiSettingFragment.class.getName());
    }

    public static void addTomorrowDeliverySettingFragment(FragmentManager fm, int containerId) {
        addFragmentOnWithRightToLeftSlide(containerId, fm, new TomorrowChirashiSettingFragment(), TomorrowChirashiSettingFragment.class.getName());
    }

    public static void addFavShopDeliverySettingFragment(FragmentManager fm, int containerId) {
        addFragmentOnWithRightToLeftSlide(containerId, fm, new FavShopDeliverySettingFragment(), FavShopDeliverySettingFragment.class.getName());
    }

    public static void addFavoriteEditFragmentWithBundle(FragmentManager fm, int containerId, Bundle bundle) {
        FavoriteEditFragment fragment = FavoriteEditFragment.newInstance(bundle);
        addFragmentOn(containerId, fm, fragment, FavoriteEditFragment.class.getName());
    }

    public static void addPassbookListFragment(FragmentManager fm, int containerId) {
        addFragmentOnWithSlide(containerId, fm, new PassbookListFragment(), PassbookListFragment.class.getName());
    }

    public static void callNotificationPageFragment(FragmentActivity act) {
        // Fragment.instantiate builds the fragment by class name; the cast assumes the class
        // extends ShufooBaseFragment, otherwise a ClassCastException is thrown.
        Fragment fragment = Fragment.instantiate(act, NotificationPageFragment.class.getName());
        addFragmentOn(act.getSupportFragmentManager(), (ShufooBaseFragment) fragment);
    }

    /**
     * 通知設定画面を開く
     */
    public static void callNoticeSettingFragment(FragmentActivity activity, Bundle bundle) {
        // The bundle becomes the fragment's arguments.
        Fragment fragment = Fragment.instantiate(activity, AllNoticeSettingFragment.class.getName(), bundle);
        addFragmentOn(activity.getSupportFragmentManager(), (ShufooBaseFragment) fragment);
    }

    public static void callShopInfoFragment(ShufooBaseFragment fragment, String shopId) {
        // Convenience overloads that fill in a null metaId and a false favorite flag.
        callShopInfoFragment(fragment, shopId, null, false);
    }

    /**
     * meta_idが必要な場合はこっち
     */
    public static void callShopInfoFragment(ShufooBaseFragment fragment, String shopId, String metaId) {
        callShopInfoFragment(fragment, shopId, metaId, false);
    }

    public static void callShopInfoFragment(ShufooBaseFragment fragment, String shopId, boolean favorite) {
        callShopInfoFragment(fragment, shopId, null, favorite);
    }

    public static void callShopInfoFragment(ShufooBaseFragment caller, String shopId, String metaId, boolean favorite) {
        // A second-level shop info screen never opens another shop info screen from itself.
        if (caller.getHierarchy().equals(HIERARCHY.SECOND) && caller instanceof ShopInfoWebFragment) {
            return;
        }

        // If a shop info screen is already visible, only a third-level caller gets through. The
        // reason is that openSecondHierarchy pops a third-level caller before it adds anything.
        if (AndroidUtil.isVisibleFragment(caller.getFragmentManager(), ShopInfoWebFragment.class) && !HIERARCHY.THIRD.equals(caller.getHierarchy())) {
            return;
        }
        String name = ShopInfoWebFragment.class.getName();
        Bundle bundle = new Bundle();
        // Argument keys are plain string literals, so any rename must match wherever
        // ShopInfoWebFragment reads its arguments.
        bundle.putString("key_name_shop_id_", shopId);
        bundle.putString("key_meta_id_", metaId);
        bundle.putBoolean("key_favorite_", favorite);
        Fragment shopInfoWebFragment = Fragment.instantiate(caller.getActivity(), name, bundle);

        // What happens next depends on the caller's level: a first-level caller adds the screen, a
        // second-level caller swaps it for the top screen, and a third-level caller pops first.
        openSecondHierarchy(caller, (ShufooBaseFragment) shopInfoWebFragment);
    }

    /**
     * Skips the hierarchy checks: it empties the back stack and then adds shop info directly above
     * the root.
     */
    public static void forceCallShopInfoFragment(FragmentActivity act, String shopId) {
        FragmentManager fm = act.getSupportFragmentManager();
        backToFragmentRoot(fm);
        String name = ShopInfoWebFragment.class.getName();
        Bundle bundle = new Bundle();
        bundle.putString("key_name_shop_id_", shopId);
        // Only the shop id is passed; metaId and favorite are left unset here.
        Fragment shopInfoWebFragment = Fragment.instantiate(act, name, bundle);

        addFragmentOn(fm, (ShufooBaseFragment) shopInfoWebFragment);
    }

    public static void callMinichiraShopDetailFragment(FragmentActivity act, String minichiraId, String shopId, String tag) {
        // Ids are put into the path with String.format and without encoding, so a null id becomes
        // the text "null".
        String url = String.format("https://www.shufoo.net/t/appwv/android/v10/timeline/%s/%s", minichiraId, shopId);
        String title = act.getString(R.string.title_timeline);
        // Timeline modals show the back button, keep the given title (titleReset false) and slide
        // up at the third level.
        callModalFragment(act, url, title, true, tag, HIERARCHY.THIRD, ModalOpenAnimation.SLIDE_IN_UP, false);
    }

    public static void callMinichiraShopListFragment(FragmentActivity act, String minichiraId, String tag) {
        String url = String.format("https://www.shufoo.net/t/appwv/android/v10/timeline/%s", minichiraId);
        String title = act.getString(R.string.title_timeline);
        callModalFragment(act, url, title, true, tag, HIERARCHY.THIRD, ModalOpenAnimation.SLIDE_IN_UP, false);
    }

    public static void callMinichiraShopListFragmentWithContentId(FragmentActivity act, String minichiraId, String contentId, String tag) {
        String url = String.format("https://www.shufoo.net/t/appwv/android/v10/timeline/%s", minichiraId);
        String title = act.getString(R.string.title_timeline);
        // The content id travels as "key_timeline_anchor", which the modal bundle stores next to
        // the URL.
        callModalFragment(act, url, title, true, tag, HIERARCHY.THIRD, ModalOpenAnimation.SLIDE_IN_UP, false, contentId);
    }

    public static void callCouponDetailFragment(FragmentActivity fragmentActivity, String shopId, String contentId, boolean isOpenBookmark) {

        String url = String.format("https://www.shufoo.net/t/appwv/android/v10/coupon/%s/%s", shopId, contentId);
        // With isOpenBookmark true, a bookmark query parameter is added; see
        // addBookmarkFlagIfNeed.
        url = addBookmarkFlagIfNeed(url, isOpenBookmark);
        // Content details pass an empty title and a hidden back button, and use the shared
        // "popBackStackValidity" tag at the third level with the AUTO animation.
        callModalFragment(fragmentActivity, url, "", false, "popBackStackValidity", HIERARCHY.THIRD);
    }

    public static void callPickupDetailFragment(FragmentActivity fragmentActivity, String shopId, String contentId, boolean isOpenBookmark) {
        String url = String.format("https://www.shufoo.net/t/appwv/android/v10/pickup/%s/%s", shopId, contentId);
        url = addBookmarkFlagIfNeed(url, isOpenBookmark);
        callModalFragment(fragmentActivity, url, "", false, "popBackStackValidity", HIERARCHY.THIRD);
    }

    public static void callEventDetailFragment(FragmentActivity fragmentActivity, String shopId, String contentId) {
        String url = String.format("https://www.shufoo.net/t/appwv/android/v10/event/%s/%s", shopId, contentId);
        callModalFragment(fragmentActivity, url, "", false, "popBackStackValidity", HIERARCHY.THIRD);
    }

    public static void callRecipeDetailFragment(FragmentActivity fragmentActivity, String detailId, boolean isOpenBookmark) {
        String url = String.format("https://www.shufoo.net/t/appwv/android/v10/recipe/%s", detailId);
        url = addBookmarkFlagIfNeed(url, isOpenBookmark);
        callModalFragment(fragmentActivity, url, "", false, "popBackStackValidity", HIERARCHY.THIRD);
    }

    public static void callModalFragmentWithSlideUp(FragmentActivity act, String url, String title, boolean backButtonVisible, String tag, String hierarchy) {
        // Same as the full overload with the slide-up animation and the title reset turned on.
        callModalFragment(act, url, title, backButtonVisible, tag, hierarchy, ModalOpenAnimation.SLIDE_IN_UP, true);
    }

    public static void callModalFragment(FragmentActivity act, String url, String title, boolean backButtonVisible, String tag) {
        // Defaults: third level, AUTO animation, title reset on.
        callModalFragment(act, url, title, backButtonVisible, tag, HIERARCHY.THIRD, ModalOpenAnimation.AUTO, true);
    }

    public static void callModalFragment(FragmentActivity act, String url, String title, boolean backButtonVisible, String tag, String hierarchy) {
        callModalFragment(act, url, title, backButtonVisible, tag, hierarchy, ModalOpenAnimation.AUTO, true);
    }

    public static void callModalFragment(FragmentActivity activity, final String url, final String title, final boolean backButtonVisible, final String tag, final String hierarchy, final ModalOpenAnimation openAnimation, final boolean titleReset) {
        // Delegates with no timeline anchor.
        callModalFragment(activity, url, title, backButtonVisible, tag, hierarchy, openAnimation, titleReset, null);
    }

        /**
         * Opens a URL as a modal web screen, or in the browser when the host is not the app's own
         * domain. The hierarchy decides whether the top entry is replaced, and the animation
         * decides how a new entry is added.
         */
        public static void callModalFragment(FragmentActivity activity, final String url, final String title, final boolean backButtonVisible, final String tag, final String hierarchy, final ModalOpenAnimation openAnimation, final boolean titleReset, String contentId) {
        try {
            // For example, a URL whose host is outside the app's domain, or a URL with no host at
            // all, leaves the app through openBrowser, and no fragment or listener is set up.
            if(!isShufooUrl(url)){
                openBrowser(activity, url);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("set_web_title_", titleReset);
            bundle.putBoolean("back_button_visible_", backButtonVisible);
            bundle.putString("hierarchy_", hierarchy);
            bundle.putString("key_title_", title);
            bundle.putString("key_url_", url);
            bundle.putString("key_timeline_anchor", contentId);

            final ShufooBaseFragment fragment = (ShufooBaseFragment) Fragment.instantiate(activity, ModalWebFragment.class.getName(), bundle);
            // At the second level the current top is popped and the modal goes into the container
            // without a footer, so only one second-level modal stays stacked. At other levels AUTO
            // defers to addFragmentOn and SLIDE_IN_UP forces the slide-up animation.
            // SLIDE_LEFT_TO_RIGHT matches none of these branches, so no fragment is added,
            // although the listener below is still registered.
            if (HIERARCHY.SECOND.equals(hierarchy)) {
                TransitionHelper.popAndAddFragmentOn(activity.getSupportFragmentManager(), fragment, tag);
            } else if (openAnimation == ModalOpenAnimation.AUTO) {
                TransitionHelper.addFragmentOn(activity.getSupportFragmentManager(), fragment, tag);
            } else if (openAnimation == ModalOpenAnimation.SLIDE_IN_UP) {
                TransitionHelper.addFragmentOnWithSlideUp(activity.getSupportFragmentManager(), fragment, tag);
            }

            // A new listener is registered on every call. It ignores every back stack change until
            // the stack is empty; then it calls loadJSTrack on each web fragment still attached
            // and removes itself. Listeners from several calls each remove themselves when that
            // happens.
            activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    final FragmentManager fm = activity.getSupportFragmentManager();
                    // Any non-empty stack means a screen above the root is still open, so the
                    // listener stays registered.
                    if (fm.getBackStackEntryCount() != 0) return;
                    for (Fragment f : fm.getFragments()) {
                        if (f == null) continue;

                        if (Constants.isDebug) {
                            Log.d("calling modal", f.toString());
                        }
                        if (f instanceof ShufooBaseWebFragment) ((ShufooBaseWebFragment) f).loadJSTrack();
                    }

                    activity.getSupportFragmentManager().removeOnBackStackChangedListener(this);
                }
            });
        } catch (NullPointerException e) {
            // do nothing
        }
    }

    public static void callKokochiraListFragment(ShufooBaseFragment caller) {
        Fragment kokochiraListFragment = Fragment.instantiate(caller.getActivity(), KokochiraMessageListFragment.class.getName());
        // Uses the caller's hierarchy to choose between adding, replacing, or popping first and
        // then adding.
        openSecondHierarchy(caller, (ShufooBaseFragment) kokochiraListFragment);
    }

    /**
     * Adds the message list directly, with no hierarchy checks.
     */
    public static void forceCallKokochiraListFragment(FragmentActivity act) {
        Fragment f = Fragment.instantiate(act, KokochiraMessageListFragment.class.getName());
        addFragmentOn(act.getSupportFragmentManager(), (ShufooBaseFragment) f);
    }

    public static void callKokochiraDetailWebFragment(FragmentActivity act, String tag) {
        FragmentManager fm = act.getSupportFragmentManager();
        // If an entry with this tag is already on the back stack, the existing detail's execute()
        // runs and the top entry is popped instead of a second copy being added. popBackStack
        // removes whatever entry is on top, which is not necessarily the tagged one.
        if (AndroidUtil.checkBackStackEntry(fm, tag)) {
            KokochiraDetailWebFragment fragment = (KokochiraDetailWebFragment) fm.findFragmentByTag(tag);
            fragment.execute();
            fm.popBackStack();
            return;
        }

        Fragment f = Fragment.instantiate(act, KokochiraDetailWebFragment.class.getName());
        addFragmentOn(act.getSupportFragmentManager(), (ShufooBaseFragment) f, tag);
    }

    public static void callSettingFragment(ShufooBaseFragment fragment) {
        FragmentActivity act = fragment.getActivity();
        Fragment f = Fragment.instantiate(act, SettingFragment.class.getName());
        // A null tag makes the add helper use the class name as tag and back stack name.
        addFragmentOnWithRightToLeftSlide(R.id.noFooterFragmentRoot, act.getSupportFragmentManager(), (ShufooBaseFragment) f, null);
    }

    public static void callShufooServiceInfoFragment(ShufooBaseFragment fragment) {
        FragmentActivity act = fragment.getActivity();
        final ShufooServiceInfoFragment serviceInfoFragment = ShufooServiceInfoFragment.newInstance();
        addFragmentOnWithRightToLeftSlide(R.id.noFooterFragmentRoot, act.getSupportFragmentManager(), serviceInfoFragment, null);
    }

    public static void callSettingRootFragment(ShufooBaseFragment fragment) {
        FragmentActivity act = fragment.getActivity();
        Fragment f = Fragment.instantiate(act, SettingRootFragment.class.getName());
        // Root settings slide in from the left, the opposite direction to callSettingFragment.
        addFragmentOnWithLeftToRightSlide(R.id.noFooterFragmentRoot, act.getSupportFragmentManager(), (ShufooBaseFragment) f, null);
    }


    /**
     * Setting pages that callSettingContents maps to URLs.
     */
    public enum SettingContents {
        STATEMENT
        , INTRO//アプリ紹介
        , GUIDELINE//使い方ガイド
        , HELP
        , AGREEMENT//使用許諾契約
        , CONTACT//問い合わせフォーム
        , MYMEMMODIFY//会員情報変更
    }

    public static void callSettingContents(ShufooBaseFragment fragment, SettingContents contents) {
        // Opened as a step from settings: the back button is forced visible and the page slides in
        // from the right.
        callSettingContents(fragment, contents, false);
    }

    public static void callSettingContentsDirect(ShufooBaseFragment fragment, SettingContents contents) {
        // Opened directly, for example from a scheme: no forced back button, and the add animation
        // follows addFragmentOn.
        callSettingContents(fragment, contents, true);
    }

    private static void callSettingContents(ShufooBaseFragment fragment, SettingContents contents, boolean direct) {
        FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
        String url;
        FragmentActivity act = fragment.getActivity();
        // STATEMENT, INTRO, GUIDELINE and HELP use fixed URLs. AGREEMENT, CONTACT and MYMEMMODIFY
        // are built by WebTransitionUtil from string resources. The default branch reuses the HELP
        // page.
        switch (contents) {
            case STATEMENT:
                url = "https://www.shufoo.net/contents/appli_shufoo/v10/statement/index.html";
                break;
            case INTRO:
                url = "https://romantic-swing-f23.notion.site/2c5ca52b3ac5497295666b1cd67c32b7";
                break;
            case GUIDELINE:
                url = "https://romantic-swing-f23.notion.site/bbadab57a342478da31a607fc11913f6";
                break;
            case HELP:
                url = "https://romantic-swing-f23.notion.site/bf0525482ee24772ad17f538b62f922d";
                break;
            case AGREEMENT:
                url = WebTransitionUtil.getWebTransitionUrl(act, act.getString(R.string.otheragree));
                break;
            case CONTACT:
                url = WebTransitionUtil.getWebTransitionUrl(act, act.getString(R.string.othercontact));
                break;
            case MYMEMMODIFY:
                url = WebTransitionUtil.getWebTransitionUrl(act, act.getString(R.string.mymemmodify));
                break;
            default:
                url = "https://romantic-swing-f23.notion.site/bf0525482ee24772ad17f538b62f922d";
                break;
        }

        // The fixed INTRO, GUIDELINE and HELP pages sit on a host outside the app's domain, so
        // these open in the browser. STATEMENT stays in-app, and the generated URLs stay in-app
        // only if their host passes the same check.
        if(!isShufooUrl(url)){
            openBrowser(act, url);
            return;
        }

        Bundle bundle = new Bundle();
        // The back button is forced on only for the indirect, settings-driven route.
        bundle.putBoolean("force_back_button_visible", !direct);
        bundle.putString("hierarchy_", HIERARCHY.THIRD);
        bundle.putString("key_url_", url);

        String name = ModalWebFragment.class.getName();
        ClassLoader classLoader = act.getClassLoader();
        // Built through the manager's FragmentFactory. The arguments are attached afterwards with
        // setArguments, before the fragment is added.
        Fragment contentsFragment = fm.getFragmentFactory().instantiate(classLoader, name);
        // Gives the bundle the fragment class's loader, so the values in it can be unmarshalled
        // with that loader.
        bundle.setClassLoader(contentsFragment.getClass().getClassLoader());
        contentsFragment.setArguments(bundle);
        if (direct)
            addFragmentOn(fm, (ShufooBaseFragment) contentsFragment);
        else
            addFragmentOnWithRightToLeftSlide(fm, (ShufooBaseFragment) contentsFragment);
    }

    /**
     * Same target as callNoticeSettingFragment(FragmentActivity, Bundle) but with no arguments,
     * sliding in from the left inside the container without a footer.
     */
    public static void callNoticeSettingFragment(ShufooBaseFragment fragment) {
        FragmentActivity act = fragment.getActivity();
        Fragment f = Fragment.instantiate(act, AllNoticeSettingFragment.class.getName());
        addFragmentOnWithLeftToRightSlide(R.id.noFooterFragmentRoot, act.getSupportFragmentManager(), (ShufooBaseFragment) f, null);
    }

    /**
     * Handles a query-like page name and returns true only when it opened a screen. Example:
     * "page=notice" splits on "&" into one part, and splitting that on "=" with limit -1 gives
     * "notice", so the notice settings open and true is returned. "page=help&x=1" has two parts
     * and returns false. The first part must contain "=", otherwise index 1 does not exist.
     */
    public static boolean handlePageScheme(String pageName, ShufooBaseFragment fragment) {

        String[] array = pageName.split("&");
        // The limit of -1 keeps trailing empty strings, so "page=" yields an empty page name and
        // the method returns false instead of throwing.
        String page = array[0].split("=", -1)[1];
        int size = array.length;
        if (size == 1) {
            switch (page) {
                case "notice":
                    callNoticeSettingFragment(fragment);
                    return true;
                case "help":
                    callSettingRootFragment(fragment);
                    return true;
            }
        }

        return false;
    }

    /**
     * 呼び出し元の階層に応じて2階層目の画面を開く
     *
     * @param caller        呼び出し元（HIERARCHY.FIRST / HIERARCHY.SECOND / HIERARCHY.THIRD）
     * @param destination   開く画面
     */
    private static void openSecondHierarchy(ShufooBaseFragment caller, ShufooBaseFragment destination) {
        // Caller's level decides the operation: first level adds on top, second level pops the top
        // and adds, third level pops and then adds only if no back stack entry is named after the
        // destination class. Any other value does nothing. A null hierarchy throws a
        // NullPointerException from the string switch.
        FragmentManager fm = caller.getActivity().getSupportFragmentManager();
        String hierarchy = caller.getHierarchy();

        switch(hierarchy) {
            case HIERARCHY.FIRST:
                addFragmentOn(fm, destination);
                break;
            case HIERARCHY.SECOND:
                popAndAddFragmentOn(fm, destination);
                break;
            case HIERARCHY.THIRD:
                fm.popBackStack();
                // The check goes by class name, which matches entries added with a null tag, since
                // those default to the class name.
                if (!AndroidUtil.checkBackStackEntry(fm, destination.getClass().getName()))
                    addFragmentOn(fm, destination);
                break;
        }
    }

    private static void openThirdHierarchy(ShufooBaseFragment caller, ShufooBaseFragment destination) {
        FragmentManager fm = caller.getActivity().getSupportFragmentManager();
        String hierarchy = caller.getHierarchy();
        // FIRST has no body and falls through into SECOND, so both levels simply add. A
        // third-level caller has its screen replaced.
        switch(hierarchy) {
            case HIERARCHY.FIRST:

            case HIERARCHY.SECOND:
                addFragmentOn(fm, destination);
                break;
            case HIERARCHY.THIRD:
                popAndAddFragmentOn(fm, destination);
                break;
        }
    }

    /**
     * 上のFragmentを入れ替える
     */
    private static void popAndAddFragmentOn(FragmentManager fm, ShufooBaseFragment baseFragment, String tag) {
        // This overload targets the container without a footer and keeps the given tag.
        popAndAddFragmentOn(R.id.noFooterFragmentRoot, fm, baseFragment, tag);
    }

    private static void popAndAddFragmentOn(FragmentManager fm, ShufooBaseFragment baseFragment) {
        // This overload targets the base container instead, with a null tag, so the class name
        // becomes the tag.
        popAndAddFragmentOn(R.id.baseFragmentRoot, fm, baseFragment, null);
    }

    /**
     * popBackStack only queues the pop. It still runs before the add transaction committed next,
     * because both are executed in the order they were enqueued.
     */
    private static void popAndAddFragmentOn(int containerId, FragmentManager fm, ShufooBaseFragment baseFragment, String tag) {
        fm.popBackStack();
        addFragmentOn(containerId, fm, baseFragment, tag);
    }

    private static void addFragmentOn(FragmentManager fm, ShufooBaseFragment baseFragment) {
        // Default container for the shorter overloads.
        addFragmentOn(R.id.noFooterFragmentRoot, fm, baseFragment, null);
    }

    private static void addFragmentOn(FragmentManager fm, ShufooBaseFragment baseFragment, String tag) {
        addFragmentOn(R.id.noFooterFragmentRoot, fm, baseFragment, tag);
    }

    private static void addFragmentOnWithSlideUp(FragmentManager fm, ShufooBaseFragment baseFragment, String tag) {
        addFragmentOnWithSlideUp(R.id.noFooterFragmentRoot, fm, baseFragment, tag);
    }

    /**
     * Animation choice: if the container currently shows the AB tour, the new screen slides up.
     * Otherwise a FavoriteEditFragment slides in horizontally and everything else slides up.
     */
    private static void addFragmentOn(int containerId, FragmentManager fm, ShufooBaseFragment baseFragment, String tag) {
        Fragment currentFragment = fm.findFragmentById(containerId);
        if (currentFragment instanceof ABTourWebFragment){
            addFragmentOnWithSlideUp(containerId, fm, baseFragment, tag);
        }else if (baseFragment instanceof FavoriteEditFragment){
            addFragmentOnWithSlide(containerId, fm, baseFragment, tag);
        }else{
            addFragmentOnWithSlideUp(containerId, fm, baseFragment, tag);
        }
    }

    private static void addFragmentOnWithSlideUp(int containerId, FragmentManager fm, ShufooBaseFragment baseFragment, String tag) {
        final String name = baseFragment.getClass().getName();
        // A null tag becomes the class name. The same string names the back stack entry, so
        // lookups by class name can find it.
        tag = (tag == null) ? name : tag;
        fm.beginTransaction()
                .setCustomAnimations(R.anim.act_slide_in_up_enter, 0, 0, R.anim.act_slide_out_down_exit)
                .add(containerId, baseFragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    private static void addFragmentOnWithSlide(int containerId, FragmentManager fm, ShufooBaseFragment baseFragment, String tag) {
        final String name = baseFragment.getClass().getName();
        tag = (tag == null) ? name : tag;
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .add(containerId, baseFragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    private static void addFragmentOnWithRightToLeftSlide(FragmentManager fm, ShufooBaseFragment fragment) {
        // Right-to-left slide into the container without a footer, tagged by class name.
        addFragmentOnWithRightToLeftSlide(R.id.noFooterFragmentRoot, fm, fragment, null);
    }

    private static void addFragmentOnWithLeftToRightSlide(int containerId, FragmentManager fm, ShufooBaseFragment baseFragment, String tag) {
        final String name = baseFragment.getClass().getName();
        tag = (tag == null) ? name : tag;
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left)
                .add(containerId, baseFragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    private static void addFragmentOnWithRightToLeftSlide(int containerId, FragmentManager fm, ShufooBaseFragment baseFragment, String tag) {
        final String name = baseFragment.getClass().getName();
        tag = (tag == null) ? name : tag;
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .add(containerId, baseFragment, tag)
                .addToBackStack(tag)
                .commit();
    }


    /**
     * ブラウザでURLを開く
     */
    public static void openBrowser(Context context, String url){
        // Errors are split by kind. A NullPointerException is ignored. Any other exception, for
        // example no app able to handle the view intent, is sent to Crashlytics together with the
        // URL, so the app does not crash.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent();
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch(NullPointerException e){
            //nullの場合は無視
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().log(url);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Starts the viewer from the fragment so the result comes back to that fragment under
     * REQ_CODE_VIEWER. The two flags are always false here.
     */
    public static void callViewer(Fragment fragment, Activity act, APIContents contents) {
        Intent intent = new Intent(act, ViewerActivity.class);
        intent.putExtra("APIContents", contents);
        intent.putExtra("listloopflg", false);
        intent.putExtra("from_calendar_flg", false);
        fragment.startActivityForResult(intent, REQ_CODE_VIEWER);
    }

    /**
     * Receives the loaded contents once the viewer can be shown.
     */
    public interface ViewerCallListener {
        void willCallViewer(APIContents contents);
    }

    /**
     * Adds a cancel callback for the retry, error and expiry paths.
     */
    public interface ViewerCallListener2 extends ViewerCallListener {
        void onCancel();
    }

    /**
     * Wraps a plain listener in a ViewerCallListener2 whose onCancel does nothing, so that
     * cancellations are dropped.
     */
    public static void callViewer(final Activity context, final String chirashiId, final String shopId, boolean isConentId, final ViewerCallListener viewerCallListener) {
        callViewer(context, chirashiId, shopId, isConentId, new ViewerCallListener2() {
            @Override
            public void willCallViewer(APIContents contents) {
                viewerCallListener.willCallViewer(contents);
            }
            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Same adaptation for a flyer that is already loaded.
     */
    public static void callViewer(final Activity context, final Chirashi chirashi, final ViewerCallListener viewerCallListener) {
        callViewer(context, chirashi, new ViewerCallListener2() {
            @Override
            public void willCallViewer(APIContents contents) {
                viewerCallListener.willCallViewer(contents);
            }
            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Loads the shop asynchronously and looks for the flyer whose content id (when isConentId is
     * true) or id equals chirashiId. The first match goes on to the Chirashi overload. If there is
     * no match, an error dialog calls onCancel from its button. A load error, or a null chirashi_,
     * brings up a retry dialog that repeats this whole call, or calls onCancel.
     */
    public static void callViewer(final Activity context, final String chirashiId, final String shopId, boolean isConentId, final ViewerCallListener2 viewerCallListener) {

        final APIShop api;
        try {
            api = new APIShop(context, (apiShop, ex) -> {

                if (ex == null && apiShop.chirashi_ != null){
                    Chirashi chirashi = null;
                    for (Chirashi c : apiShop.mChirashiList){
                        // The flag picks which field is compared, for example contentId_ when
                        // isConentId is true. The loop stops at the first equal value.
                        if ((isConentId ? c.contentId_ : c.id_).equals(chirashiId)) {
                            chirashi = c;
                            break;
                        }
                    }
                    if (chirashi != null){
                        TransitionHelper.callViewer(context, chirashi, viewerCallListener);
                    }else{
                        //当該チラシがなかった
                        Common.showErrorNoTitle(context, context.getString(R.string.error_data), false,
                                (dialog, which) -> viewerCallListener.onCancel());
                    }
                }else{
                    Common.showRetry(context, false,
                            (dialog, which) -> callViewer(context, chirashiId, shopId, isConentId, viewerCallListener), (dialog, which) -> viewerCallListener.onCancel());
                }
            }, shopId, chirashiId, 37);
            // The callback runs only after start() has finished the request.
            api.start();
        } catch (MalformedURLException e) {
            // If the request URL cannot be built, the listener is cancelled straight away and no
            // dialog is shown.
            viewerCallListener.onCancel();
        }
    }

    /**
     * Loads the flyer's contents and hands them to willCallViewer. This method does not start the
     * viewer itself; the listener decides what to do with the contents, such as passing them to
     * callViewer(Fragment, Activity, APIContents).
     */
    public static void callViewer(final Activity context, final Chirashi chirashi, final ViewerCallListener2 viewerCallListener) {

        APIContents contents;
        try {
            contents = new APIContents(new ChirashiViewHolder() {
                @Override
                public void onChirashiTimeOver() {

                    // An expired flyer gets a message dialog. Both the close button and any other
                    // dismissal reach the dismiss listener, so onCancel runs once per dialog.
                    AlertDialog aDialog = new AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.message_invalid))
                            .setOnDismissListener(dialog -> {
                                if (viewerCallListener != null) viewerCallListener.onCancel();
                            })
                            .setPositiveButton(context.getString(R.string.button_name_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    aDialog.show();
                    // The shown dialog is also passed to DialogLogic.addReference.
                    DialogLogic.addReference(aDialog);
                }

                @Override
                public void contentsDidLoad(Object sender, Exception ex, Object param) {
                    if (ex != null) {
                        // A load error offers a retry, which restarts this method with the same
                        // flyer, or a cancel that calls onCancel.
                        Common.showRetry(context, false,
                                (dialog, which) -> callViewer(context, chirashi, viewerCallListener), (dialog, which) -> viewerCallListener.onCancel());
                    } else {
                        //contentsあるのでViewer起動
                        APIContents contents = (APIContents) sender;
                        viewerCallListener.willCallViewer(contents);
                    }
                }
            }, chirashi);
            contents.start();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            viewerCallListener.onCancel();
        }
    }

    /**
     * Returns the class name of the first attached ShufooBaseFragment that reports the second
     * level, in the order getFragments() lists them. Returns null when the manager is null or when
     * no fragment matches.
     */
    public static String getAddedInSecondFragmentName(FragmentManager fm) {

        if (fm == null){
            if (Constants.isDebug) Log.d(PRE, "getAddedInSecondFragmentName: args FragmentManager is null");
            return null;
        }
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null) return null;

        for(Fragment f : fragments) {
            if (f == null) continue;
            if (!(f instanceof ShufooBaseFragment)) continue;
            if (((ShufooBaseFragment) f).getHierarchy().equals(HIERARCHY.SECOND)) {
                return f.getClass().getName();
            }
        }

        return null;
    }

    /**
     * スキームで指定された画面をタブを無視して開く
     */
    public static void openSchemeIgnoreTabs(BaseFragmentActivity act, ShufooBaseFragment fragment){
        // Does anything only while the intent's "scheme" extra is true. Each handler that opens a
        // screen sets the extra to false, so later calls with the same intent do nothing.
        if(!act.getIntent().getBooleanExtra("scheme", false)) return;
        // The kokochira handler runs first. openSettings does not look at the flag again, but a
        // kokochira URL matches none of its branches.
        openKokochira(act, fragment);
        openSettings(act, fragment);
    }

    private static void openKokochira(BaseFragmentActivity act, ShufooBaseFragment fragment){
        Intent intent = act.getIntent();
        String url = intent.getStringExtra("key_url_");
        // Only a URL that does not start with "set" and contains "kokochira" opens the message
        // list.
        if(url == null) return;
        if (url.startsWith("set")) return;
        if (!url.contains("kokochira")) return ;
        // When isBefore4_3 is true the scheme is used up without opening anything.
        if (Common.isBefore4_3){
            intent.putExtra("scheme", false);
            return;
        }
        TransitionHelper.callKokochiraListFragment(fragment);
        intent.putExtra("scheme", false);
    }


    /**
     * Branches are tried in order: a "set" prefix switches tabs, then exact matches on "help" and
     * "notice", then the "other" pages opened directly. A URL matching none of these leaves the
     * "scheme" extra true.
     */
    private static void openSettings(BaseFragmentActivity act, ShufooBaseFragment fragment){
        Intent intent = act.getIntent();
        String url = intent.getStringExtra("key_url_");
        if(url == null) return;

        if (url.startsWith("set")) {
            WebTransitionUtil.changeTab(act, url);
            intent.putExtra("scheme", false);
            return;
        }

        if (url.equals("help")) {
            TransitionHelper.callSettingRootFragment(fragment);
            intent.putExtra("scheme", false);
            return;
        }

        if (url.equals("notice")){
            TransitionHelper.callNoticeSettingFragment(fragment);
            intent.putExtra("scheme", false);
            return;
        }

        if (url.startsWith("other")){
            switch(url){
                case "othercontact":
                    TransitionHelper.callSettingContentsDirect(fragment, SettingContents.CONTACT); //問い合わせフォーム
                    intent.putExtra("scheme", false);
                    return;
                case "otheragree":
                    TransitionHelper.callSettingContentsDirect(fragment, SettingContents.AGREEMENT);//使用許諾契約
                    intent.putExtra("scheme", false);
                    return;
            }
        }
    }

    private static boolean isShufooUrl(String url) {
        // Uri.parse gives a null host for strings without a scheme and authority, and such URLs
        // are treated as outside the app.
        String host = Uri.parse(url).getHost();
        // Lowercasing with Locale.ROOT makes an uppercase host match no matter what the device's
        // locale is. The suffix starts with a dot, so the bare domain without a subdomain does not
        // match.
        return host != null && host.toLowerCase(Locale.ROOT).endsWith(".shufoo.net");
    }

    private static String addBookmarkFlagIfNeed(String baseUrl, boolean isOpenBookmark){
        if(!isOpenBookmark) return baseUrl;
        // Adds bookmark=1 to the query, for example a recipe URL with no query becomes the same
        // URL followed by "?bookmark=1". An existing query gets "&bookmark=1" appended instead.
        return Uri.parse(baseUrl).buildUpon().appendQueryParameter("bookmark", "1").toString();
    }

    /**
     * Animation choices for callModalFragment; SLIDE_LEFT_TO_RIGHT is not one of the branches
     * handled there.
     */
    public enum ModalOpenAnimation {
        SLIDE_IN_UP, AUTO,
        SLIDE_LEFT_TO_RIGHT,
    }
}
