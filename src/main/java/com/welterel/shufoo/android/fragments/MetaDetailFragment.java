/*
 * Shows one content item taken from the fragment arguments, whether an event, a viewer link, a
 * coupon or a product/net-shop item, and lets the user add it to a local memo store, open its URL,
 * open a viewer or use a coupon. onActivityCreated builds a MetaDetailLogic from the arguments,
 * renders the layout from the content, and for coupons starts an asynchronous chain of logic
 * calls. Results come back through the single listener field. That listener reveals coupon
 * buttons, stores the coupon state on the use button, and moves through upper-limit check,
 * favorite registration, a confirm dialog and usage registration. The fragment tag serves as the
 * shop code for memo lookup, logic and analytics, and analytics calls are spread along each path.
 */
package com.welterel.shufoo.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.widget.NestedScrollView;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.CallingModalActivity;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.api.APICouponBase;
import com.welterel.shufoo.android.api.mapper.MetaDetailMapper;
import com.welterel.shufoo.android.dao.MetaMemoDao;
import com.welterel.shufoo.android.dao.impl.MetaMemoDaoImpl2;
import com.welterel.shufoo.android.entities.MetaMemo;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.MetaDetailLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.AALogger;
import com.welterel.shufoo.android.util.AFLogger;
import com.welterel.shufoo.android.util.DateUtil;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.viewer.TrimController;
import com.welterel.shufoo.android.viewer.ViewerActivity;
import com.welterel.shufoo.android.viewparts.MetaImageView;

import java.util.Hashtable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The fragment handles clicks for every button wired in initViews, and its tag string is passed
 * wherever a shop code or client id is needed, so it must be added with that code as its tag.
 */
public class MetaDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * These are argument keys read in onActivityCreated and the saved-state key for the one-shot
     * log flag. META_CONTENT is also reused as the extra name in the outgoing broadcast.
     */
    public interface KEY {
        String META_CONTENT = "arg__";
        String META_POSITION = "meta_position";
        String META_SOURCE = "meta_source";
        String ON_MEMO = "on_memo__";
        String SAVE_COUPON_OPEN_LOG_SEND = "save_coupon_open_log_send";
    }


    /**
     * This is assigned in onActivityCreated only after the view has been rendered, and it stays
     * null when the arguments carry no content.
     */
    private MetaDetailMapper.MetaContent mMetaContent;
    /**
     * Position and source are read from the arguments only when the content has an id, and are
     * passed to AALogger when a coupon detail is logged as opened.
     */
    private String mMetaPosition;
    private String mMetaSource;
    /**
     * When true, the add-to-memo buttons are hidden, and the open log uses link type "15" instead
     * of "16".
     */
    private boolean mOnMemo;
    /**
     * This is created in onActivityCreated, and most helpers below dereference it without a null
     * check.
     */
    private MetaDetailLogic mMetaDetailLogic;
    /**
     * Starts true and is cleared after the first coupon-open log. It is saved in
     * onSaveInstanceState, so a recreated fragment does not log the same opening again.
     */
    private boolean mCouponOpenLogSend = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.meta_detail_view, container, false);
        // Only listeners are wired here. Content is filled in later in onActivityCreated, once the
        // arguments and getView() are available.
        initViews(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persists the one-shot flag so the coupon-open log is not repeated after recreation.
        outState.putBoolean(KEY.SAVE_COUPON_OPEN_LOG_SEND, mCouponOpenLogSend);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // A missing key restores the initial true.
            mCouponOpenLogSend = savedInstanceState.getBoolean(KEY.SAVE_COUPON_OPEN_LOG_SEND, true);
        }

        // Without arguments the inflated layout is left as it is and no logic object is created.
        if (getArguments() == null) return;

        Bundle args = getArguments();
        // The content arrives as a Serializable. If it is absent, the method returns before any
        // logic object exists.
        MetaDetailMapper.MetaContent content = (MetaDetailMapper.MetaContent) args.getSerializable(KEY.META_CONTENT);
        mOnMemo = args.getBoolean(KEY.ON_MEMO, false);
        if (content == null) {
            return;
        }

        // The tag is handed to the logic as the shop identifier, and the listener must be set
        // before any coupon call is made.
        mMetaDetailLogic = new MetaDetailLogic(content, getTag());
        mMetaDetailLogic.setListener(mMetaDetailLogicListener);
        // This must run after mMetaDetailLogic is assigned, because setMetaData reads the shop
        // name and date parts from it. It renders from the local content, not from the field.
        reflectMetaDataOnView(content, getView(), mOnMemo);

        mMetaContent = content;
        // With no id, no open log is sent, and position and source stay null.
        if (mMetaContent.id != null) {
            mMetaPosition = args.getString(KEY.META_POSITION, null);
            mMetaSource = args.getString(KEY.META_SOURCE, null);
            // For coupons this returns without logging; their open log is sent later in
            // onCouponStateChanged, once the state is known.
            deliverSiteCatalystLogMetaDetailOpen(getTag(), content);
        }

        // Only coupons start the chain: favorite-shop check, then, if the shop is a favorite,
        // usage fetch.
        if (mMetaContent != null && mMetaContent.type.equals("coupon")) {
            /* お気に入り店舗チェック */
            checkFavShopOr();
        }
    }

    /**
     * Each callback first checks getActivity() and getView(), because results can arrive after the
     * fragment has been detached or its view destroyed.
     */
    private MetaDetailLogic.Listener mMetaDetailLogicListener = new MetaDetailLogic.Listener() {

        @Override
        public void onRegisterCouponUsage(@NotNull String status, @Nullable String errorMessage) {

            if (getActivity() == null || getView() == null) return;

            Logger.debug("onRegisterCouponUsage status: " + status);
            // An NG status stops here, and the error message is not shown.
            if (isNg(status)) return;

            // The dialog content is built from the state the logic holds after registration.
            DialogFragment fragment = CouponConfirmDialog.newInstance(mMetaDetailLogic.generateCouponConfirmInfo());
            if (getFragmentManager() != null) {
                // The detail is hidden, not removed, so it stays on the back stack under the
                // confirm dialog shown on the same manager.
                getFragmentManager().beginTransaction().hide(MetaDetailFragment.this)
                        .commit();
                fragment.show(getFragmentManager(), "CouponConfirmDialog");
            }
        }

        @Override
        public void onError(@Nullable Exception e, @NonNull MetaDetailLogic.Where where) {

            // Only calls that fail with an exception get a retry dialog. A null exception is
            // ignored.
            if (e == null || getActivity() == null) return;

            // The first listener just dismisses the dialog. The second reruns the step named by
            // where. For example, a failure reported as OnFetchCouponUsage calls fetchCouponUsage
            // again. A where value not listed makes retry do nothing.
            Common.showRetry(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (where == MetaDetailLogic.Where.OnCheckFavShopOr) {
                        checkFavShopOr();
                    } else if (where == MetaDetailLogic.Where.OnFetchCouponUsage) {
                        fetchCouponUsage();
                    } else if (where == MetaDetailLogic.Where.OnFetchCouponUpperLimitReached) {
                        fetchCouponUpperLimitReached();
                    } else if (where == MetaDetailLogic.Where.OnRegisterCouponUsage) {
                        registerCouponUsage();
                    }
                }
            });
        }

        @Override
        public void onCheckFavShopOr(@Nullable MetaDetailLogic.FavoriteShop shop) {

            // The chain continues only for YES. Any other value, including null, leaves the coupon
            // buttons hidden as reflectMetaDataOnView set them.
            if (getActivity() == null || getView() == null) return;

            /* お気に入り店舗なら利用状況を取得する */
            if (shop == MetaDetailLogic.FavoriteShop.YES) fetchCouponUsage();
        }

        @Override
        public void onFetchCouponUsage(@NotNull MetaDetailLogic.CouponState couponState,
                                       @NotNull String status, @Nullable String errorMessage) {

            if (getActivity() == null || getView() == null) return;

            // On NG or UNKNOWN the button tag stays unset, so handleMetaUseCoupon ignores later
            // taps.
            if (isNg(status) || couponState == MetaDetailLogic.CouponState.UNKNOWN) return;
            // The state is stored on the button itself and read back by handleMetaUseCoupon when
            // the button is tapped.
            getView().findViewById(R.id.metaUseCouponButton).setTag(couponState);
        }

        @Override
        public void onAddFavorite() {

            if (getActivity() == null || getView() == null) return;

            // After a favorite is added, usage is fetched again so the coupon state and buttons
            // can be refreshed.
            fetchCouponUsage();
        }

        @Override
        public void onFetchCouponUpperLimitReached(@NotNull MetaDetailLogic.Reached reached,
                                                   @NotNull String status, @Nullable String errorMessage) {

            if (getActivity() == null || getView() == null) return;

            if (isNg(status) || reached == MetaDetailLogic.Reached.UNKNOWN) return;

            // When the limit is reached, the dialog is shown and the detail is popped without
            // sending a close log.
            if (reached.equals(MetaDetailLogic.Reached.YES)) {
                Logger.debug("coupon upper limit reached!");
                showUpperLimitReachedErrorDialog();
                finish(false);
                return;
            }

            // Both the add-favorite and use-coupon buttons arrive here through the same limit
            // check. Visibility decides the next step: if add-favorite is visible, the favorite is
            // registered; otherwise the use confirmation is shown.
            if (getView().findViewById(R.id.addFavoriteButton).getVisibility() == View.VISIBLE) {
                addFavorite();
            } else {
                // The dialog is shown on the child manager so that its getParentFragment() returns
                // this fragment, which the agree button depends on.
                new CouponUseConfirmDialog()
                        .show(getChildFragmentManager(), "CouponUseConfirmDialog");
            }
        }

        @Override
        public void onCouponStateChanged(@Nullable MetaDetailLogic.CouponState couponState) {

            if (getActivity() == null || getView() == null || couponState == null) return;

            // Every coupon widget is reset to GONE first, so only those for the new state become
            // visible, even when the state changes more than once.
            View view = getView();
            /* coupon feature */
            UiHelper.safeSetVisibility(view, R.id.addFavoriteButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaFavInfo, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaUsedCouponButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaCouponCloseButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaMemo3, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaUseCouponButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaAddButtonOnCoupon, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.couponUsedMask, View.GONE);

            changeCouponButtons(view, couponState);
            // The tag check is needed because the log is keyed by shop code. The flag is cleared
            // before sending, so only the first state change logs.
            if (mCouponOpenLogSend && getTag() != null) {
                /* ログは一度だけ送る */
                mCouponOpenLogSend = false; // flag off
                deliverSiteCatalystByCouponOpen();
            }
        }

        // equals is called on the constant, so a null status is treated as not NG.
        private boolean isNg(String status) {
            return APICouponBase.Status.NG.getV().equals(status);
        }

        private void changeCouponButtons(View view, MetaDetailLogic.CouponState couponState) {
            // States without a case here, such as UNKNOWN, leave every coupon widget hidden.
            switch (couponState) {
                case ADD_FAVORITE:
                    UiHelper.safeSetVisibility(view, R.id.metaMemo3, View.VISIBLE);
                    UiHelper.safeSetVisibility(view, R.id.addFavoriteButton, View.VISIBLE);
                    UiHelper.safeSetVisibility(view, R.id.metaFavInfo, View.VISIBLE);
                    break;

                case AVAILABLE:
                    UiHelper.safeSetVisibility(view, R.id.metaMemo3, View.VISIBLE);
                    UiHelper.safeSetVisibility(view, R.id.metaUseCouponButton, View.VISIBLE);
                    // Inside the memo context the add-to-memo button stays hidden even for an
                    // available coupon.
                    if (!mOnMemo) {
                        UiHelper.safeSetVisibility(view, R.id.metaAddButtonOnCoupon, View.VISIBLE);
                    }
                    break;

                case UNAVAILABLE:
                    UiHelper.safeSetVisibility(view, R.id.metaCouponCloseButton, View.VISIBLE);
                    // The used-coupon stamp is laid out later, after the views have been measured.
                    visibleMask(view);
                    // Raises the lower buttons above the mask layer so they stay visible and
                    // tappable.
                    view.findViewById(R.id.metaLowerButtons).bringToFront();
                    break;
            }
        }

        private void visibleMask(final View root) {
            if (root == null) {
                return;
            }
            // Runs 300 ms later on the main thread; the heights read inside are those measured at
            // that moment. By then the detail may be closed or its activity gone, and it does nothing.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getView() == null) return;

                    NestedScrollView scrollView = (NestedScrollView) root.findViewById(R.id.scrollView);
                    // Scrolls to the top so the stamp position, computed from the scroll view's
                    // top, lines up with the image.
                    scrollView.scrollTo(0, 0);

                    ImageView maskImage = new ImageView(getActivity());
                    RelativeLayout layout = (RelativeLayout) root.findViewById(R.id.couponUsedMask);
                    // Old stamps are cleared so that repeated calls do not stack several stamp
                    // images.
                    layout.removeAllViews();
                    layout.addView(maskImage);

                    ImageView metaImageView = (ImageView) root.findViewById(R.id.metaImage);
                    View textView = root.findViewById(R.id.shopName);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.coupon_used_stamp);
                    // If the content image's intrinsic height is smaller than the stamp bitmap,
                    // the stamp keeps its own size. Otherwise, including when no drawable is set,
                    // its box height is the image view's measured height and FIT_CENTER scales the
                    // stamp into it. For example, a 300 px image with a 400 px stamp gives
                    // wrap-content, while an image shown 600 px tall limits the stamp box to 600
                    // px.
                    RelativeLayout.LayoutParams params;

                    // Select Mask image by size
                    if (metaImageView.getDrawable() != null && metaImageView.getDrawable().getIntrinsicHeight() < bitmap.getHeight()) {
                        // コンテンツ画像が小さいとき
                        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    } else {
                        // コンテンツ画像が大きいとき
                        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, metaImageView.getHeight());
                    }

                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    maskImage.setImageBitmap(bitmap);
                    maskImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    maskImage.setLayoutParams(params);
                    // Places the stamp just below the shop name. For example, a scroll top of 120,
                    // a name height of 60 and a bottom padding of 8 put it at y = 188.
                    maskImage.setY(scrollView.getTop() + textView.getHeight() + textView.getPaddingBottom());

                    // The whole root is tinted to mark the coupon as used, and only then are the
                    // mask and used button shown.
                    root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.couponUsedModalBgColor));
                    UiHelper.safeSetVisibility(root, R.id.couponUsedMask, View.VISIBLE);
                    UiHelper.safeSetVisibility(root, R.id.metaUsedCouponButton, View.VISIBLE);
                }
            }, 300);
        }

        private void showUpperLimitReachedErrorDialog() {
            Common.showCloseLabelDialog(getActivity(),
                    getString(R.string.meta_coupon_upper_limit_dialog_title),
                    getString(R.string.meta_coupon_upper_limit_dialog_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
        }

        // Builds the analytics page name for the coupon detail from the current coupon state and
        // sends it to the hosting activity.
        private void deliverSiteCatalystByCouponOpen() {

            if (getTag() == null) return;

            // Without a known state there is nothing to choose a page name from, so nothing is
            // sent.
            if (mMetaDetailLogic.getCouponState() == null) return;

            String page;
            if (mMetaDetailLogic.getCouponState() == MetaDetailLogic.CouponState.UNAVAILABLE) {
                page = AALogger.openUsedCouponDetail(getTag(), mMetaContent.id, mMetaPosition, mMetaSource);
            } else {
                // addFlag is true only for AVAILABLE. ADD_FAVORITE and any other state pass false.
                boolean addFlag = mMetaDetailLogic.getCouponState() == MetaDetailLogic.CouponState.AVAILABLE;
                page = AALogger.openCouponDetail(getTag(), mMetaContent.id, mMetaPosition, mMetaSource, addFlag);
            }

            sendTDShowMetaDetail(page, "m1");
        }
    };

    private void initViews(View view) {
        // The root must be focusable and focused to receive key events, otherwise the back key
        // listener never fires.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is checked, so a single back press sends one close log, not
                // two.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Backを押したのをCatalystに送る
                    deliverSiteCatalystClose();
                }
                // Returning false leaves the back press unconsumed, so normal back navigation
                // still happens.
                return false;
            }
        });
        // Every button routes to onClick, which switches on the view id.
        view.findViewById(R.id.metaDetailCloseButton).setOnClickListener(this);
        view.findViewById(R.id.metaAddButton).setOnClickListener(this);
        view.findViewById(R.id.metaGoNetSuperButton).setOnClickListener(this);
        view.findViewById(R.id.metaCampaignButton).setOnClickListener(this);
        view.findViewById(R.id.metaGoViewerButton).setOnClickListener(this);
        view.findViewById(R.id.metaUseCouponButton).setOnClickListener(this);
        view.findViewById(R.id.addFavoriteButton).setOnClickListener(this);

        view.findViewById(R.id.metaAddButtonOnCoupon).setOnClickListener(this);
        view.findViewById(R.id.metaCouponCloseButton).setOnClickListener(this);
    }

    /**
     * content.type must be non-null, since equals is called on it. Types other than event, viewer
     * and coupon fall through to the product/net-shop branch.
     */
    private void reflectMetaDataOnView(MetaDetailMapper.MetaContent content, View view, boolean onMemo) {

        boolean isEvent = content.type.equals("event");
        boolean isViewer = content.type.equals("viewer");
        boolean isCoupon = content.type.equals("coupon");

        // Text is filled first, and the branches below only change visibility, styles and images.
        setMetaData(content, view, isEvent);

        // The tag is used as the shop code, so a memo is matched by both content id and shop.
        String shopCode = getTag();
        MetaMemoDao dao = new MetaMemoDaoImpl2();
        // If a memo already exists, both add buttons show the added image and lose their click
        // listeners, which prevents a duplicate insert.
        MetaMemo memo = dao.getByMetaIdAndShopId(content.id, shopCode);
        if (memo == null) {
            UiHelper.safeSetImageResource(view,R.id.metaAddButton, R.drawable.meta_add_button);
        } else {
            UiHelper.safeSetImageResource(view,R.id.metaAddButton, R.mipmap.meta_added);
            UiHelper.safeSetImageResource(view,R.id.metaAddButtonOnCoupon, R.mipmap.meta_added_on_coupon);
            UiHelper.safeSetOnClickListener(view, R.id.metaAddButton, null);
            UiHelper.safeSetOnClickListener(view, R.id.metaAddButtonOnCoupon, null);
            view.findViewById(R.id.metaAddButtonOnCoupon).setBackgroundResource(R.drawable.btnbg_memo_added_on_coupon);
        }

        // Events show the event-name view instead of the lead text and hide the add and net-shop
        // buttons.
        if (isEvent) {
            UiHelper.safeSetVisibility(view, R.id.metaLeadTextContainer, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaEventName, View.VISIBLE);
            UiHelper.safeSetVisibility(view, R.id.metaAddButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaGoNetSuperButton, View.GONE);
            // The campaign button appears only when the event has a URL, and onClick checks the
            // URL again.
            UiHelper.safeSetVisibility(view, R.id.metaCampaignButton, TextUtils.isEmpty(content.url) ? View.GONE : View.VISIBLE);

            ImageView imageView = (ImageView) view.findViewById(R.id.metaImage);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            UiHelper.safeSetText(view, R.id.metaType, getString(R.string.meta_memo_event_title));
            view.findViewById(R.id.metaTypeLayout)
                    .setBackgroundDrawable(getResources().getDrawable(R.drawable.meta_detail_event_bg));

        } else if (isViewer) {
            // Viewer items hide the type label and add buttons, and show only the go-to-viewer
            // button with its info text.
            UiHelper.safeSetVisibility(view, R.id.metaTypeLayout, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaLeadTextContainer, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaAddButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaGoNetSuperButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaGoViewerButton, View.VISIBLE);
            UiHelper.safeSetVisibility(view, R.id.metaMemoGoViewerInfo, View.VISIBLE);

            ImageView imageView = (ImageView) view.findViewById(R.id.metaImage);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        } else if (isCoupon) {
            // All coupon action widgets start hidden and are revealed by onCouponStateChanged once
            // the coupon state is known.
            UiHelper.safeSetVisibility(view, R.id.metaType, View.VISIBLE);
            UiHelper.safeSetVisibility(view, R.id.shopName, View.VISIBLE);
            /* hide coupon ... */
            UiHelper.safeSetVisibility(view, R.id.metaMemo3, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaUseCouponButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.addFavoriteButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaFavInfo, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaAddButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaAddButtonOnCoupon, View.GONE);
            /* hide chirashi ... */
            UiHelper.safeSetVisibility(view, R.id.metaGoNetSuperButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaGoViewerButton, View.GONE);
            UiHelper.safeSetVisibility(view, R.id.metaCampaignButton, View.GONE);

            TextView typeView = (TextView) view.findViewById(R.id.metaType);
            typeView.setText(R.string.meta_memo_coupon_title);
            typeView.setTextColor(ContextCompat.getColor(getActivity(), R.color.metaCouponColor));
            typeView.setTypeface(null, Typeface.BOLD);
            // setTextSize(float) uses scaled pixels, so these sizes follow the user's font scale.
            typeView.setTextSize(14);
            typeView.setBackgroundDrawable(getResources().getDrawable(R.drawable.meta_type_bg2));
            ((TextView) view.findViewById(R.id.metaStartTimeMonth)).setTextSize(22);
            ((TextView) view.findViewById(R.id.metaStartTimeMonth)).setTypeface(null, Typeface.BOLD);
            ((TextView) view.findViewById(R.id.metaStartTimeDay)).setTextSize(22);
            ((TextView) view.findViewById(R.id.metaStartTimeDay)).setTypeface(null, Typeface.BOLD);

            ((TextView) view.findViewById(R.id.metaTie)).setTextSize(22);
            ((TextView) view.findViewById(R.id.metaTie)).setTypeface(null, Typeface.BOLD);

            ((TextView) view.findViewById(R.id.metaEndTimeMonth)).setTextSize(22);
            ((TextView) view.findViewById(R.id.metaEndTimeMonth)).setTypeface(null, Typeface.BOLD);
            ((TextView) view.findViewById(R.id.metaEndTimeDay)).setTextSize(22);
            ((TextView) view.findViewById(R.id.metaEndTimeDay)).setTypeface(null, Typeface.BOLD);

            view.findViewById(R.id.metaTypeLayout)
                    .setBackgroundDrawable(getResources().getDrawable(R.drawable.meta_detail_coupon_bg));
        } else {
            // Product and net-shop items share this branch, and the presence of a URL decides the
            // label and whether the net-shop button takes space.
            UiHelper.safeSetVisibility(view, R.id.metaType, View.VISIBLE);
            UiHelper.safeSetVisibility(view, R.id.metaAddButton, View.VISIBLE);
            UiHelper.safeSetVisibility(view, R.id.metaGoNetSuperButton, View.VISIBLE);
            UiHelper.safeSetVisibility(view, R.id.metaCampaignButton, View.GONE);

            // The button's own layout params are edited in place and reassigned below so the new
            // height takes effect.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.findViewById(R.id.metaGoNetSuperButton).getLayoutParams();

            if (TextUtils.isEmpty(content.url)) {
                UiHelper.safeSetText(view, R.id.metaType, getString(R.string.meta_memo_product_title));
                view.findViewById(R.id.metaTypeLayout)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.meta_detail_product_bg));

                // Height 0 collapses the net-shop button while its visibility stays VISIBLE.
                params.height = 0;
            } else {
                UiHelper.safeSetText(view, R.id.metaType, getString(R.string.meta_memo_netshop_title));
                view.findViewById(R.id.metaTypeLayout)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.meta_detail_netshop_bg));

                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
            view.findViewById(R.id.metaGoNetSuperButton).setLayoutParams(params);
        }

        // Applied after the type branches so it overrides any VISIBLE they set on the add button.
        if (onMemo) {
            UiHelper.safeSetVisibility(view, R.id.metaAddButton, View.GONE);
        }

        // With no image URL a placeholder is set and nothing is loaded from the network.
        if (TextUtils.isEmpty(content.imageUrl)) {
            UiHelper.safeSetImageResource(view, R.id.metaImage, R.mipmap.meta_noimage);
        } else {
            MetaImageView metaImage = (MetaImageView) view.findViewById(R.id.metaImage);
            setupMetaOrViewerImage(metaImage, isViewer, content.imageUrl);
        }
    }

    private void setupMetaOrViewerImage(final MetaImageView metaImage, boolean isViewer, final String imageUrl) {
        if (getView() == null) {
            return;
        }

        // Viewer images keep their loaded size. Others are rescaled in doOnSuccessLoadMetaImage,
        // which checks this flag.
        if (isViewer) {
            metaImage.setResize(false);
        } else {
            metaImage.setResize(true);
        }

        // Loading waits for a layout pass, so the root has a measured width by the time
        // resizeMetaImage reads it.
        final ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // If loading fails the error drawable is shown and the empty onError does nothing
                // more. Only a successful load triggers resizing.
                Picasso.get()
                        .load(imageUrl)
                        .error(R.mipmap.meta_noimage)
                        .into(metaImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                doOnSuccessLoadMetaImage(metaImage);
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
                // removeOnGlobalLayoutListener exists only from API 16; older versions need the
                // deprecated name. The observer captured above is dead once the view has been
                // attached to a window and its listeners merged, so the live one is asked for.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    metaImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    metaImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void setMetaData(MetaDetailMapper.MetaContent content, View view, boolean isEvent) {
        if (TextUtils.isEmpty(content.locality)) {
            // INVISIBLE rather than GONE keeps the locality's space in the layout.
            UiHelper.safeSetVisibility(view, R.id.metaLocality, View.INVISIBLE);
        } else {
            UiHelper.safeSetVisibility(view, R.id.metaLocality, View.VISIBLE);
            UiHelper.safeSetText(view, R.id.metaLocality, content.locality);
        }

        UiHelper.safeSetText(view, isEvent ? R.id.metaEventName : R.id.metaName, content.name);
        // Indexes 0 and 1 are always read as start month and day, with "/" appended after the
        // month. End month and day are shown only when the array has exactly four entries;
        // otherwise the end views keep their layout state.
        String[] times = makeStartEndTime();
        UiHelper.safeSetText(view, R.id.metaStartTimeMonth, times[0] + "/");
        UiHelper.safeSetText(view, R.id.metaStartTimeDay, times[1]);
        if (times.length == 4) {
            UiHelper.safeSetVisibility(view, R.id.metaTie, View.VISIBLE);
            UiHelper.safeSetVisibility(view, R.id.metaEndTimeMonth, View.VISIBLE);
            UiHelper.safeSetVisibility(view, R.id.metaEndTimeDay, View.VISIBLE);
            UiHelper.safeSetText(view, R.id.metaEndTimeMonth, times[2] + "/");
            UiHelper.safeSetText(view, R.id.metaEndTimeDay, times[3]);
        }

        // The shop name comes from the logic object, which must already exist when this runs.
        UiHelper.safeSetText(view, R.id.shopName, mMetaDetailLogic.getShopName());

        // An empty price hides the whole price block, so tax label and amount are not set.
        if (TextUtils.isEmpty(content.price)) {
            UiHelper.safeSetVisibility(view, R.id.metaOrdersLayout, View.GONE);
        } else {
            // Only "1" selects the tax-included label; any other value selects tax-excluded.
            UiHelper.safeSetText(view, R.id.metaTaxIncluded, content.taxIncluded.equals("1") ?
                    "税込" : "税別");
            UiHelper.safeSetText(view, R.id.metaPrice, Common.makePrice(content.price, " "));
            UiHelper.safeSetText(view, R.id.metaAmount, content.amount);
        }

        if (TextUtils.isEmpty(content.limitedInfo)) {
            UiHelper.safeSetVisibility(view, R.id.metaLimitedInfo, View.GONE);
        } else {
            UiHelper.safeSetText(view, R.id.metaLimitedInfo, content.limitedInfo);
        }

        if (TextUtils.isEmpty(content.memo1)) {
            UiHelper.safeSetVisibility(view, R.id.metaMemo1, View.GONE);
        } else {
            UiHelper.safeSetText(view, R.id.metaMemo1, content.memo1);
        }

        if (TextUtils.isEmpty(content.memo2)) {
            UiHelper.safeSetVisibility(view, R.id.metaMemo2, View.GONE);
        } else {
            UiHelper.safeSetText(view, R.id.metaMemo2, content.memo2);
        }

        // The listing period text is set only when both start and end times are present.
        if (!TextUtils.isEmpty(content.validityStartTime) && !TextUtils.isEmpty(content.validityEndTime)) {
            UiHelper.safeSetText(view, R.id.metaMemoChirashiExpire,
                    "チラシ掲載期間 " + DateUtil.getChirashiExpire(content.validityStartTime, content.validityEndTime));
        }

        if (TextUtils.isEmpty(content.memo3)) {
            UiHelper.safeSetVisibility(view, R.id.metaMemo3, View.GONE);
        } else {
            UiHelper.safeSetText(view, R.id.metaMemo3, content.memo3);
        }
    }

    private String[] makeStartEndTime() {
        return mMetaDetailLogic.makeStartEndTime();
    }

    @Override
    public void onClick(View v) {
        // The two close buttons differ: the detail close button sends a close log, while the
        // coupon close button does not.
        switch (v.getId()) {
            case R.id.metaDetailCloseButton: {
                finish(true);
            }
            break;

            case R.id.metaAddButton:
            // Both add buttons share one path, and reflectMetaDataOnView clears their listeners
            // when a memo already exists.
            case R.id.metaAddButtonOnCoupon: {
                addMetaMemo(mMetaContent);
            }
            break;

            case R.id.metaGoNetSuperButton: {
                // The link code is passed unchanged to the host's click log before the URL opens.
                sendTDClickMemo(mMetaContent.id, getTag(), "07");
                openBrowser();
            }
            break;

            case R.id.metaCampaignButton: {
                // With no URL, neither the click log nor the browser runs.
                if (TextUtils.isEmpty(mMetaContent.url)) {
                    break;
                }
                sendTDClickMemo(mMetaContent.id, getTag(), "07");
                openBrowser();
            }
            break;

            case R.id.metaGoViewerButton: {
                goViewer();
            }
            break;

            /** Coupon Feature Action */
            case R.id.metaUseCouponButton:
                handleMetaUseCoupon(v);
                break;

            case R.id.addFavoriteButton:
                // The tag-based log is skipped without a shop code, but the other logger and the
                // limit check still run.
                if (getTag() != null) {
                    AALogger.tapAddFavoriteOnFavCoupon(getTag(), mMetaContent.id);
                }
                AFLogger.sendAddFavoriteOnCoupon(getActivity().getApplication());
                // The add-favorite button also starts with the limit check. Its callback sees this
                // button visible and then calls addFavorite.
                fetchCouponUpperLimitReached();
                break;

            case R.id.metaCouponCloseButton:
                finish(false);
                break;
        }
    }

    private void handleMetaUseCoupon(View v) {
        // The tag is set only by onFetchCouponUsage, so a tap before that result arrives is
        // ignored here.
        if (v.getTag() == null || !(v.getTag() instanceof MetaDetailLogic.CouponState)) {
            Logger.debug("タグが未設定 or 対象外のタグが設定されている");
            return;
        }

        MetaDetailLogic.CouponState state = (MetaDetailLogic.CouponState) v.getTag();
        // Only AVAILABLE starts the use flow, and any other stored state does nothing.
        if (state == MetaDetailLogic.CouponState.AVAILABLE) {
            if (getTag() != null) {
                AALogger.tapUseCoupon(getTag(), mMetaContent.id);
            }
            fetchCouponUpperLimitReached();
        }
    }

    private void fetchCouponUpperLimitReached() {
        mMetaDetailLogic.fetchCouponUpperLimitReached();
    }

    private void addFavorite() {
        mMetaDetailLogic.addFavorite(getActivity());
    }

    private void openBrowser() {
        TransitionHelper.openBrowser(getActivity(), mMetaContent.url);
    }

    /**
     * Pops the back stack down to and including the entry named after this class's full name.
     * FragmentManager does nothing if no entry has that name.
     */
    private void finish(boolean makeCloseLog) {
        if (makeCloseLog) {
            deliverSiteCatalystClose();
        }
        getFragmentManager().popBackStack(getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The memo click is logged before the capacity check, so it is sent even when the memo store
     * is full.
     */
    private void addMetaMemo(MetaDetailMapper.MetaContent content) {
        sendTDClickMemo(content.id, getTag(), "05");
        MetaMemoDao dao = new MetaMemoDaoImpl2();
        // When no more memos can be inserted, nothing is stored and only the limit dialog is
        // shown.
        if (dao.canInsertNew()) {
            MetaDetailMapper.Shop shop = MetaDetailMapper.shopByShopId(content, getTag());
            // The net-shop flag becomes 1 only when the content's meta type is "netSuper".
            boolean netShop = "netSuper".equals(MetaDetailMapper.MetaContent.getMetaType(content));
            // The new memo id is the current count plus one; with 3 stored memos it becomes 4.
            MetaMemo memo = new MetaMemo(dao.count() + 1,
                    0,
                    content.id,
                    getTag(),
                    content.name,
                    content.price,
                    content.taxIncluded,
                    shop.name,
                    "",
                    "",
                    content.validityStartTime,
                    content.validityEndTime,
                    netShop ? 1 : 0);
            // The insert runs before the confirm panel and broadcast, so receivers see the stored
            // memo.
            dao.insert(memo);

            // 追加確認を表示
            showConfirm();
            // 追加をBroadcast
            sendBroadcast();

            deliverSiteCatalystAddMemo();
        } else {
            String tag = MetaMemoExceededDialogFragment.class.getName();
            new MetaMemoExceededDialogFragment().show(getFragmentManager(), tag);
        }
    }

    /**
     * Replaces the detail content with a confirmation panel. Its button goes to the memo page and
     * logs the view.
     */
    private void showConfirm() {
        View view = getView();
        UiHelper.safeSetVisibility(view, R.id.metaDetailContainer, View.GONE);
        UiHelper.safeSetVisibility(view, R.id.metaAddConfirm, View.VISIBLE);
        UiHelper.safeSetText(view, R.id.metaAddConfirmText, getString(R.string.meta_memo_add_msg));
        UiHelper.safeSetImageResource(view, R.id.metaAddConfirmBtn, R.drawable.meta_memo_button);
        UiHelper.safeSetVisibility(view, R.id.metaAddConfirmWarn, View.VISIBLE);
        UiHelper.safeSetOnClickListener(view, R.id.metaAddConfirmBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMemo();
                deliverSiteCatalystOpen();
            }
        });
    }

    /**
     * Sends a global, not local, broadcast whose action is this class's simple name, carrying the
     * content under the META_CONTENT key.
     */
    private void sendBroadcast() {
        Intent intent = new Intent(getClass().getSimpleName());
        intent.putExtra(KEY.META_CONTENT, mMetaContent);
        getActivity().sendBroadcast(intent);
    }

    /**
     * The tab-change broadcast is sent synchronously so receivers run before the fragment stack is
     * cleared. The activity must be a CallingModalActivity for the cast.
     */
    private void goMemo() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcastSync(new Intent(FavoriteWebFragment.TAB_CHANGE_ACTION));
        TransitionHelper.backToFragmentRoot(getFragmentManager());
        ((CallingModalActivity) activity).callMypage("page=mymemo");
    }

    /**
     * Coupons are logged through AALogger only when a shop code is present; other types use the
     * generic tracker.
     */
    private void deliverSiteCatalystAddMemo() {
        if ("coupon".equals(mMetaContent.type)) {
            if (getTag() != null) {
                AALogger.tapAddMemoOnCoupon(getTag(), mMetaContent.id);
            }
        } else {
            Hashtable overrides = new Hashtable();
            overrides.put("events", "event79");
            Common.trackOverridesCustom("メモ追加", "お買物メモ", overrides);
        }
    }

    private void deliverSiteCatalystOpen() {
        Hashtable overrides = new Hashtable();
        overrides.put("events", "event80");
        Common.trackOverridesCustom("メモ見る", "お買物メモ", overrides);
    }

    /**
     * Public and static so it can be called without an instance. Here the back key and
     * finish(true) use it.
     */
    public static void deliverSiteCatalystClose() {
        Hashtable overrides = new Hashtable();
        overrides.put("events", "event83");
        Common.trackOverridesCustom("メモを閉じる", "お買物メモ", overrides);
    }

    /**
     * Shown when the memo store is full. The message is formatted with 200, and the single button
     * has no listener, so it only dismisses the dialog.
     */
    public static class MetaMemoExceededDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(String.format(getString(R.string.meta_memo_max_message), 200))
                    .setNegativeButton(getString(R.string.dialog_positive_label), null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * TransitionHelper resolves the content for the viewer and calls back, and only then is the
     * viewer activity started.
     */
    private void goViewer() {
        final String contentId = mMetaContent.chirashiContentId;
        String clientId = getTag();
        TransitionHelper.callViewer(getActivity(), contentId, clientId, true, new TransitionHelper.ViewerCallListener() {
            @Override
            public void willCallViewer(APIContents content) {
                callViewer(content);
            }
        });
    }

    /**
     * Started for a result, so returning from the viewer runs onActivityResult, which closes this
     * detail.
     */
    private void callViewer(APIContents apiContent) {
        Intent intent = new Intent(getActivity(), ViewerActivity.class);
        intent.putExtra("APIContents", apiContent);
        intent.putExtra("listloopflg", false);
        intent.putExtra("from_calendar_flg", false);
        startActivityForResult(intent, TransitionHelper.REQ_CODE_VIEWER);
    }

    private void checkFavShopOr() {
        mMetaDetailLogic.checkFavShopOr(getActivity());
    }

    private void fetchCouponUsage() {
        // Without content there is no coupon to query, so the call is skipped.
        if (mMetaContent == null) return;

        mMetaDetailLogic.fetchCouponUsage(getActivity());
    }

    private void registerCouponUsage() {
        if (getActivity() == null) return;

        MyPageLogic logic = new MyPageLogic(getActivity());
        // The token depends on login state: the login token when logged in, otherwise the logout
        // token.
        String initToken = logic.isLogin() ? logic.getPntauthLogin() : logic.getPntauthLogout();

        mMetaDetailLogic.registerCouponUsage(initToken);
    }

    /**
     * Any result, whatever the request or result code, closes the detail without a close log. The
     * broadcast is sent only when the viewer reports trim_has_done.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.getBooleanExtra("trim_has_done", false)) {
            getActivity().sendBroadcast(new Intent(TrimController.class.getSimpleName()));
        }
        finish(false);
    }


    // サイトカタリストログ
    private String createMetaProducts(String shopCode, MetaDetailMapper.MetaContent content) {
        // Builds the products value. For example, id "123" and shop "S1" give
        // ";t123;;;;eVar75=S1".
        final String PRODUCTS_PREFIX = ";";
        final String PRODUCTS_SEPALATE = ";;;;";
        final String PRODUCTS_SUFFIX_PREFIX = "eVar75=";
        return new StringBuilder().append(PRODUCTS_PREFIX)
                .append("t")
                .append(content.id)
                .append(PRODUCTS_SEPALATE)
                .append(PRODUCTS_SUFFIX_PREFIX)
                .append(shopCode)
                .toString();
    }

    // サイトカタリスト
    private void deliverSiteCatalystLogMetaDetailOpen(String shopCode, MetaDetailMapper.MetaContent content) {
        // Coupons are not logged here; their open log is sent from onCouponStateChanged once the
        // state is known.
        if ("coupon".equals(content.type)) {
            return;
        }
        String products = createMetaProducts(shopCode, content);
        Hashtable overrides = new Hashtable();
        overrides.put("prop14", shopCode);
        overrides.put("eVar14", "D=c14");
        overrides.put("prop45", "ピックアップ詳細");
        overrides.put("eVar45", "D=c45");
        overrides.put("prop75", shopCode);
        overrides.put("eVar75", "D=c75");
        overrides.put("events", "event104");
        overrides.put("products", products);
        Common.trackOverridesCustom("ピックアップ詳細", "メタ商品・イベント詳細表示", overrides);

        // The same products string doubles as the page value for the host's show log, and the link
        // type depends on the memo context.
        if (mOnMemo) {
            sendTDShowMetaDetail(products, "15");
        } else {
            sendTDShowMetaDetail(products, "16");
        }
    }

    // Show Meta Detail
    private void sendTDShowMetaDetail(String page, String linkType) {
        // A detached fragment has no host to log through, so the call is skipped.
        if (getActivity() == null) {
            return;
        }
        ((BaseFragmentActivity) getActivity()).sendTDShowMeta(page, linkType, null);
    }

    // Click メモ
    private void sendTDClickMemo(String code1, String shopCode, String code2) {
        if (getActivity() == null) {
            return;
        }
        ((BaseFragmentActivity) getActivity()).sendTDClickMeta(code1, shopCode, code2, "", null);
    }

    /**
     * Runs after Picasso has set the image. It replaces the loaded bitmap with a copy scaled to
     * the root view's width.
     */
    private void doOnSuccessLoadMetaImage(MetaImageView metaImageView) {
        if (getView() == null) {
            return;
        }

        // Viewer images were marked not to resize in setupMetaOrViewerImage.
        if (!metaImageView.isResize()) {
            Logger.debug("meta image resize false");
            return;
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable) metaImageView.getDrawable();
        Bitmap orgBitmap = bitmapDrawable.getBitmap();

        if (orgBitmap == null) {
            return;
        }

        Bitmap resizedBitmap = resizeMetaImage(orgBitmap);
        if (resizedBitmap != null) {
            metaImageView.setImageBitmap(resizedBitmap);
        }
    }

    /**
     * Portrait images get height = 80% of the view width; others get width = view width, keeping
     * the aspect ratio. For example, with a 1000 px view, 600x900 becomes 533x800, and 1200x800
     * becomes 1000x667.
     */
    private Bitmap resizeMetaImage(Bitmap orgBitmap) {
        View decorView = getView();
        if (decorView == null) {
            return null;
        }

        float height = orgBitmap.getHeight();
        float width = orgBitmap.getWidth();
        float viewWidth = decorView.getWidth();

        // 縦長の画像
        if (orgBitmap.getHeight() > orgBitmap.getWidth()) {
            float percent = viewWidth * 0.8F;
            float dstRate = percent / height;
            int dstHeight = (int) percent;
            int dstWidth = Math.round(width * dstRate);
            return Bitmap.createScaledBitmap(orgBitmap, dstWidth, dstHeight, false);
            // 横長の画像
        } else {
            float dstRate = viewWidth / width;
            int dstWidth = (int) viewWidth;
            int dstHeight = Math.round(height * dstRate);
            return Bitmap.createScaledBitmap(orgBitmap, dstWidth, dstHeight, false);
        }
    }

    /**
     * The positive button is labelled cancel and only dismisses. The negative button, labelled
     * agree, registers the coupon use through the parent fragment.
     */
    public static class CouponUseConfirmDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.meta_coupon_use_confirm_dialog_title)
                    .setMessage(R.string.meta_coupon_use_confirm_dialog_message)
                    .setPositiveButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.msg_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This assumes the dialog was shown on the child manager of a
                            // MetaDetailFragment, as onFetchCouponUpperLimitReached does, so that
                            // the parent is that fragment.
                            MetaDetailFragment fragment = (MetaDetailFragment) getParentFragment();
                            fragment.registerCouponUsage();
                            AFLogger.sendUseCoupon(getActivity().getApplication());
                            dismiss();
                        }
                    })
                    .create();
        }
    }
}
