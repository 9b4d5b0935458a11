/*
 * Shows one flyer's pages full screen and lets the user move between its pages. Vertical swipes
 * past the top or bottom edge move to the neighboring flyers in the list the caller passed in. The
 * APIContents from the intent drives a ChirashiContainerView, which is rebuilt for each page and
 * reports touches, boundaries and download completion back through the listener methods here,
 * while TrimController lays its clip layer over it. A header, footer and same-shop strip (the rim)
 * hide themselves after four seconds, and a cross-recommendation panel can slide in from the side.
 * Favorite changes and the list position are collected into mResultIntent and returned to the
 * caller on finish, and a viewing log goes out once per loaded flyer after both the favorite state
 * and the first download or tap are known.
 */
package com.welterel.shufoo.android.viewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.ShufooBaseActivity;
import com.welterel.shufoo.android.api.APIChirashiViewerActionLog;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.api.APICrossRecommendLog;
import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.APILog;
import com.welterel.shufoo.android.api.APIServerTime;
import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.api.ThumbLoader;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.CrossAd;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.entities.History;
import com.welterel.shufoo.android.entities.MyArea;
import com.welterel.shufoo.android.extension.ActivityExtensionKt;
import com.welterel.shufoo.android.fragments.ViewerMemoListDialogFragment;
import com.welterel.shufoo.android.fragments.ViewerMemoListDialogFragmentListener;
import com.welterel.shufoo.android.helper.ShareHelper;
import com.welterel.shufoo.android.helper.TransitionHelper;
import com.welterel.shufoo.android.helper.UiHelper;
import com.welterel.shufoo.android.logic.ContentBookmarkLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;
import com.welterel.shufoo.android.util.AFLogger;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.util.Logger;
import com.welterel.shufoo.android.viewparts.ChirashiViewHolder;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the listener for its own buttons, the container view's gestures and downloads, the
 * thumbnail loader, favorite storage, the cross-ad and shop callbacks of the same-shop view,
 * server time, the trim layer and the memo dialog, so most callbacks below land on the activity
 * itself.
 */
public class ViewerActivity extends ShufooBaseActivity
        implements View.OnClickListener, OnSelectedListener, ChirashiViewHolder, DialogInterface.OnDismissListener,
        Favorite.FavoriteHolder, ThumbLoader.ThumbLoaderInterface, SameShopBaseView.CrossAdListener,
        APIServerTime.ServerTimeHolder, TrimController.TrimLayerListener, SameShopBaseView.ShareAPIShopListener,
        ChirashiContainerView.OnChirashiOperationListener, ChirashiContainerView.OnDidEndDownloadListener,
        ChirashiContainerView.OnChirashiBoundaryListener, ViewerMemoListDialogFragmentListener {
    private static final String TAG = "ViewerActivity";

    /**
     * Intent extra key for the serialized APIContents; onCreate reads it from the launching intent
     * and onActivityResult reads it from returned data.
     */
    public static final String API_CONTENTS_KEY = "APIContents";
	/**
	 * Milliseconds to wait before reloading contents after a result, and before mRefreshRunnable
	 * clears the mChanging guard.
	 */
	private static final int CHANGE_WAIT = 500;
	/**
	 * Milliseconds the rim stays visible before setFadeoutTimer hides it.
	 */
	private static final int DISMISS_TIME = 4000;
	private static final String CROSSSAD_PARAM_IMP = "imp";
	private static final String CROSSSAD_PARAM_CLICK = "click";

	/**
	 * Minimum vertical drag in dp for a neighbor change; changeChirashi multiplies it by display
	 * density, so at density 3.0 the drag must exceed 180 px.
	 */
	private static final float DISPLACEMENT_MIN_NUM = 60;
	/**
	 * Duration in milliseconds of the animated cross-ad open and close slide.
	 */
	private static final int CROSSAD_DURATION = 300;

	/**
	 * Matches a recommend page URL on the service domain; addRecomParameter only adds tracking
	 * parameters to URLs that match this.
	 */
	private static final String LINK_XML_RECOM_PATTERN1 = "^https?://(.+\\.)?shufoo\\.net/contents/recommend/.+";
	/**
	 * Splits a redirect-style URL into the prefix ending in "r=" (group 1) and the embedded target
	 * URL (group 2).
	 */
	private static final String LINK_XML_RECOM_PATTERN2 = "(^https?://.+\\.?shufoo\\.net/.+/.+/.+/.+/.+/.+?r=)(.+)";
	/**
	 * Query marker asking addMyareaParameter to append lat and lng parameters.
	 */
	private static final String LINK_XML_QUERY_PATTERN = "shf_myarea=on";
	/**
	 * Placeholder in the query that addMyareaParameter replaces with the encoded "lat,lng" pair,
	 * or removes when no area is set.
	 */
	private static final String LINK_XML_QUERY_MY_AREA_VAL = "SHUFOOMYAREA";
	private static final String LINK_XML_DOMAIN_PATTERN = "^(.+\\.)?shufoo\\.net$";
	/**
	 * Query parameter that addMyareaParameter swaps for the pntauth login token on https links.
	 */
	private static final String LINK_XML_AUTH_PATTERN = "addparam=pntauth";
	/**
	 * Milliseconds the tutorial frame stays visible before it is hidden again.
	 */
	private static final int TUTORIAL_WAIT = 2000;
	private static final int TOTAL_PAGE_NUMBER_ONE = 1;
	private static final int TOTAL_PAGE_NUMBER_TWO = 2;


	/**
	 * Alias of the activity for anonymous classes, where a bare this would refer to the inner
	 * class.
	 */
	private final ViewerActivity self = this;
	private int mSearchType;
	private boolean mSpreadRight;
	/**
	 * Index of the container (page) currently shown; setChirashiLayoutView also writes it.
	 */
	private int mCurrentPage;
	private APIContents mContents;
	private AlertDialog mAlert;

	private ChirashiContainerView mChirashiContainerView;

	/**
	 * Flyer list handed over by the caller for vertical navigation; null when the caller sent
	 * none, in which case mChirashiListSize stays 0 and no neighbors exist.
	 */
	private ArrayList<Chirashi> mChirashiListFromChirashi;
	private int mChirashiListSize = 0;

	/**
	 * Index of the shown flyer within mChirashiListFromChirashi, -1 when there is no list;
	 * reported back as "currentPosition".
	 */
	private int mCurrentPos = -1;

	private RelativeLayout mPreparationLayout;
	private TextView mPreparationChirashiTitle;
	private ImageView mPreparationChirashiThumb;
	/**
	 * Title text and thumbnail prepared by prepareChirashi and thumbLoadDidEnd for the previous
	 * and next preview dialog, so the dialog can be filled without waiting.
	 */
	private StringBuilder mNextTitleText;
	private Bitmap mNextThumbBitmap;
	private StringBuilder mPrevTitleText;
	private Bitmap mPrevThumbBitmap;
	private APIShop mAPIShop;

	/**
	 * Created during construction on the main thread, so runnables posted here from timer or
	 * loader callbacks touch views on the main looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set on the first finish call so later calls return at once.
	 */
	private boolean mIsFinishing = false;
	private boolean mFromCalendar;
	private boolean mFromRecmd;
	/**
	 * True while header, footer and same-shop strip are shown; most taps first bring the rim back
	 * before doing anything else.
	 */
	private boolean mRimShowing = false;
	/**
	 * Set after the first displayInit triggered by window focus.
	 */
	private boolean mInit = false;
	/**
	 * Keeps displayInit from asking the server for favorite state more than once.
	 */
	private boolean mFavSent = false;
	/**
	 * Result handed to the caller; finish builds a default one when this is still null.
	 */
	private Intent mResultIntent;
	/**
	 * Favorite state and change flag of the current shop as reported back to the caller with
	 * DISPLAY_BACK_FLAG.
	 */
	private boolean mFavoriteFlag;
	private boolean mUpdateFlag;
	private ImageView mFFavButton;
	private TextView mTvChirashiTitle;
	/**
	 * Server-side favorite state, used while logged in; mFavShopNoLogin holds the local state
	 * otherwise.
	 */
	private boolean mFavShop;
	private LinearLayout mHeaderLayout;
	/**
	 * Target list index of an ongoing vertical move, chosen in transAnimAndChangeChirashi.
	 */
	private int mDestinationPos;
	/**
	 * True while the preview dialog is sliding; transAnimation ignores new requests during that
	 * time.
	 */
	private boolean mAnimatingFlag = false;
	/**
	 * Static, so it is shared by every instance; cleared when a cross ad arrives and set again on
	 * create or when a vertical move reaches another shop.
	 */
	public static boolean sAvailableRequest;
	private boolean mLogin;
	/**
	 * Shop and clip ids added or removed during this visit; LinkedHashSet drops duplicates and
	 * keeps insertion order, and all four sets go back in the result intent.
	 */
	private LinkedHashSet<String> mAddFavs = new LinkedHashSet<String>();
	private LinkedHashSet<String> mDelFavs = new LinkedHashSet<String>();
	private LinkedHashSet<String> mAddClips = new LinkedHashSet<>();
	private LinkedHashSet<String> mDelClips = new LinkedHashSet<>();

	/**
	 * Timer and task of the pending rim fade; cancelDismiss cancels both, so setFadeoutTimer
	 * always makes a new Timer, since a cancelled Timer cannot schedule again.
	 */
	private Timer mDismissTimer;
	private TimerTask mDismissTask;

	private TrimController mTrimController;

	private boolean mPointer2Down;
	private FrameLayout mCrossAdLayout;
	private RelativeLayout mCrossAdArea;
	private LinearLayout mCrossAdBg;
	private ImageView mCrossAdImage;
	private ImageView mCrossAdBotton;
	private CrossAd mCrossAd;
	private Bitmap mCrossAdBitmap;
	/**
	 * True while the cross-ad panel is slid open; flipped at the end of each animated slide.
	 */
	private boolean mCrossAdIsOpen;
	/**
	 * Laid-out size of the cross-ad area; zero until known, which keeps displayInit recomputing
	 * it.
	 */
	private int mCrossAdAreaWidth = 0;
	private int mCrossAdAreaHeight = 0;
	private int mCrossAdBitmapWidth = 0;
	/**
	 * Set once the current ad bitmap has been scaled to the area, so it is not scaled again.
	 */
	private boolean mCrossAdIsAdjust = false;
	private ViewGroup.MarginLayoutParams mMlParams;
	/**
	 * Width in dp of the open/close tab beside the ad image; multiplied by density to get pixels.
	 */
	private static final float BOTTON_WIDTH_DP_VALUE = 26.5f;
	private int mCrossAdBottonWidth = 0;
	/**
	 * X positions of the ad area when open and closed, and its shared Y, computed by
	 * setCrossAdOffset.
	 */
	private int mCrossAdOpenX = 0;
	private int mCrossAdCloseX = 0;
	private int mCrossAdY = 0;
	/**
	 * Marks a favorite saved from a link so endFavorite also sends the cross-recommend favorite
	 * log.
	 */
	private boolean mCrossAdFavFlag = false;
	/**
	 * Random code built in setCrossAdRandomLogParam, renewed on create and on each vertical move.
	 */
	private String mCrosssAdRandomCode;
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;
	/**
	 * Log gating: deliverLog only sends when mLogSent is false and both mEndGetFavStatus and
	 * mEndChirashiDownloadOrInitialTap are true.
	 */
	private boolean mLogSent;
	private final int LOG_TRACKING_TYPE_PAGE = 1;
	private final int LOG_TRACKING_TYPE_DATA = 2;
	private boolean mFavShopNoLogin = false;
	/**
	 * Whether the shop info balloon may be shown; set from APIShop metadata.
	 */
	private boolean mIsBalloonVisible = false;
	/**
	 * True when the current touch started while the preview dialog was visible; changeChirashi
	 * needs it before a second drag may trigger the move.
	 */
	private boolean mDisplacementFlag = false;
	private boolean mFirstPageLoaded;
	private boolean mEndGetFavStatus = false;
	private boolean mEndChirashiDownloadOrInitialTap = false;
	/**
	 * Guard against overlapping page or flyer changes; set when a change starts and cleared by
	 * mRefreshRunnable, dialogs or a plain touch.
	 */
	private boolean mChanging;
	private AdManagerAdView adView;
	private RelativeLayout mProgressLayout;
	/**
	 * True while a flyer is being loaded by a vertical swipe; contentsDidLoad then updates the
	 * list position and resets the cross ad.
	 */
	private boolean mVerticalMove;
	/**
	 * Posted CHANGE_WAIT ms after a page or content change to allow the next change.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
		
		@Override
		public void run() {
			mChanging = false;
		}
	};

	private RelativeLayout mChirashiFooter;

	@Override
	public void onBackPressed() {
		// Back with a fragment on the stack pops it; the cross-ad area is made visible again and
		// rotation is handed back to the user setting.
		super.onBackPressed();
		visibleCrossAd();
		toUserOrientationScreen();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (null != savedInstanceState) {
			// 1: pop inclusive
			getSupportFragmentManager().popBackStack(null, 1);
		}

        mCurrentPage = 0;

		// init fills mContents and the flyer list from the intent; the list position comes from
		// the flyer's own chirashiIndex_.
		APIContents contents = init();
		if (mChirashiListFromChirashi != null) {
			mChirashiListSize = mChirashiListFromChirashi.size();
			mCurrentPos = mContents.chirashi_.chirashiIndex_;
		}

		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewer);

		checkNoService();
		System.gc();

		// Fills the display metrics that setChirashiLayoutView passes as the container size.
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		// Takes the major number of the OS release string, e.g. "13" from "13.0".
		int version = Integer.valueOf(Build.VERSION.RELEASE.split("\\.")[0]);
		if (version >= 3) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// The container view must exist before it is given to the trim controller, hence
		// setChirashiLayoutView(0) between the two calls.
		mTrimController = new TrimController(self, (RelativeLayout) findViewById(R.id.viewerRoot), this);
		mTrimController.setApiContents(contents);
		setChirashiLayoutView(0);
		mTrimController.setChirashiView(mChirashiContainerView);

		// Records this flyer in viewing history when contents arrived with the intent.
		if (contents != null) {
			saveHistory(contents);
		}

		mProgressLayout = findViewById(R.id.progressLayout);
		// A click listener makes the progress overlay consume taps, so nothing underneath reacts
		// while loading.
		mProgressLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// Allows a cross-ad request for this screen until one has been received.
		sAvailableRequest = true;

		setCrossAdRandomLogParam();

		mLogin = new MyPageLogic(self).isLogin();

		final Intent intent = this.getIntent();
		// The source flags are removed from the activity's intent once read, so later reads of
		// that intent do not see them again.
		if (intent.getBooleanExtra("from_calendar_flg", false)) {
			mFromCalendar = true;
			intent.removeExtra("from_calendar_flg");
		}

		if (intent.getBooleanExtra("key_from_recd_", false)) {
			mFromRecmd = true;
			intent.removeExtra("key_from_recd_");
		}
	}

	/**
	 * Reads search type, contents and flyer list from the launching intent; the returned contents
	 * may be null.
	 */
	private APIContents init() {
		Intent intent = getIntent();
		mSearchType = intent.getIntExtra("SearchType", 0);
		mContents = (APIContents) intent.getSerializableExtra(API_CONTENTS_KEY);
		mChirashiListFromChirashi = (ArrayList<Chirashi>) intent.getSerializableExtra("chirashiList");

		return mContents;
	}

	/**
	 * When the no-service flag is set, shows an error dialog whose button closes the viewer.
	 */
	private void checkNoService() {
		if (AndroidUtil.getNoServiceFlag(this)) {
			mAlert = new AlertDialog.Builder(self)
					.setTitle(getString(R.string.error_data))
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
			mAlert.show();
		}
	}

	/**
	 * Configures the footer for the number of containers, records the page, restarts the fade
	 * timer and raises overlays above the newly added container view.
	 */
	private void setControlStates(APIContents contents, int currentPage) {
		final LinearLayout linearLayout = findViewById(R.id.viewerFooter);
		linearLayout.bringToFront();
		int containers = contents.containers();
		// One container: no paging controls; group 1 is kept INVISIBLE so it still takes its
		// space.
		if (1 == containers) {
			LinearLayout lGroup1 = findViewById(R.id.viewerFooterLayoutType1);
			lGroup1.setVisibility(View.INVISIBLE);
			RelativeLayout lGroup2 = findViewById(R.id.viewerFooterLayoutType2);
			lGroup2.setVisibility(View.GONE);
		} else if (2 == containers) {
			LinearLayout lGroup1 = findViewById(R.id.viewerFooterLayoutType1);
			lGroup1.setVisibility(View.VISIBLE);
			RelativeLayout lGroup2 = findViewById(R.id.viewerFooterLayoutType2);
			lGroup2.setVisibility(View.GONE);

			ImageView omoteUraButton = findViewById(R.id.footerOmoteUraButton);
			if (currentPage == 0) {
				omoteUraButton.setImageResource(R.drawable.mekuru_omote);
			} else {
				omoteUraButton.setImageResource(R.drawable.mekuru_ura);
			}
			mSpreadRight = contents.getOpSpreadIsRight();
			omoteUraButton.setOnClickListener(this);
		} else {
			LinearLayout lGroup1 = findViewById(R.id.viewerFooterLayoutType1);
			lGroup1.setVisibility(View.GONE);
			RelativeLayout lGroup2 = findViewById(R.id.viewerFooterLayoutType2);
			lGroup2.setVisibility(View.VISIBLE);

			ImageView prevButton = findViewById(R.id.footerPrevButton);

			TextView footerText = findViewById(R.id.footerTextView);
			// Shown 1-based, so page index 1 of 5 containers reads "2 / 5".
			footerText.setText(String.format("%d / %d", currentPage + 1, containers));

			ImageView nextButton = findViewById(R.id.footerNextButton);

			mSpreadRight = contents.getOpSpreadIsRight();
			// Buttons without a reachable page get the off image and lose their listener and
			// clickability.
			if (contents.canChangeContainerLeft(currentPage)) {
				prevButton.setImageResource(R.drawable.chirashi_book_left_selector);
				prevButton.setOnClickListener(this);
				prevButton.setClickable(true);
			} else {
				prevButton.setImageResource(R.mipmap.chirashi_pager_back_off);
				prevButton.setOnClickListener(null);
				prevButton.setClickable(false);
			}
			if (contents.canChangeContainerRight(currentPage)) {
				nextButton.setImageResource(R.drawable.chirashi_book_right_selector);
				nextButton.setOnClickListener(this);
				nextButton.setClickable(true);
			} else {
				nextButton.setImageResource(R.mipmap.chirashi_pager_next_off);
				nextButton.setOnClickListener(null);
				nextButton.setClickable(false);
			}
		}


		View memoButton = findViewById(R.id.viewerMemoButton);
		memoButton.setOnClickListener(this);

		View shareButton = findViewById(R.id.chirashiShare);
		shareButton.setOnClickListener(this);


		mCurrentPage = currentPage;
		setFadeoutTimer();

		// setChirashiLayoutView adds the new container last, so it would cover everything; this
		// order puts header, footer, same-shop strip, trim overlay, memo dialog, tutorial and
		// balloon back on top, the last raised ending highest.
		mHeaderLayout.bringToFront();
		mChirashiFooter.bringToFront();

		LinearLayout othersViewLayout = findViewById(R.id.chirashiOthersViewLayout);
		othersViewLayout.bringToFront();

		View transDrawView = findViewById(R.id.viewerTrimOverlay);
		transDrawView.bringToFront();

		View fgViewerMemo = findViewById(R.id.viewerMemoDialogContainer);
		fgViewerMemo.bringToFront();

		findViewById(R.id.viewerTutorialFrame).bringToFront();
		findViewById(R.id.viewerShopInfoBalloonOn).bringToFront();
		findViewById(R.id.viewerShopInfoBalloon).bringToFront();
	}

    /**
     * The pivot needs the balloon's real size, so the animation starts on the first global layout
     * and the listener removes itself to avoid restarting on later passes.
     */
    private void startBalloonAnimation() {
        final View balloonOn = findViewById(R.id.viewerShopInfoBalloonOn);

        balloonOn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Fades from opaque to clear while growing 8% wider and 80% taller around the
                // center, repeating every second without end.
                final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setRepeatCount(Animation.INFINITE);

                final ScaleAnimation scaleAnimation = new ScaleAnimation(
                        1.0f,
                        1.08f,
                        1.0f,
                        1.8f,
                        balloonOn.getWidth() / 2.0f,
                        balloonOn.getHeight() / 2.0f);
                scaleAnimation.setRepeatCount(Animation.INFINITE);

                final AnimationSet animationSet = new AnimationSet(false);
                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(scaleAnimation);
                animationSet.setDuration(TimeUnit.SECONDS.toMillis(1));

                balloonOn.startAnimation(animationSet);
                balloonOn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

	/**
	 * Sets the title bar to two lines: the shortened shop name, then the styled, shortened flyer
	 * title.
	 */
	private void chirashiTitleConstruction() {
		String shopName = mContents.chirashi_.shopName_;
		String title = mContents.chirashi_.title_;
		int maxTitleChars = 18;
		// In portrait, a title that still overflows the header width at 18 characters is cut to 16
		// instead.
		if (!isOrientationLandscape() && chirashiTitleLengthAdjustment(Common.getShortText(title, maxTitleChars))) {
			maxTitleChars= 16;
		}
		SpannableStringBuilder span = new SpannableStringBuilder();
		span.append(Common.getShortText(shopName, 18, 7));
		span.append(System.getProperty("line.separator"));
		// The style span covers only the second line, from after the line separator to the end.
		int start = span.length();
		TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(this, R.style.viewer_title_chirashi_appearance_span);
		span.append(Common.getShortText(title, maxTitleChars));
		span.setSpan(textAppearanceSpan, start, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) findViewById(R.id.titleBarTextView)).setText(span);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// First focus triggers displayInit once; the title is rebuilt on every focus change,
			// after layout has given the title view its width.
			if (!mInit) {
				displayInit();
				mInit = !mInit;
			}
		}
		chirashiTitleConstruction();
	}

	@Override
	protected void onResume() {
		// Initializes the screen only when no fragment is stacked above it and focus has not yet
		// done so.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if (!mInit) {
				displayInit();
			}
		}
		super.onResume();

		// The one-point screen log is sent only while the tutorial is up.
		if (findViewById(R.id.viewerTutorialFrame).getVisibility() == View.VISIBLE) {
			AnalyticsLogger.sendChirashiViewerOnePointScreenLog(self);
		}

		AnalyticsLogger.sendChirashiViewerScreenLog(this, mContents);
	}

	@Override
	protected void onDestroy() {
        // Stops the container's timer and any pending rim fade before the activity goes away.
        if (null != mChirashiContainerView) {
            mChirashiContainerView.cancelTimer();
        }
        cancelDismiss();

    	super.onDestroy();
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from another screen always brings the rim back.
		if (!mRimShowing) {
			showRim();
		}

		// No data returned: the same contents are reloaded after CHANGE_WAIT.
		if (null == data) {
			if (mContents != null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						changeContent(mContents);
					}
				}, CHANGE_WAIT);
			}
		} else if (data.getBooleanExtra("DISPLAY_BACK_FLAG",false)) {
			Bundle extras = data.getExtras();
			mFavoriteFlag = extras.getBoolean("favoriteFlag");
			mUpdateFlag = extras.getBoolean("updateFlag");
			if (mUpdateFlag) {
				String shopId = mContents.chirashi_.shopId_;
				if (mFavoriteFlag) {
					mFFavButton.setImageResource(R.mipmap.chirashi_fav_btn_on);
					mDelFavs.remove(shopId);
					mAddFavs.add(shopId);
					mFavShop = true;
				} else{
					mFFavButton.setImageResource(R.mipmap.chirashi_fav_btn);
					mDelFavs.add(shopId);
					mAddFavs.remove(shopId);
					mFavShop = false;
				}
			}

			if (mContents != null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						changeContent(mContents);
					}
				}, CHANGE_WAIT);
			}
			deliverLog(LOG_TRACKING_TYPE_DATA);
		} else if (data.getBooleanExtra("poptoroot", false)) {
			mResultIntent = new Intent();
			Bundle extras = data.getExtras();
			mResultIntent.putExtra("shopid", extras.getString("shopId"));
			mResultIntent.putExtra("favoriteFlag", extras.getBoolean("favoriteFlag"));
			mResultIntent.putExtra("updateFlag", extras.getBoolean("updateFlag"));
			mResultIntent.putExtra("poptoroot", true);
			mResultIntent.putExtra("currentPosition", mCurrentPos);
			mResultIntent.putExtra("deleted_clips_", mDelClips);
			mResultIntent.putExtra("deleted_favs_", mDelFavs);
			mResultIntent.putExtra("added_clips_", mAddClips);
			mResultIntent.putExtra("added_favs_", mAddFavs);
			mResultIntent.putExtra("showed_id_", mContents.chirashi_.id_);

			setResult(RESULT_OK, mResultIntent);
			finish();
		} else {
			// Otherwise the returned contents, if any, replace the current ones starting at page
			// 0, and the search type is kept when none is returned.
			final APIContents contents = (APIContents) data.getSerializableExtra(API_CONTENTS_KEY);
			if (contents != null) {
				mContents = contents;
				mCurrentPage = 0;
                mTrimController.setApiContents(contents);
				mSearchType = data.getIntExtra("SearchType", mSearchType);
			}
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					changeContent(mContents);
				}
			}, CHANGE_WAIT);
		}
	}

    /**
     * Shared display metrics, refreshed in onCreate and onConfigurationChanged.
     */
    private DisplayMetrics mDisplayMetrics = new DisplayMetrics();

	/**
	 * Builds or rebuilds the overlays for the current orientation; runs on first focus or resume
	 * and again after each configuration change.
	 */
	private void displayInit() {
		mHeaderLayout = findViewById(R.id.viewerHeader);
		mHeaderLayout.bringToFront();

		ImageView shopButton = findViewById(R.id.titleBarToShopInfo);
		mChirashiFooter = findViewById(R.id.chirashiFooter);
		mChirashiFooter.bringToFront();

		final ImageView ftButton = mChirashiFooter.findViewById(R.id.footerBackButton);
		ftButton.setOnClickListener(this);

		mFFavButton = findViewById(R.id.viewerFavButton);
		mFFavButton.bringToFront();
		mFFavButton.setOnClickListener(this);
		// Logged in: favorite state comes from the server once. Not logged in: a shop that cannot
		// be inserted locally is already a favorite, and the status counts as known at once.
		if (mLogin) {
			if (!mFavSent) {
				checkFavButtonByServerFavorite();
			}
			mFavSent = true;
		} else {
			if (!Favorite.canInsert(mContents.chirashi_.shopId_)) {
				mFFavButton.setImageResource(R.mipmap.chirashi_fav_btn_on);
				mFavShopNoLogin = true;
			} else {
				mFavShopNoLogin = false;
			}
			endGetFavStatus();
		}
		LinearLayout layout = findViewById(R.id.chirashiOthersViewLayout);
		layout.bringToFront();
		SameShopOthersView othersView = findViewById(R.id.sameshopOthersView);
		othersView.setVisibility(View.GONE);
		othersView.setCrossAdListener(this);
		othersView.setShareAPIShopListener(this);

		shopButton.setEnabled(true);
		shopButton.setOnClickListener(this);

		// mInitV is checked in landscape and mInitH in portrait, so the same-shop strip is filled
		// once per orientation.
		boolean initedFalg = isOrientationLandscape() ? mInitV: mInitH;

		mTrimController.refreshLayout(getResources().getDisplayMetrics().density, isOrientationLandscape());

		refreshSameShopOthersView(othersView, initedFalg, isOrientationLandscape());

		mPreparationLayout = findViewById(R.id.preparationLayout);
		mPreparationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mPreparationLayout.bringToFront();
		mPreparationChirashiTitle = findViewById(R.id.preparationChirashiTitle);
		mPreparationChirashiThumb = findViewById(R.id.preparationImageViewThumb);

		mCrossAdLayout = findViewById(R.id.crossAdLayout);
		mCrossAdArea = findViewById(R.id.crossAdArea);

		mCrossAdBg = findViewById(R.id.crossAdBg);
		mCrossAdBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		mCrossAdImage = findViewById(R.id.crossAdImage);
		mCrossAdBotton = findViewById(R.id.crossAdBotton);
		// Tab width in px is density times 26.5 dp, e.g. 2.0 × 26.5 = 53 px; the tab sits right of
		// the image, top-aligned.
		float bottonMarginDpValue = getResources().getDisplayMetrics().density;
		float bottonMargin = bottonMarginDpValue * BOTTON_WIDTH_DP_VALUE;
		int mBottonWidthLay = Math.round(bottonMargin);
		RelativeLayout.LayoutParams bottonParams = new RelativeLayout.LayoutParams(
				mBottonWidthLay, ViewGroup.LayoutParams.WRAP_CONTENT);
		bottonParams.addRule(RelativeLayout.RIGHT_OF, mCrossAdImage.getId());
		bottonParams.addRule(RelativeLayout.ALIGN_TOP, mCrossAdImage.getId());
		mCrossAdBotton.setLayoutParams(bottonParams);
		mCrossAdBottonWidth = Math.round(bottonMargin);

		ViewGroup.LayoutParams lay = null;
		// Display size in pixels, used for cross-ad sizing and for the open and Y offsets.
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point point = new Point();
		disp.getSize(point);
		mDisplayWidth  = point.x;
		mDisplayHeight = point.y;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		disp.getMetrics(displayMetrics);

		// Sized from the shorter display side. With a 1080 px side and a 53 px tab: 1080 × (540 +
		// 53) / 640 ≈ 1000.7, so width 1001 and height round(1000.7 × 450 / 593) = 759. The fields
		// then take the view's current laid-out size, so this runs again while either is still
		// zero.
		if(mCrossAdAreaWidth == 0 || mCrossAdAreaHeight == 0){
			// size the cross ad area from the shorter display side, based on a 640 x 450 layout
			float ratio = 540/640f;
			float ratioSize = 0;
			if (point.y > point.x) {
				ratioSize = point.x;
			} else {
				ratioSize = point.y;
			}
			ratioSize = ratioSize * ((ratio*640 + mCrossAdBottonWidth)/640);

			float ratioWidth = Math.round(ratioSize);
			float ratioHeight = Math.round(ratioSize * (300*1.5f)/(ratio*640 + mCrossAdBottonWidth));

			lay = new FrameLayout.LayoutParams(Math.round(ratioWidth), Math.round(ratioHeight));
			mCrossAdArea.setLayoutParams(lay);

			mCrossAdAreaWidth = mCrossAdArea.getWidth();
			mCrossAdAreaHeight = mCrossAdArea.getHeight();
		}

		// A bitmap that arrived before the sizes were known is scaled and shown here once both
		// widths exist.
		if(mCrossAdBottonWidth != 0 && mCrossAdAreaWidth != 0 && null != mCrossAdBitmap && !mCrossAdIsAdjust){
			mCrossAdBitmap = adjustCrossAdBitmap(mCrossAdBitmap);
			crossAdInit();
		}

		// Orientation changes move the panel to the new open or closed position without animation;
		// an invisible panel is removed from layout once the area size is known.
		visibleCrossAd();

		if (mCrossAdLayout.getVisibility() == View.VISIBLE) {
			mCrossAdBotton.setLayoutParams(mMlParams);
			setCrossAdOffset();
			doCrossAdAnimation(0, (mCrossAdIsOpen)?mCrossAdOpenX:mCrossAdCloseX, 0);
			if (!mCrossAdIsOpen) {
				mChirashiFooter.bringToFront();
				mPreparationLayout.bringToFront();
			}
		} else if (mCrossAdLayout.getVisibility() == View.INVISIBLE) {
			if (mCrossAdAreaWidth > 0) {
				mCrossAdLayout.setVisibility(View.GONE);
			}
		}

		// Without contents there are no controls or title to set.
		if (mContents == null) {
			return;
		}

		setControlStates(mContents, mCurrentPage);
		setTitle();

		// The tutorial only starts when no cross ad is on screen and the trim controller says it
		// is due.
		if (mCrossAdLayout.getVisibility() != View.VISIBLE &&
				mTrimController.needShowTutorial(this)) {
			startShowTutorial();
		}
	}

	/**
	 * Asks the server for the favorite shop list and updates the button; completion marks the
	 * favorite status known and tries the data log.
	 */
	private void checkFavButtonByServerFavorite() {
		new APIFavoriteShopList(this, new APIFavoriteShopList.APIFavoriteShopListListener() {
			@Override
			public void endAPIFavoriteShopListListener(APIFavoriteShopList api, Exception exception) {
				// Any failure counts as not a favorite.
				mFavShop = exception == null && isFavoriteShop(api.shopList, mContents.chirashi_.shopId_);

				if (mFavShop) {
					mFFavButton.setImageResource(R.mipmap.chirashi_fav_btn_on);
				} else {
					mFFavButton.setImageResource(R.mipmap.chirashi_fav_btn);
				}

				endGetFavStatus();
				sendLogAfterFavLoaded();
			}
		}).start();
	}

	/**
	 * Linear search by shop id; an empty list gives false.
	 */
	private boolean isFavoriteShop(List<APIFavoriteShopList.ShopListBean> favList, String shopId) {
		for (APIFavoriteShopList.ShopListBean bean : favList) {
			if (shopId.equals(bean.shopId)) {
				return true;
			}
		}
		return false;
	}

	private void sendLogAfterFavLoaded() {
		deliverLog(LOG_TRACKING_TYPE_DATA);
	}

	/**
	 * The strip follows header visibility; it is filled with this flyer once per orientation,
	 * otherwise only switched to it. A successful fill brings the rim back.
	 */
	private void refreshSameShopOthersView(final SameShopBaseView sameShopOthersView, boolean initFlag, boolean isLandscape) {
		if (mHeaderLayout.getVisibility() == View.VISIBLE) {
			sameShopOthersView.setVisibility(View.VISIBLE);
		} else {
			sameShopOthersView.setVisibility(View.GONE);
		}
		sameShopOthersView.setOnSelectedListener(this);
        if (sameShopOthersView.shouldAddChirashi(mContents.chirashi_) && !initFlag) {
            try {
                sameShopOthersView.addChirashi(this, mContents.chirashi_);
                if (isLandscape) {
                    mInitV = true;
                } else {
                    mInitH = true;
                }
                if (!mRimShowing) {
                    showRim();
                }
            } catch (Exception e) {
            }
        } else {
            sameShopOthersView.changeChirashi(mContents.chirashi_);
        }
        sameShopOthersView.bringToFront();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		cancelDismiss();
		super.onConfigurationChanged(newConfig);

		// Rebuilds the overlays for the new orientation, then resizes the container padding from
		// fresh metrics.
		displayInit();

		if (null != mChirashiContainerView) {
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(mDisplayMetrics);
			mChirashiContainerView.changePadding(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
		}
	}

	/**
	 * Clears the flag that lets a second drag change flyers.
	 */
	private void initDisplacementInfo() {
		mDisplacementFlag = false;
	}

	private void showClipTrimLayer() {
		showTrimLayer();
	}

	private void showPickGoTrimLayer() {
		showTrimLayer();
	}

	/**
	 * Entering the clip layer hides the rim, the ad area and the preview dialog, which slides away
	 * if shown.
	 */
	private void showTrimLayer() {
		mTrimController.showTrimLayer();

		hideRim();

		if (mCrossAdLayout.getVisibility() == View.VISIBLE) {
			mCrossAdArea.setVisibility(View.GONE);
		}

		if (mPreparationLayout.getVisibility() == View.VISIBLE) {
			transAnimation(mPreparationLayout);
		}
		AnalyticsLogger.sendChirashiClipScreenLog(this);

	}

	/**
	 * True when the drag goes against the preview dialog: positive distanceY while it is pinned to
	 * the top, or negative while pinned to the bottom.
	 */
	private boolean isSwipeReverse(float distanceY){
		boolean ret = false;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPreparationLayout.getLayoutParams();

		if (0.0f < distanceY && RelativeLayout.TRUE == lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP] &&
				RelativeLayout.TRUE != lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]) {
			ret = true;
		} else if (distanceY < 0.0f && RelativeLayout.TRUE == lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] &&
				RelativeLayout.TRUE != lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Pins the preview dialog to the top for the previous flyer or the bottom for the next one and
	 * fills its text, thumbnail and decorations; returns null when that neighbor does not exist.
	 */
	private RelativeLayout.LayoutParams createPreparationDialogLp(boolean isPrevious) {

		RelativeLayout.LayoutParams newLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		if (isPrevious && PREV_NODATA != getPreviousPos()) {

			newLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mPreparationChirashiTitle.setText(mPrevTitleText);
			mPreparationChirashiThumb.setImageBitmap(mPrevThumbBitmap);
			findViewById(R.id.previousPreparationShadow).setVisibility(View.VISIBLE);
			findViewById(R.id.previousPreparationText).setVisibility(View.VISIBLE);
			findViewById(R.id.previousPreparationLine).setVisibility(View.VISIBLE);
			findViewById(R.id.nextPreparationLine).setVisibility(View.GONE);
			findViewById(R.id.nextPreparationText).setVisibility(View.GONE);
			findViewById(R.id.nextPreparationShadow).setVisibility(View.GONE);
		} else if (!isPrevious && NEXT_NODATA != getNextPos()) {

			newLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mPreparationChirashiTitle.setText(mNextTitleText);
			mPreparationChirashiThumb.setImageBitmap(mNextThumbBitmap);
			findViewById(R.id.previousPreparationShadow).setVisibility(View.GONE);
			findViewById(R.id.previousPreparationText).setVisibility(View.GONE);
			findViewById(R.id.previousPreparationLine).setVisibility(View.GONE);
			findViewById(R.id.nextPreparationLine).setVisibility(View.VISIBLE);
			findViewById(R.id.nextPreparationText).setVisibility(View.VISIBLE);
			findViewById(R.id.nextPreparationShadow).setVisibility(View.VISIBLE);
		} else {
			return null;
		}
		return newLp;
	}

	/**
	 * Slides the preview dialog in or out by its own height depending on where it is pinned and
	 * whether it is showing.
	 */
	private void transAnimation(RelativeLayout rootDialogLayout) {
		if(mAnimatingFlag){
			return;
		}
		int dy= 0;
		int fromY=0;
		boolean animationFlag = false;

		RelativeLayout.LayoutParams rootDialogLayoutLp = (RelativeLayout.LayoutParams) rootDialogLayout.getLayoutParams();
		int[] rootDialogLayoutLpRules = rootDialogLayoutLp.getRules();

		// Top-pinned: a visible dialog slides from 0 to -1 (up and out); a hidden one is made
		// visible and slides from -1 to 0. Bottom-pinned mirrors this with +1.
		if (RelativeLayout.TRUE == rootDialogLayoutLpRules[RelativeLayout.ALIGN_PARENT_TOP] &&
				RelativeLayout.TRUE != rootDialogLayoutLpRules[RelativeLayout.ALIGN_PARENT_BOTTOM]) {
			if (View.GONE != mPreparationLayout.getVisibility()) {
				dy = -1;
				fromY = 0;
			} else {
				mPreparationLayout.setVisibility(View.VISIBLE);
				fromY = -1;
			}

		} else if (RelativeLayout.TRUE == rootDialogLayoutLpRules[RelativeLayout.ALIGN_PARENT_BOTTOM] &&
				RelativeLayout.TRUE != rootDialogLayoutLpRules[RelativeLayout.ALIGN_PARENT_TOP]) {
			if (View.GONE != mPreparationLayout.getVisibility()) {
				dy = 1;
				fromY = 0;
			} else {
				mPreparationLayout.setVisibility(View.VISIBLE);
				fromY = 1;
			}
		} else {
			// The dialog must be pinned to exactly one of top or bottom.
			throw new IllegalStateException();
		}

		// a non-zero destination means the dialog slides out and is hidden afterwards
		if (0 == dy) {
			animationFlag = false;
		} else {
			animationFlag = true;
			initDisplacementInfo();
		}

		// Only a slide-out (non-zero destination) hides the dialog when it ends.
		final boolean ani = animationFlag;
		rootDialogLayout.startAnimation(createTranceAnimation(fromY, dy, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mPreparationLayout.bringToFront();
				mAnimatingFlag = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (ani) {
					mPreparationLayout.setVisibility(View.GONE);
				}
				mAnimatingFlag = false;
			}
		}));
	}

	/**
	 * After the container fades out, slides the preview dialog toward the screen, fades it within
	 * 100 ms, and once the slide ends loads the neighbor flyer it shows.
	 */
	private void transAnimAndChangeChirashi(RelativeLayout rootDialogLayout) {

		int dy= 0;
		int fromY=0;

		mDestinationPos = -1;
		RelativeLayout.LayoutParams rootDialogLayoutLp = (RelativeLayout.LayoutParams) rootDialogLayout.getLayoutParams();
		int[] rootDialogLayoutLpRules = rootDialogLayoutLp.getRules();

		// Top-pinned means the previous flyer and a downward slide; bottom-pinned the next flyer
		// and an upward slide.
		if (RelativeLayout.TRUE == rootDialogLayoutLpRules[RelativeLayout.ALIGN_PARENT_TOP] &&
				RelativeLayout.TRUE != rootDialogLayoutLpRules[RelativeLayout.ALIGN_PARENT_BOTTOM]) {
			dy = 1;
			fromY = 0;
			mDestinationPos = getPreviousPos();
		} else if (RelativeLayout.TRUE == rootDialogLayoutLpRules[RelativeLayout.ALIGN_PARENT_BOTTOM] &&
				RelativeLayout.TRUE != rootDialogLayoutLpRules[RelativeLayout.ALIGN_PARENT_TOP]) {
			dy = -1;
			fromY = 0;
			mDestinationPos = getNextPos();
		} else {
			throw new IllegalStateException();
		}

		TranslateAnimation anim1= createTranceAnimation(fromY, dy, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mAnimatingFlag = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// mDestinationPos comes from the pinned side; the dialog is only pinned by
				// createPreparationDialogLp when that neighbor exists.
				final Chirashi destinationChirashi = mChirashiListFromChirashi.get(mDestinationPos);
				mVerticalMove = true;
				callAPIContentsByChirashi(destinationChirashi);

				mPreparationLayout.setVisibility(View.GONE);
			}
		});

		AlphaAnimation anim2= new AlphaAnimation(1.0f, 0.0f);
		{

			anim2.setDuration(100);
			anim2.setInterpolator(new LinearInterpolator());

		}

		AnimationSet set = new AnimationSet(false);
		set.addAnimation(anim1);
		set.addAnimation(anim2);
		// Both parts start 200 ms after the set starts.
		set.setStartOffset(200);
		rootDialogLayout.startAnimation(set);
	}

	// vertical slide, measured in multiples of the view's own height
	private TranslateAnimation createTranceAnimation(int fromY, int dy, Animation.AnimationListener listener) {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, dy);
    	{

	    	// Every preview slide lasts 300 ms and slows toward its end.
	    	anim.setDuration(300L);
	    	anim.setInterpolator(new DecelerateInterpolator());
	    	anim.setAnimationListener(listener);
    	}
		return anim;
	}

	/**
	 * Adds tracking parameters to recommend-page links, including links whose recommend target is
	 * embedded after an "r=" redirect prefix; any other URL is returned unchanged.
	 */
	private String addRecomParameter(String url) {
		String linkUrl = url;
		Pattern pRecom;
		Matcher mRecom;
		String tmpLinkUrl;

		// If the redirect form matches, only the embedded target (group 2) is tested and extended,
		// and the prefix (group 1) is put back in front afterwards.
		pRecom = Pattern.compile(LINK_XML_RECOM_PATTERN2);
		mRecom = pRecom.matcher(linkUrl);
		if (mRecom.matches()) {
			tmpLinkUrl = mRecom.group(2);
		} else {
			tmpLinkUrl = linkUrl;
		}

		pRecom = Pattern.compile(LINK_XML_RECOM_PATTERN1);
		if (!pRecom.matcher(tmpLinkUrl).matches()) {
			return linkUrl;
		}
		// Appends the area and SUID parameters via AndroidUtil, then "influx=appli", which
		// showLinkDialog and runLinkIntent later use to route the link back to the caller.
		tmpLinkUrl = String.format("%s&%s", AndroidUtil.addSUIDParam(this, AndroidUtil.addMyAreaParam(this, tmpLinkUrl)), "influx=appli");
		if (mRecom.matches()) {
			tmpLinkUrl = String.format("%s%s",mRecom.group(1), tmpLinkUrl);
		}
		linkUrl = tmpLinkUrl;

		if(Constants.isDebug)	Log.d(TAG, linkUrl);
		return linkUrl;
	}

	/**
	 * Fills area and login parameters into links on the service domain; malformed URLs and other
	 * hosts come back unchanged.
	 */
	private String addMyareaParameter(String url) {
		String linkUrl = url;
		double lat = 0;
		double lng = 0;
		URL aURL = null;
		String host =null;
		String query=null;

		try {
			aURL = new URL(linkUrl);
		} catch (MalformedURLException e) {
			Log.i(TAG,linkUrl);
			return linkUrl;
		}
		// Missing host or query become empty strings so the pattern checks below never see null.
		host = (aURL.getHost() == null ) ? "" : aURL.getHost();
		query = (aURL.getQuery() == null ) ? "" : aURL.getQuery();

		if (Pattern.compile(LINK_XML_DOMAIN_PATTERN).matcher(host).matches()) {
			// The area flag appends "&lat=…&lng=…" from the saved area; without a saved area
			// nothing is added.
			if (query.contains(LINK_XML_QUERY_PATTERN)) {
				MyAreaLogic myaLogic = new MyAreaLogic();
				MyArea myArea = myaLogic.getMyArea(this);
				if (myArea != null) {
					lat = myArea.getLat();
					lng = myArea.getLng();
					linkUrl = linkUrl + "&lat=" + lat + "&lng=" + lng;
				}
			}
			// The placeholder becomes lat, an encoded comma "%2C", then lng, e.g. "35.6%2C139.7";
			// with no saved area it is simply removed.
			if (query.contains(LINK_XML_QUERY_MY_AREA_VAL)) {
				MyAreaLogic myaLogic = new MyAreaLogic();
				MyArea myArea = myaLogic.getMyArea(this);
				if (myArea == null) {
					linkUrl = linkUrl.replace(LINK_XML_QUERY_MY_AREA_VAL, "");
				} else {
					lat = myArea.getLat();
					lng = myArea.getLng();

					StringBuilder builder = new StringBuilder();
					builder.append(lat).append("%2C").append(lng);
					String latLng = builder.toString();
					linkUrl = linkUrl.replace(LINK_XML_QUERY_MY_AREA_VAL, latLng);
				}
			}
			// Only for logged-in users on https links whose query asks for it is the auth
			// placeholder replaced by the login token.
			if (mLogin) {
				if ("https".equals(aURL.getProtocol())) {
					if (query.contains(LINK_XML_AUTH_PATTERN)) {
						if (Constants.isDebug) Log.d("addMyareaParameter", linkUrl);

						// replace the auth placeholder parameter with the login token
						String pntauth = "pntauth=" + (new MyPageLogic(this).getPntauthLogin());
						String linkUrls[] = linkUrl.split("&");
						// No "&" at all: everything from the placeholder on is cut off and
						// replaced by the token parameter.
						if (linkUrls.length < 2) {
							linkUrl = String.format("%s%s", linkUrl.substring(0, linkUrl.indexOf(LINK_XML_AUTH_PATTERN)), pntauth);
						} else {
							StringBuilder sbLinkUrl = new StringBuilder();
							// The placeholder is in the first segment (right after "?"): it is
							// replaced in place and the rest is kept.
							if (linkUrls[0].contains(LINK_XML_AUTH_PATTERN)) {
								int pos = linkUrl.indexOf(LINK_XML_AUTH_PATTERN);
								sbLinkUrl.append(linkUrl.substring(0, pos)).append(pntauth).append(linkUrl.substring(pos + LINK_XML_AUTH_PATTERN.length()));
							} else {
								// Otherwise every segment starting with the placeholder is dropped
								// and the token goes last, so "?a=1&addparam=pntauth&b=2" becomes
								// "?a=1&b=2&pntauth=…".
								sbLinkUrl.append(linkUrls[0]);
								for (int i = 1; i < linkUrls.length; i++) {
									String str = linkUrls[i];
									if (str.startsWith(LINK_XML_AUTH_PATTERN)) continue;
									sbLinkUrl.append("&")
											 .append(str);
								}
								sbLinkUrl.append("&")
										 .append(pntauth);
							}
							linkUrl = sbLinkUrl.toString();
						}
					}
				}
			}
		}
		return linkUrl;
	}

	/**
	 * Links marked "influx=appli" skip the dialog; tel links ask before dialing and others before
	 * opening the browser. The confirm label sits on the negative button and the decline label on
	 * the positive one.
	 */
	private void showLinkDialog(final String url) {
        if (url.contains("influx=appli")) {
            runLinkIntent(url);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String okButtonLabel = "はい";
        if (url.startsWith("tel")) {
			builder.setMessage(url).setTitle("こちらの番号に発信しますか？");
			okButtonLabel = "発信";
        } else {
            builder.setTitle("ブラウザを起動します");
            builder.setMessage("ページを表示しますか？");
        }
        builder.setNegativeButton(okButtonLabel, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
            	runLinkIntent(url);
                AnalyticsLogger.tapLinkChirashiViewer(getBaseContext(), mContents, url);
            }
        });
        builder.setPositiveButton("いいえ", null);
        AlertDialog alert = builder.create();
        alert.show();
        // The rim stays up while the dialog is shown.
        cancelDismiss();
	}


	/**
	 * Marked links close the viewer and hand the URL to the caller; favorite-flag links also save
	 * the shop as a favorite before the browser opens.
	 */
	private void runLinkIntent(String url) {
		if (url.contains("influx=appli")) {
			Intent intent = new Intent();
			intent.putExtra("key_modal_by_viewer_", true);
			intent.putExtra("key_url_", url);
			mResultIntent = intent;
			setResult(RESULT_OK, mResultIntent);
			finish();
			return ;
		}

		// The favorite is saved only when no alert is showing; when logged out, an existing local
		// favorite or a count of 100 or more skips saving, and the browser still opens.
		if (url.contains("shufoofavorite=1")) {
            if (!mRimShowing) {
                showRim();
            }

            cancelDismiss();
			if (mAlert == null || !mAlert.isShowing()) {
				if (!mLogin) {
					if (!Favorite.canInsert(mContents.chirashi_.shopId_)) {
						openBrowser(url);
						return;
					}
					if(99 < Favorite.count()){
						AlertDialog alert = new AlertDialog.Builder(self).setMessage("お気に入り登録上限の100件に達しました。\nこの店舗を登録するには、[お気に入り店舗の管理]で他の店舗を解除してください。")
								.setPositiveButton("閉じる", null).create();
						alert.setOnDismissListener(this);
						alert.show();
	                    openBrowser(url);
	                    return;
	                }
				}
				// endFavorite uses this flag to also send the cross-recommend favorite log.
				mCrossAdFavFlag = true;
				saveFavorite();
			}
		}
		openBrowser(url);
	}

	private void openBrowser(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);

		// Opening the browser always clears the log gate, then the page-type call marks the log as
		// sent without sending the data log.
		forceEnableSendLog();
		deliverLog(LOG_TRACKING_TYPE_PAGE);
	}

	/**
	 * Restarts the four-second rim fade.
	 */
	private void setFadeoutTimer() {
		cancelDismiss();

		mDismissTimer = new Timer();
		mDismissTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's thread, so hiding is posted to the main handler;
				// the rim stays while the cross-ad panel is open.
				mHandler.post(new Runnable() {
					public void run() {
                        if (!mCrossAdIsOpen) {
                            hideRim();
                        }
                    }
                });
			}
		};
		mDismissTimer.schedule(mDismissTask, DISMISS_TIME);
	}

	/**
	 * Routes footer, favorite, memo, shop info and share taps.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.footerBackButton:
				procWhichReturns();
				break;
			case R.id.footerNextButton:
				onRightBoundary();
				break;
			case R.id.footerOmoteUraButton:
				// Both branches toggle between pages 0 and 1: with a right spread, page 0 calls
				// moveLeft, which adds 1, and page 1 calls moveRight, which subtracts 1; the other
				// spread mirrors this.
				if (mSpreadRight) {
					if (mCurrentPage == 0) {
						moveLeft();
					} else {
						moveRight();
					}
				} else {
					if (mCurrentPage == 0) {
						moveRight();
					} else {
						moveLeft();
					}
				}
				break;
			case R.id.footerPrevButton:
				onLeftBoundary();
				break;
			case R.id.viewerFavButton:
				AnalyticsLogger.sendTapChirashiViewerEditFavLog(this,
						isNotFavorite(), mContents.chirashi_.shopId_, mContents.chirashi_.shopName_);
				tryAddFavorite();
				break;
			case R.id.viewerMemoButton:
				if (ViewerMemoListDialogFragment.isExists(getSupportFragmentManager())) return;
				AnalyticsLogger.tapChirashiViewerAddMemo(self);
				ViewerMemoListDialogFragment.show(getSupportFragmentManager());
				break;
			case R.id.titleBarToShopInfo:
			case R.id.viewerShopInfoBalloon:
				AnalyticsLogger.tapShopdetailChirashiviewer(self, mContents.chirashi_);
				gotoShopInfo();
				break;
			case R.id.chirashiShare:
				// The shared sharing flag keeps a second tap from opening another share sheet
				// while one is in progress.
				if (!ShareHelper.Companion.isSharingFlg()) {
					ShareHelper.Companion.setSharingFlg(true);
					final Chirashi chirashi = mContents.chirashi_;
					final String param = "utm_source=share&utm_medium=chirashi";
					final String url = "https://s.shufoo.net/chirashi/%s/%s/?" + param;
					// Fills shop id then flyer id into the share URL; the hashtag variant adds a
					// hashtag line before the URL.
					final String formatUrl = String.format(url, chirashi.shopId_, chirashi.id_);

					AnalyticsLogger.tapChirashiShareButton(ViewerActivity.this, chirashi);

					final String textToShare =
							String.format("%sのチラシ | Shufoo!（シュフー）\n", chirashi.shopName_) + formatUrl;

					final String hashtagText =
							String.format("%sのチラシ | Shufoo!（シュフー）\n", chirashi.shopName_) +
									"#Shufoo #シュフー #チラシ\n" + formatUrl;

					ShareHelper.Companion.showProgressDialog(getSupportFragmentManager());
					ShareHelper.Companion.showShareSheet(ViewerActivity.this, textToShare, hashtagText, "chirashi");
				}
				break;
		}
	}

	/**
	 * Back from footer or key: returns the standard result and closes.
	 */
	private void procWhichReturns() {

			setResultIntentForBack();
			setResult(RESULT_OK, mResultIntent);
			finish();
	}

	/**
	 * Standard result: shop, favorite flags, list position, the four change sets and the shown
	 * flyer id.
	 */
	private void setResultIntentForBack() {
		mResultIntent = new Intent();
		mResultIntent.putExtra("shopId", mContents.chirashi_.shopId_);
		mResultIntent.putExtra("favoriteFlag", mFavoriteFlag);
		mResultIntent.putExtra("updateFlag", mUpdateFlag);
		mResultIntent.putExtra("DISPLAY_BACK_FLAG", true);
		mResultIntent.putExtra("currentPosition", mCurrentPos);
		mResultIntent.putExtra("deleted_clips_", mDelClips);
		mResultIntent.putExtra("deleted_favs_", mDelFavs);
		mResultIntent.putExtra("added_clips_", mAddClips);
		mResultIntent.putExtra("added_favs_", mAddFavs);
		mResultIntent.putExtra("showed_id_", mContents.chirashi_.id_);
	}

	/**
	 * Closes the viewer and asks the caller to open shop info for this shop.
	 */
	private void gotoShopInfo() {
		mResultIntent = new Intent();
		mResultIntent.putExtra(TransitionHelper.DESTINATION.SHOP_INFO, true);
		mResultIntent.putExtra("shopid", mContents.chirashi_.shopId_);

		setResult(RESULT_OK,mResultIntent);
		finish();
	}

	/**
	 * Closes the viewer and asks the caller to open memos, marking that a trim was made.
	 */
	@Override
	public void gotoMemo() {
		mResultIntent = new Intent();
		mResultIntent.putExtra(TransitionHelper.DESTINATION.MEMO, true);
		mResultIntent.putExtra("trim_has_done", true);

		setResult(RESULT_OK,mResultIntent);
		finish();
	}

	/**
	 * Restores the ad area hidden by the trim layer, but only while the cross-ad layout itself is
	 * visible.
	 */
	@Override
	public void visibleCrossAd() {
		if (mCrossAdLayout.getVisibility() == View.VISIBLE) {
			mCrossAdArea.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles the favorite: an existing favorite (server state when logged in, local state
	 * otherwise) is deleted; a new one is saved unless 100 or more already exist.
	 */
	private void tryAddFavorite() {
        if (!mRimShowing) {
            showRim();
        }
        cancelDismiss();
        if (mAlert != null) {
			if (mAlert.isShowing()) {
                return;
            }
        }
        if (mLogin) {
        	if (mFavShop) {
        		deleteFavorite(mContents.chirashi_.shopId_);
        		return ;
        	}

        } else {
        	if (!Favorite.canInsert(mContents.chirashi_.shopId_)) {
        		deleteFavorite(mContents.chirashi_.shopId_);
        		return ;
        	}
        }
		// A count above 99, i.e. 100 or more, shows the limit dialog; its dismissal restarts the
		// rim fade through onDismiss.
		if (99 < Favorite.count()) {
			AlertDialog alert = new AlertDialog.Builder(self).setMessage("お気に入り登録上限の100件に達しました。\nこの店舗を登録するには、[お気に入り店舗の管理]で他の店舗を解除してください。")
					.setPositiveButton("閉じる", null).create();
			alert.setOnDismissListener(this);
			alert.show();
			return ;
		}
    	saveFavorite();
	}
	/**
	 * Inserts the shop into favorites; the result arrives in endFavorite because the activity is
	 * the holder.
	 */
	private void saveFavorite() {
		Favorite fav = new Favorite(this, "チラシビューア");
		fav.shopId_ = mContents.chirashi_.shopId_;
		fav.shopName_ = mContents.chirashi_.shopName_;
		fav.categoryId_ = mContents.chirashi_.categoryId_;
		fav.address_ = "";
		fav.insert(self);
	}
	/**
	 * Deletes with its own holder so a successful delete turns the button off and moves the shop
	 * from the add set to the delete set.
	 */
	private void deleteFavorite(final String shopId) {
		try {
			Favorite fav = new Favorite(new Favorite.FavoriteHolder() {
				@Override
				public void endFavorite(Exception e, boolean favo) {
	            	showRim();
	            	setFadeoutTimer();
					if (e == null) {
						mFFavButton.setImageResource(R.mipmap.chirashi_fav_btn);
						mFavoriteFlag = false;
						mUpdateFlag = true;
						mAddFavs.remove(shopId);
						mDelFavs.add(shopId);
						mFavShop = false;
					}
				}
			}, "チラシビューア");
			fav.delete(this, shopId);
		} catch (Exception e1) {
			e1.getStackTrace();
		}
	}

	/**
	 * Called after a favorite insert; on success the button turns on, the shop moves into the add
	 * set and the change is flagged for the caller.
	 */
	@Override
	public void endFavorite(Exception e, boolean favo) {
		showRim();
		setFadeoutTimer();
		if (e == null) {
			mFFavButton.setImageResource(R.mipmap.chirashi_fav_btn_on);
			mFavoriteFlag = true;
			mUpdateFlag = true;
			String shopId = mContents.chirashi_.shopId_;
			mDelFavs.remove(shopId);
			mAddFavs.add(shopId);
			mFavShop = true;
			if (mCrossAdFavFlag) {
				AnalyticsLogger.sendTapOnCrossRecommendFavLog(this, mContents.chirashi_.shopId_,
						mContents.chirashi_.shopName_);
				mCrossAdFavFlag = false;
			}
		}
	}

	/**
	 * Left and right map to page order by reading direction: with a right-opening spread, left is
	 * the next page.
	 */
	private void moveLeft() {
		if (!mContents.getOpSpreadIsRight()) {
			changePage(mCurrentPage - 1);
		} else {
			changePage(mCurrentPage + 1);
		}
	}

	private void moveRight() {
		if (!mContents.getOpSpreadIsRight()) {
			changePage(mCurrentPage + 1);
		} else {
			changePage(mCurrentPage - 1);
		}
	}

	/**
	 * Replaces the container with the given page; without service it offers a retry, and while
	 * mChanging is set the call is ignored.
	 */
	private void changePage(final int page) {
		if (AndroidUtil.getNoServiceFlag(self)) {
			showRetryDialog(new Runnable() {
				@Override
				public void run() {
					changePage(page);
				}
			});
			return ;
		}

		if (mChanging) {
			return;
		}
		mChanging = true;

        cancelDismiss();
        // New container, trim target and footer in that order, then the guard is released after
        // CHANGE_WAIT.
        setChirashiLayoutView(page);
		mTrimController.setChirashiView(mChirashiContainerView);
		setControlStates(mContents, page);
		mHandler.postDelayed(mRefreshRunnable,CHANGE_WAIT);

		if (mRimShowing) {
			setFadeoutTimer();
		}

		// Each page change sends a viewer action log with the page and favorite state.
		deliverViewerActionLog(page);
	}

	private void deliverViewerActionLog(int page) {
		new APIChirashiViewerActionLog(this, mContents.chirashi_, page, mLogin ? mFavShop : mFavShopNoLogin);
    }

	/**
	 * Shows new contents: same-shop strip, favorite state, container, footer and title are
	 * refreshed.
	 */
	private void changeContent(APIContents contents) {
		cancelDismiss();
		this.mContents = contents;
        mTrimController.setApiContents(contents);
		SameShopOthersView othersView = findViewById(R.id.sameshopOthersView);
		changeSameShopOthersView(othersView, contents);
		// The favorite state must be known again before the data log can be sent.
		if (mLogin) {
			checkFavButtonByServerFavorite();
		} else {
			if (!Favorite.canInsert(mContents.chirashi_.shopId_)) {
				mFFavButton.setImageResource(R.mipmap.chirashi_fav_btn_on);
				mFavShopNoLogin = true;
			} else {
				mFFavButton.setImageResource(R.mipmap.chirashi_fav_btn);
				mFavShopNoLogin = false;
			}
			endGetFavStatus();
		}
		// The page shown stays when these contents have it; otherwise the first page shows.
		final int page = mCurrentPage < contents.containers() ? mCurrentPage : 0;
        setChirashiLayoutView(page);
		mTrimController.setChirashiView(mChirashiContainerView);
		setControlStates(mContents, page);
		// Cleared so onPageChanged can record the first page of the new contents.
		mFirstPageLoaded = false;
		mHandler.postDelayed(mRefreshRunnable,CHANGE_WAIT);

		if (!mRimShowing) {
			showRim();
		} else {
			setFadeoutTimer();
		}


		setTitle();
	}

	/**
	 * Removes any banner; a fresh chirashi fill is done without a banner here, while a switch
	 * re-adds it when the loaded shop allows ad networks.
	 */
	private void changeSameShopOthersView(SameShopBaseView sameShopOthersView, APIContents contents) {
		deleteAdView();

		if (sameShopOthersView.shouldAddChirashi(contents.chirashi_)) {
			sameShopOthersView.addChirashi(this, contents.chirashi_);
		} else {
			sameShopOthersView.changeChirashi(contents.chirashi_);

			if (mAPIShop != null && mAPIShop.isShowAdnetwork()) {
				setAdView();
			}
		}
	}

	/**
	 * Every dialog using this listener clears the change guard and brings back or refreshes the
	 * rim.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		mChanging = false;
        if (mRimShowing) {
			setFadeoutTimer();
		} else {
			showRim();
		}
	}

	/**
	 * Ignored while the trim layer is up; otherwise shows the rim once and starts the fade timer.
	 */
	private void showRim() {
		if (mTrimController.isShowingTrimLayer()) {
			return;
		}

		if (!mRimShowing) {
			setFadeoutTimer();
			findViewById(R.id.viewerHeader).setVisibility(View.VISIBLE);
			findViewById(R.id.chirashiFooter).setVisibility(View.VISIBLE);
			SameShopOthersView othersView = findViewById(R.id.sameshopOthersView);
			if (othersView.shouldShow()) {
				othersView.setVisibility(View.VISIBLE);
			}
			mRimShowing = true;
		}
	}

    /**
     * Cancels the fade first so a pending timer cannot act again.
     */
    private void hideRim() {
        try {
            cancelDismiss();
            findViewById(R.id.viewerHeader).setVisibility(View.GONE);
            findViewById(R.id.chirashiFooter).setVisibility(View.GONE);
            SameShopOthersView othersView = findViewById(R.id.sameshopOthersView);
            if (othersView.shouldShow()) {
                othersView.setVisibility(View.GONE);
            }
            mRimShowing = false;
        } catch (NullPointerException e) {
        }
    }

    /**
     * When the balloon is not allowed, both views are hidden, unhooked and their pulse stopped
     * whatever visibility was asked for.
     */
    private void setBalloonVisibility(int visibility) {
        if (!mIsBalloonVisible) {
            UiHelper.safeSetVisibility(this, R.id.viewerShopInfoBalloon, View.GONE);
            UiHelper.safeSetVisibility(this, R.id.viewerShopInfoBalloonOn, View.GONE);
            UiHelper.safeSetOnClickListener(this, R.id.viewerShopInfoBalloon, null);

            findViewById(R.id.viewerShopInfoBalloonOn).clearAnimation();
        } else {
            UiHelper.safeSetVisibility(this, R.id.viewerShopInfoBalloon, visibility);
            UiHelper.safeSetVisibility(this, R.id.viewerShopInfoBalloonOn, visibility);

            UiHelper.safeSetOnClickListener(this, R.id.viewerShopInfoBalloon, this);

            if (visibility == View.VISIBLE) {
                startBalloonAnimation();
            }
        }
    }

	/**
	 * Taps in the same-shop strip only count while the rim shows, and selecting the flyer already
	 * shown does nothing.
	 */
	@Override
	public void onSelected(View v, Chirashi chirashiData) {
        if (!mRimShowing || chirashiData.id_.equals(mContents.chirashi_.id_)) {
            return;
        }

		AnalyticsLogger.tapSameShopChirashiChirashiviewer(this, chirashiData);
		callAPIContentsByChirashi(chirashiData);
	}

	/**
	 * Touching the strip keeps the rim up by restarting its fade.
	 */
	@Override
	public void onTouched(View v, MotionEvent event) {
        if (mRimShowing) {
            cancelDismiss();
            setFadeoutTimer();
        } else {
            showRim();
        }
    }

    /**
     * Safe to call repeatedly and before any timer exists.
     */
    private void cancelDismiss() {
		if (mDismissTask != null) {
			mDismissTask.cancel();
		}
		if (mDismissTimer != null) {
			mDismissTimer.purge();
			mDismissTimer.cancel();
		}
	}

	/**
	 * Lets the same-shop view act only while the rim is visible.
	 */
	@Override
	public boolean shouldExec() {
		return mRimShowing;
	}

	/**
	 * Starts loading the given flyer's contents; the result comes to contentsDidLoad. Without
	 * service a retry dialog is shown instead.
	 */
	public void callAPIContentsByChirashi(final Chirashi chirashiData) {
		if (AndroidUtil.getNoServiceFlag(self)) {
			showRetryDialog(new Runnable() {
				@Override
				public void run() {
					callAPIContentsByChirashi(chirashiData);
				}
			});
			return ;
		}

        final APIContents api = new APIContents(this, chirashiData);
        try {
            api.start();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mChanging = false;
        }
	}

	/**
	 * Applies loaded contents or offers a retry; the progress overlay is hidden in both cases.
	 */
	@Override
	public void contentsDidLoad(Object sender, Exception e, final Object data) {
		mAnimatingFlag = false;
		if (e == null) {
			final APIContents loadedContents = (APIContents) sender;
			final String newShopid = loadedContents.chirashi_.shopId_;
			// Read before mContents is replaced so a vertical move can tell whether the shop
			// changed.
			final String oldShopid = mContents.chirashi_.shopId_;

			mContents = loadedContents;
			mCurrentPage = 0;
			// After a vertical move the list position follows the new flyer, the same-shop strip
			// must be refilled in both orientations, and a different shop drops its cross ad and
			// allows a new request.
			if (mVerticalMove) {
				mCurrentPos = loadedContents.chirashi_.chirashiIndex_;
				mInitH = false;
				mInitV = false;
				mVerticalMove = false;
				if (!newShopid.equals(oldShopid)) {
					mCrossAdBitmap = null;
					sAvailableRequest = true;
					mCrossAdIsAdjust = false;

					mCrossAdLayout.setVisibility(View.GONE);
				}
				setCrossAdRandomLogParam();
			}

			// Resets the log gate before changeContent so this flyer gets its own data log.
			initSendLog();
			changeContent(loadedContents);

			saveHistory(loadedContents);
		} else {
			showRetryDialog(new Runnable() {
				@Override
				public void run() {
					callAPIContentsByChirashi((Chirashi) data);
				}
			});
		}
		mProgressLayout.setVisibility(View.GONE);
	}

    /**
     * Only one alert is kept in mAlert; an open one is dismissed first.
     */
    private void showRetryDialog(final Runnable retry) {
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
        mAlert = new AlertDialog.Builder(self).setMessage(getString(R.string.error_data))
                .setPositiveButton(getString(R.string.button_name_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
						mChanging = false;
						mAnimatingFlag = false;
						// Closing without retry after a vertical move returns the container to the
						// flyer that was showing.
						if (mVerticalMove) {
							mChirashiContainerView.returnShowChirashi();
							mVerticalMove = false;
						}
						mProgressLayout.setVisibility(View.GONE);
					}
				})
				.setNegativeButton(getString(R.string.reget_button_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        retry.run();
                    }
                }).create();
		// The dialog cannot be cancelled by back or an outside tap, so one of its buttons must be
		// chosen.
		mAlert.setCancelable(false);
		mAlert.setCanceledOnTouchOutside(false);
		mAlert.setOnDismissListener(self);
		mAlert.show();
	}

	/**
	 * For each existing neighbor, starts its thumbnail download and builds its two-line preview
	 * title the same way as the title bar.
	 */
	private void prepareChirashi() {
		ArrayList<Chirashi> chirashiList = mChirashiListFromChirashi;
		String url = null;
		Chirashi chirashi = null;
		if (PREV_NODATA != getPreviousPos()) {
			chirashi = chirashiList.get(getPreviousPos());
			// The thumbnail path is appended to the flyer's content URI; the loaded bitmap arrives
			// in thumbLoadDidEnd keyed by flyer id.
			url = chirashi.contentURI_ + "/index/img/thumb/thumb_sp.jpg";
			ThumbLoader.getInstance(getBaseContext()).doDownloadBitmap4Viewer(url, this, chirashi.id_);

			mPrevTitleText = new StringBuilder();

			String shopName = chirashi.shopName_;
			String title = chirashi.title_;
			int maxTitleChars = 18;
			if (!isOrientationLandscape() && chirashiTitleLengthAdjustment(Common.getShortText(title, maxTitleChars))) {
				maxTitleChars= 16;
			}
			mPrevTitleText.append(Common.getShortText(shopName, 18, 7))
						  .append(System.getProperty("line.separator"))
						  .append(Common.getShortText(title, maxTitleChars));
		}

		if (NEXT_NODATA != getNextPos()) {
			chirashi = chirashiList.get(getNextPos());
			url = chirashi.contentURI_ + "/index/img/thumb/thumb_sp.jpg";
			ThumbLoader.getInstance(getBaseContext()).doDownloadBitmap4Viewer(url, this, chirashi.id_);

			mNextTitleText = new StringBuilder();

			String shopName = chirashi.shopName_;
			String title = chirashi.title_;
			int maxTitleChars = 18;
			if (!isOrientationLandscape() && chirashiTitleLengthAdjustment(Common.getShortText(title, maxTitleChars))) {
				maxTitleChars= 16;
			}
			mNextTitleText.append(Common.getShortText(shopName, 18, 7))
						  .append(System.getProperty("line.separator"))
						  .append(Common.getShortText(title, maxTitleChars));
		}
	}
	/**
	 * Sentinel for no neighbor; it can never be a valid list index.
	 */
	private static final int PREV_NODATA = -1;
	private static final int NEXT_NODATA = -1;
	/**
	 * With 5 flyers, position 0 has no previous and position 3 gives 2; lists of 0 or 1 flyers
	 * never have a neighbor.
	 */
	private int getPreviousPos() {
		if (mChirashiListSize <= 1) {
			return PREV_NODATA;
		} else if (0 < mCurrentPos && mCurrentPos < mChirashiListSize) {
			return mCurrentPos - 1;
		} else {
			return PREV_NODATA;
		}
	}

	/**
	 * With 5 flyers, position 3 gives 4 and position 4 gives none; a position of -1 also gives
	 * none.
	 */
	private int getNextPos() {
		if (mChirashiListSize <= 1) {
			return NEXT_NODATA;
		} else if (0 <= mCurrentPos && mCurrentPos < mChirashiListSize - 1) {
			return mCurrentPos + 1;
		} else {
			return NEXT_NODATA;
		}
	}

	/**
	 * Title view must be looked up before chirashiTitleConstruction measures it.
	 */
	private void setTitle() {
		mTvChirashiTitle = findViewById(R.id.titleBarTextView);
		chirashiTitleConstruction();
		prepareChirashi();
	}

	/**
	 * Cached usable title width in px; -1 means not yet measured.
	 */
	private int mHeaderWidthSize = -1;

	/**
	 * Returns true when the text is wider than the title view's width without compound padding,
	 * measured with the view's own paint.
	 */
	public boolean chirashiTitleLengthAdjustment(String targetText) {

		boolean isTooLongText = false;
		TextPaint paint = mTvChirashiTitle.getPaint();

		// A zero width, as before layout, is not kept as final and is measured again on the next
		// call.
		if ((mHeaderWidthSize == -1) || (mHeaderWidthSize == 0)) {
			mHeaderWidthSize =
						mTvChirashiTitle.getWidth()
					  - mTvChirashiTitle.getCompoundPaddingLeft()
					  - mTvChirashiTitle.getCompoundPaddingRight();
		}

		// Checks each prefix from empty to the whole text and stops at the first one wider than
		// the space.
		for(int i = 0 ; i <= targetText.length(); i++) {
			if (Layout.getDesiredWidth(targetText, 0, i, paint) > mHeaderWidthSize) {
				isTooLongText = true;
				break;
			} else {
				isTooLongText = false;
			}
		}
		return isTooLongText;
	}

	/**
	 * Scales the ad bitmap to the area: wide images fit the area width minus two tab widths,
	 * others fit the area height.
	 */
	private Bitmap adjustCrossAdBitmap(Bitmap bitmap) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		final int density = metrics.densityDpi;

		float width = bitmap.getScaledWidth(density);
		float height = bitmap.getScaledHeight(density);

		// Before the sizes are known the bitmap is returned as is and only its width is recorded.
		if (mCrossAdAreaWidth ==0 || mCrossAdBottonWidth == 0) {
			mCrossAdBitmapWidth = Math.round(width);
			return bitmap;
		}
		float scale = 1;
		// E.g. area 1001 px and tab 53 px: a wide image scaled to 800 px at the screen density
		// gets scale 895 / 800 ≈ 1.12.
		if (bitmap.getWidth() > bitmap.getHeight()) {
			scale = (float)(mCrossAdAreaWidth - mCrossAdBottonWidth * 2) / width;
		} else {
			scale = (float)(mCrossAdAreaHeight) / height;
		}
		Matrix matrix = new Matrix();
	    matrix.postScale(scale, scale);
	    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		mCrossAdIsAdjust = true;
		mCrossAdBitmapWidth = resizedBitmap.getScaledWidth(density);
		return resizedBitmap;
	}

	/**
	 * Shows the scaled ad, places the tab, moves the panel to its current position without
	 * animation and hooks up the tab and link taps.
	 */
	private void crossAdInit() {
		mCrossAdImage.setImageBitmap(mCrossAdBitmap);

		mMlParams = (ViewGroup.MarginLayoutParams) mCrossAdBotton.getLayoutParams();
		// The tab sits a tenth of the image height below its top.
		mMlParams.topMargin = (mCrossAdBitmap.getHeight()/10);
		mCrossAdBotton.setLayoutParams(mMlParams);

		mCrossAdLayout.setVisibility(View.VISIBLE);

		// A panel that starts open counts as an impression right away.
		if (mCrossAdIsOpen) {
			mCrossAdBotton.setImageResource(R.drawable.crossad_close);
			mCrossAdBg.setVisibility(View.VISIBLE);
			sendCrossAdLog(CROSSSAD_PARAM_IMP);
		} else {
			mCrossAdBotton.setImageResource(R.drawable.crossad_open);
			mCrossAdBg.setVisibility(View.GONE);
		}
		setCrossAdOffset();
		doCrossAdAnimation(0, (mCrossAdIsOpen)?mCrossAdOpenX:mCrossAdCloseX, 0);
		setCrossAdAnimation();
		if(!TextUtils.isEmpty(mCrossAd.linkUrl_)){
			setCrossAdUrlLink();
		}
	}

	/**
	 * E.g. area 1001, bitmap 800 and display 1080 × 1920: closed X is -(1801 / 2) + 50 = -850,
	 * open X (1080 - 1001) / 2 = 39, Y (1920 - 759) / 2 = 580.
	 */
	private void setCrossAdOffset() {
		if(mCrossAdAreaWidth != 0){
			mCrossAdCloseX = -((mCrossAdAreaWidth + Math.round(mCrossAdBitmapWidth)) / 2) + 50;
			if(mDisplayWidth != 0){
				mCrossAdOpenX = (mDisplayWidth - mCrossAdAreaWidth) / 2;
			}
		}
		if(mCrossAdAreaHeight != 0){
			if(mDisplayHeight != 0){
				mCrossAdY = (mDisplayHeight - mCrossAdAreaHeight) / 2;
			}
		}
	}

	/**
	 * Each tab tap slides the panel to the other state.
	 */
	private void setCrossAdAnimation() {
		mCrossAdBotton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float fromX = 0;
				float toX = 0;
				if (mCrossAdIsOpen) {
					fromX = mCrossAdOpenX;
					toX = mCrossAdCloseX;
				} else {
					fromX = mCrossAdCloseX;
					toX = mCrossAdOpenX;
				}

				doCrossAdAnimation(fromX, toX, CROSSAD_DURATION);
			}
		});
	}

	/**
	 * Moves the ad area to toX at the fixed Y; duration 0 only repositions, while animated moves
	 * also swap the tab image and flip mCrossAdIsOpen at the end.
	 */
	private void doCrossAdAnimation(float fromX, float toX, long duration) {
		mCrossAdLayout.bringToFront();
		PropertyValuesHolder propertyValuesHolderX = PropertyValuesHolder.ofFloat("x", fromX, toX);
		PropertyValuesHolder propertyValuesHolderY = PropertyValuesHolder.ofFloat("y", mCrossAdY);
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mCrossAdArea ,
				propertyValuesHolderX, propertyValuesHolderY);
		animator.setDuration(duration);

		if (duration != 0) {
			animator.setInterpolator(new DecelerateInterpolator());
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					// mCrossAdIsOpen still holds the state before the slide: closing raises footer
					// and preview over the panel and restarts the fade; opening shows the backdrop
					// and the rim.
					if (mCrossAdIsOpen) {
						mCrossAdBotton.setImageResource(R.drawable.crossad_open);
						mChirashiFooter.bringToFront();
						mPreparationLayout.bringToFront();
						setFadeoutTimer();
					} else {
						mCrossAdBg.setVisibility(View.VISIBLE);
						mCrossAdBotton.setImageResource(R.drawable.crossad_close);
						showRim();
					}
				}
				@Override
				public void onAnimationEnd(Animator animator) {
					if (mCrossAdIsOpen) {
						mCrossAdBg.setVisibility(View.GONE);
					} else {
						// Reaching the open state records an impression.
						sendCrossAdLog(CROSSSAD_PARAM_IMP);
					}
					mCrossAdIsOpen = !mCrossAdIsOpen;
				}
			});
		} else {
			// An instant move leaves mCrossAdIsOpen unchanged; a closed panel keeps the footer
			// above it.
			if (!mCrossAdIsOpen) {
				mChirashiFooter.bringToFront();
			}
		}
		animator.start();
	}

	/**
	 * The ad image only opens its link while the panel is open.
	 */
	private void setCrossAdUrlLink() {
		mCrossAdImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCrossAdIsOpen) {
					runLinkIntent(mCrossAd.linkUrl_);
					sendCrossAdLog(CROSSSAD_PARAM_CLICK);
				}
			}
		});
	}

	/**
	 * Sends an impression or a click to both analytics and the recommend log; needs mAPIShop,
	 * mCrossAd and mContents to be set.
	 */
	private void sendCrossAdLog(String action) {
		if (CROSSSAD_PARAM_IMP.equals(action)) {
			AnalyticsLogger.sendCrossRecommendScreenLog(this, mAPIShop.categoryId_,
					mAPIShop.shopName_, mAPIShop.shopId_, mCrossAd.advId_);
			APICrossRecommendLog crossAdLog =  new APICrossRecommendLog();
			crossAdLog.deliverRecommendImpLog(ViewerActivity.this, mCrossAd.advId_, mAPIShop.categoryId_, mAPIShop.shopId_, mContents.chirashi_.contentId_);
		} else {
			AnalyticsLogger.tapClickCross(this, mAPIShop.categoryId_, mAPIShop.shopName_,
					mAPIShop.shopId_, mCrossAd.advId_);
			APICrossRecommendLog crossAdLog =  new APICrossRecommendLog();
			crossAdLog.deliverRecommendClickLog(ViewerActivity.this, mCrossAd.advId_, mAPIShop.categoryId_, mAPIShop.shopId_, mContents.chirashi_.contentId_);
		}
	}

	/**
	 * Two numbers from 0 to 9,999,999 padded to seven digits, so 42 and 1234567 give
	 * "/s00000421234567".
	 */
	private void setCrossAdRandomLogParam() {
		int intRandom1 = new Random().nextInt(10000000);
		int intRandom2 = new Random().nextInt(10000000);
		String random1 = String.format("%07d", intRandom1);
		String random2 = String.format("%07d", intRandom2);
		mCrosssAdRandomCode = "/s" + random1 + random2;
	}

	/**
	 * Copies the flyer's fields into a history row stamped with the current time.
	 */
	private static void saveHistory(APIContents contents) {
		History his = new History();
		his.androidId_ = contents.chirashi_.androidId_;
		his.searchType_ = contents.chirashi_.searchType_;
		his.shopId_ = contents.chirashi_.shopId_;
		his.shopName_ = contents.chirashi_.shopName_;
		his.shopIndex_ = contents.chirashi_.shopIndex_;
		his.groupId_ = contents.chirashi_.groupId_;
		his.groupIdFirstShop_ = contents.chirashi_.groupIdFirstShop_;
		his.date_ = Calendar.getInstance().getTime().getTime();
		his.dateString_ = new SimpleDateFormat("yyyy/MM/dd").format(his.date_);
		his.dateTimeString_ = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(his.date_);
		his.categoryId_ = contents.chirashi_.categoryId_;
		his.newShop_ = contents.chirashi_.newShop_;
		his.coupon_ = contents.chirashi_.coupon_;
		his.id_ = contents.chirashi_.id_;
		his.title_ = contents.chirashi_.title_;
		his.thumb_ = contents.chirashi_.thumb_;
		his.contentURI_ = contents.chirashi_.contentURI_;
		his.chirashiIndex_ = contents.chirashi_.chirashiIndex_;
		his.contentId_ = contents.chirashi_.contentId_;
		his.timeShowPermit_ = contents.chirashi_.timeShowPermit_;
		his.publishStartTime_ = contents.chirashi_.publishStartTime_;
		his.publishEndTime_ = contents.chirashi_.publishEndTime_;
		his.publishDisplayTime_ = contents.chirashi_.publishDisplayTime_;
		his.ticker_ = contents.chirashi_.ticker_;
		his.insert();
	}
	/**
	 * Sends the data log once per gate opening; a page-type call only closes the gate. Returning
	 * early when contents are missing leaves the gate open.
	 */
	private synchronized void deliverLog(int type) {
		if (shouldStopSendLog()) {
            return;
        }
		if (type == LOG_TRACKING_TYPE_DATA) {
			Logger.debug("ログ送信開始");

            if (mContents == null) {
                return;
            }
			new APILog(this, mContents.chirashi_, mLogin ? mFavShop : mFavShopNoLogin);
            AFLogger.sendChirashi(getApplication(), mContents.chirashi_.id_);

			AnalyticsLogger.sendChirashiViewLog(this, mContents);
		}
		endSendLog();
	}
	/**
	 * Shown when the flyer can no longer be displayed; closing it returns the container to the
	 * previous flyer.
	 */
	@Override
	public void onChirashiTimeOver() {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.message_invalid))
				.setPositiveButton(getString(R.string.button_name_close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mChanging = false;
						mAnimatingFlag = false;
						mChirashiContainerView.returnShowChirashi();
						mProgressLayout.setVisibility(View.GONE);
					}
		}).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(self);
		mChanging = false;
		dialog.show();
	}
	/**
	 * Runs once; a result for the caller is always set, falling back to the standard back result.
	 */
	@Override
	public void finish() {
        if (mIsFinishing) {
            return;
        }
        mIsFinishing = true;

        System.gc();
        Common.trySleep(200);
		if (mResultIntent==null) {
			setResultIntentForBack();
			setResult(RESULT_OK,mResultIntent);
        }
        super.finish();
    }

	/**
	 * Stores neighbor thumbnails by matching ids, and for the cross ad scales the bitmap and shows
	 * it on the main thread.
	 */
	@Override
	public void thumbLoadDidEnd(ThumbLoader sender, OutOfMemoryError oome, String objectId, String url, Bitmap data) {

		if ((PREV_NODATA != getPreviousPos()) &&
			(objectId.equals(mChirashiListFromChirashi.get(getPreviousPos()).id_))) {
			mPrevThumbBitmap = data;
		}

		if ((NEXT_NODATA != getNextPos()) &&
			(objectId.equals(mChirashiListFromChirashi.get(getNextPos()).id_))) {
			mNextThumbBitmap = data;
		}

		// An ad image that failed to load leaves the ad hidden.
		if (mCrossAd != null && objectId.equals(mCrossAd.advId_)) {
			if (data == null) {
				return;
			}
			// A new ad that starts open is stored, and server time is fetched so expired stored
			// ads can be removed in serverTimeDidLoad.
			if (mCrossAdIsOpen){
				mCrossAd.insert();
				try {
					APIServerTime.getServerTime(this);
				} catch (Exception e1) {
				}
			}

			mCrossAdBitmap = adjustCrossAdBitmap(data);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					crossAdInit();
				}
			});
		}
	}

	/**
	 * With nothing on the fragment back stack, back returns the result and closes the viewer
	 * instead of the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
			return super.onKeyDown(keyCode, event);
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				procWhichReturns();
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A new ad starts open and an ad seen before starts closed; its image download is keyed by the
	 * ad id.
	 */
	@Override
	public void onDidLoadCrossAd(CrossAd api) {
		mCrossAd = api;
		sAvailableRequest = false;
		mCrossAdIsOpen = !mCrossAd.isSameCrossAd();
		ThumbLoader.getInstance(getBaseContext()).doDownloadBitmap4Viewer(mCrossAd.imageUrl_, ViewerActivity.this, mCrossAd.advId_);
	}

	/**
	 * Expired ads are removed using the server time formatted as "yyyy-MM-dd HH:mm:ss".
	 */
	@Override
	public void serverTimeDidLoad(Exception e, Date date) {
		if (e == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
			mCrossAd.deleteExpirationAd(sdf.format(date));
		}
	}
	/**
	 * Shows the tutorial for two seconds; a long press hides it and opens the clip layer. The
	 * showing is recorded so needShowTutorial can account for it.
	 */
	private void startShowTutorial() {
		final View tutorial = findViewById(R.id.viewerTutorialFrame);
		tutorial.setVisibility(View.VISIBLE);
		tutorial.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				tutorial.setVisibility(View.GONE);
				showClipTrimLayer();
				return false;
			}
		});
		mTrimController.setLastTutorialShowed(this);
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					tutorial.setVisibility(View.GONE);
				} catch (NullPointerException e) {
				}

			}
		}, TUTORIAL_WAIT);
	}

	/**
	 * Shop details decide whether the info balloon may show (only with the rim up) and whether a
	 * banner is added; a null shop changes nothing.
	 */
	@Override
	public void onEndAPIShop(APIShop shop) {
		if (shop == null) {
			return ;
		}
		mAPIShop = shop;
		if (shop.getHasMeta()) {
            mIsBalloonVisible = true;

            if (mRimShowing) {
                setBalloonVisibility(View.VISIBLE);
            }
		} else {
            mIsBalloonVisible = false;
            setBalloonVisibility(View.GONE);
		}
		if (mAPIShop.isShowAdnetwork()) {
			setAdView();
		}

	}
	/**
	 * Records that the first page of the current contents has loaded; changeContent resets it.
	 */
	public synchronized void onPageChanged() {
		if (mFirstPageLoaded) {
            return;
        }
        mFirstPageLoaded = true;

    }
	/**
	 * A tap or finished download opens the last part of the log gate and tries to send.
	 */
	private synchronized void sendLog() {
		mEndChirashiDownloadOrInitialTap = true;
		deliverLog(LOG_TRACKING_TYPE_DATA);
	}

	@Override
	public void onChirashiActionMove(MotionEvent ev) {
	}

	/**
	 * The first touch on the flyer counts like a finished download for logging.
	 */
	@Override
	public void onChirashiTouch(MotionEvent ev) {
		sendLog();
	}

	@Override
	public void onChirashiActionUp(MotionEvent ev) {
		// Lifting the finger ends the two-finger state and the pending vertical change.
		mPointer2Down = false;
		initDisplacementInfo();
	}

	@Override
	public void onChirashiActionPointerDown(MotionEvent ev) {
		// Pointer index of this action; 1 means a second finger went down.
		int pointerId = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		if (pointerId == 1) {
			mPointer2Down = true;
		}
	}

	/**
	 * Only a touch that starts while the preview dialog shows may trigger the flyer change.
	 */
	@Override
	public void onChirashiActionDown(MotionEvent ev) {
		if (mPreparationLayout.getVisibility() == View.VISIBLE) {
			mDisplacementFlag = true;
		} else {
			mDisplacementFlag = false;
		}
	}

	/**
	 * Other touch actions release the change guard.
	 */
	@Override
	public void onChirashiActionDefault(MotionEvent ev) {
		mChanging = false;
		initDisplacementInfo();
	}

	@Override
	public void onChirashiLongPress(MotionEvent e) {
		showClipTrimLayer();
	}

	/**
	 * Dragging against a shown preview dialog slides it away again.
	 */
	@Override
	public void onChirashiScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mTrimController.isShowingTrimLayer()) {
            return;
        }

        if ((mPreparationLayout.getVisibility() == View.VISIBLE) &&
                isSwipeReverse(distanceY)) {
			transAnimation(mPreparationLayout);
		}
	}

	/**
	 * A tap outside any link toggles the rim; a tap on a link rewrites it and asks before opening.
	 * Ignored while the trim layer is up.
	 */
	@Override
	public boolean onChirashiSingleTapConfirmed(MotionEvent e) {
		if (mTrimController.isShowingTrimLayer()) {
            return false;
        }

        Logger.debug("single tap, x:" + e.getX() + " y:" + e.getY());
		final String url = mChirashiContainerView.getLinkAddress(e.getX(), e.getY());
		Logger.debug("check:" + url);
		if (url == null) {
			if (mRimShowing) {
				hideRim();
			} else {
				showRim();
			}
			return false;
		}

		// Recommend parameters are added first, then area and login parameters.
		final String urlWithMyArea = addMyareaParameter(addRecomParameter(url));
		showLinkDialog(urlWithMyArea);
		return true;
	}

	/**
	 * Only a successful download counts for the log gate; the first-page flag is set either way.
	 */
	@Override
	public void onDidEndDownload(boolean success) {
		if (success) {
			sendLog();
		}
		onPageChanged();
	}

	/**
	 * Horizontal boundaries move one page when the contents allow it in that direction.
	 */
	@Override
	public void onLeftBoundary() {
		if (mTrimController.isShowingTrimLayer()) {
            return;
        }

        if (mContents.canChangeContainerLeft(mCurrentPage)) {
			moveLeft();
		}
	}

	@Override
	public void onRightBoundary() {
		if (mTrimController.isShowingTrimLayer()) {
            return;
        }

        if (mContents.canChangeContainerRight(mCurrentPage)) {
			moveRight();
		}
	}

	/**
	 * Vertical boundaries try to move to the previous (top) or next (bottom) flyer.
	 */
	@Override
	public void onTopBoundary(final MotionEvent downEvent, final MotionEvent moveEvent) {
		changeChirashi(downEvent, moveEvent, true);
	}

	@Override
	public void onBottomBoundary(MotionEvent downEvent, MotionEvent moveEvent) {
		changeChirashi(downEvent, moveEvent, false);
	}

	/**
	 * First push past the edge shows the preview dialog; a second vertical drag of more than 60
	 * dp, begun while it was shown, fades the container and loads the neighbor.
	 */
	private boolean changeChirashi(final MotionEvent downEvent, final MotionEvent moveEvent, boolean isTop) {
		if (mChanging) {
			return false;
		}

		if (mTrimController.isShowingTrimLayer()) {
			return false;
		}

		final float diff_x = Math.abs(downEvent.getX() - moveEvent.getX());
		final float diff_y = Math.abs(downEvent.getY() - moveEvent.getY());
		float density = getResources().getDisplayMetrics().density;

		boolean distributeEvent = true;

		// With the dialog hidden, a missing neighbor leaves it hidden; otherwise it is pinned and
		// slid in.
		if (View.GONE == mPreparationLayout.getVisibility()) {
			RelativeLayout.LayoutParams lp = createPreparationDialogLp(isTop);
			if (null == lp || mTrimController.isShowingTrimLayer()) {
				distributeEvent = false;
			} else {
				mPreparationLayout.setLayoutParams(lp);
				transAnimation(mPreparationLayout);
				distributeEvent = false;
			}
		} else if (diff_x < diff_y &&
					DISPLACEMENT_MIN_NUM * density < diff_y && mDisplacementFlag) {
			mDisplacementFlag = false;
			mChanging = true;

			final RelativeLayout layout = mPreparationLayout;
			mProgressLayout.setVisibility(View.VISIBLE);
			mProgressLayout.bringToFront();
			// Fade direction follows the swipe; the dialog animation is posted to the main handler
			// once the fade ends.
			mChirashiContainerView.startFadeout(!isTop, new ChirashiContainerView.FadeoutAnimationListener() {
				@Override
				public void animationDidEnd() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							transAnimAndChangeChirashi(layout);
						}
					});
				}
			});
		} else {
			distributeEvent = false;
		}
		return distributeEvent;
	}
	/**
	 * Drops the old container (timer cancelled, view cleaned up) and adds a new one sized to the
	 * display for the given page.
	 */
	private void setChirashiLayoutView(int page) {
		mCurrentPage = page;
		if (mChirashiContainerView != null) {
			mChirashiContainerView.cancelTimer();
			AndroidUtil.cleanupView(mChirashiContainerView);
			mChirashiContainerView = null;
		}

		// The activity is passed three times as operation, download and boundary listener.
		mChirashiContainerView = new ChirashiContainerView(this, mContents, page,
				mDisplayMetrics.widthPixels,
				mDisplayMetrics.heightPixels,
				this, this, this);

		RelativeLayout rootView = findViewById(R.id.viewerRoot);
		rootView.addView(mChirashiContainerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

    /**
     * True while the log was already sent, the favorite state is unknown, or no download or tap
     * has happened.
     */
    private boolean shouldStopSendLog() {
        return mLogSent || !mEndGetFavStatus || !mEndChirashiDownloadOrInitialTap;
    }

    /**
     * Opens every part of the gate at once.
     */
    private void forceEnableSendLog() {
        mLogSent = false;
        mEndGetFavStatus = true;
        mEndChirashiDownloadOrInitialTap = true;
    }

    /**
     * Closes the gate for new contents until favorite status and a download or tap arrive.
     */
    private void initSendLog() {
        mLogSent = false;
        mEndGetFavStatus = false;
        mEndChirashiDownloadOrInitialTap = false;
    }

    /**
     * Marks the log as sent and closes both conditions again.
     */
    private void endSendLog() {
        mLogSent = true;
        mEndGetFavStatus = false;
        mEndChirashiDownloadOrInitialTap = false;
    }

    private void endGetFavStatus() {
        mEndGetFavStatus = true;
    }

	/**
	 * Hands rotation back to the user's setting.
	 */
	private void toUserOrientationScreen() {
		Logger.debug("toFullSensorScreen current screen orientation: " + getResources().getConfiguration().orientation);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * Adds a banner-sized ad view below the ad root and starts loading it; results are only
	 * written to the log.
	 */
	private void setAdView() {
		RelativeLayout layout = findViewById(R.id.adRoot);

		adView = new AdManagerAdView(self);
		adView.setAdSizes(AdSize.BANNER);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		layout.addView(adView, lp);

		AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				Log.d("MobileAdsSDK",error.toString());
			}
			@Override
			public void onAdLoaded() {
				Log.d("MobileAdsSDK","Load bannerAd");
			}
	    });
	}

	/**
	 * Removes every banner added by setAdView.
	 */
	private void deleteAdView() {
		RelativeLayout layout = findViewById(R.id.adRoot);
		layout.removeAllViews();
    }

    /**
     * Logged in, the server state decides; otherwise a shop that can still be inserted locally is
     * not a favorite.
     */
    private boolean isNotFavorite() {
        if (mLogin) {
            return !mFavShop;
        } else {
            return Favorite.canInsert(mContents.chirashi_.shopId_);
        }
    }

	/**
	 * Whether the same-shop strip was filled in portrait (H) or landscape (V); both are reset
	 * after a vertical move.
	 */
	private boolean mInitH;
	private boolean mInitV;
	/**
	 * Adds a bookmark for this flyer; one callback marks the shop as a favorite in the UI, the
	 * other closes the viewer asking the caller to open the bookmark memo for this content and
	 * shop.
	 */
	@Override
	public void onViewerMemoListClickBookmark() {
		final String shopId = mContents.chirashi_.shopId_;
		AnalyticsLogger.addBookmarkChirashiViewer(this, mContents.chirashi_.contentId_, shopId,
				mContents.chirashi_.shopName_);
		ActivityExtensionKt.handleAddBookmarkResult(
				this,
				"chirashi",
				shopId,
				ContentBookmarkLogic.addChirashiBookmark(mContents.chirashi_.contentId_, mContents.chirashi_.shopId_),
				s -> {
					endFavorite(null, true);
					return null;
				},
				() -> {
					mResultIntent = new Intent();
					mResultIntent.putExtra("key_go_bookmark_memo_from_viewer", true);
					mResultIntent.putExtra("key_go_memo_from_viewer_content_id", mContents.chirashi_.contentId_);
					mResultIntent.putExtra("key_go_memo_from_viewer_shop_id", mContents.chirashi_.shopId_);

					setResult(RESULT_OK,mResultIntent);
					finish();
					return null;
				});
	}

	/**
	 * Choosing clip in the memo dialog opens the clip trim layer.
	 */
	@Override
	public void onViewerMemoListClickClip() {
		showClipTrimLayer();
	}
}
