/*
 * Shows a horizontally scrolling strip of thumbnail tiles for the flyers in ChirashiTable beside
 * the one being viewed, letting the user pick another. addChirashi clears the strip, bumps
 * mGeneration, finds the views and starts an APIShop request built from the shop id and API
 * version. endAPIShop then reads the rows on a worker thread, creates one placeholder ImageView
 * per row with id 1000 plus its row index, posts it to the UI thread through mHandler and requests
 * its thumbnail; thumbLoadDidEnd later posts the bitmap to the tile with that id and makes it
 * clickable. The shown flyer's tile is kept hidden, selections go to the OnSelectedListener, and a
 * load that finds a single row hides the view.
 */
package com.welterel.shufoo.android.viewer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.api.ThumbLoader;
import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.util.Logger;

import java.net.MalformedURLException;

/**
 * A class represent a horizontal list view in ViewerActivity.
 */
public class SameShopOthersView extends SameShopBaseView 
  implements View.OnClickListener, View.OnTouchListener, ThumbLoader.ThumbLoaderInterface {

  /** The handler for ui thread. */
  private Handler mHandler = new Handler();
  /** The context of this activity. */
  private Context mContext;
  /** The display density of this device. */
  private float mDensity;
  /** The base view of the scroll view. */
  private LinearLayout mScrollBody;
  /** The scroll view of this class. */
  private HorizontalScrollView mScrollView;
  /** The scroller that animates the scroll position. */
  private Scroller mScroller;
  /** The flag that this view should show to a user. */
  private volatile boolean mShouldShow = true;
  /** Counts addChirashi calls, so tiles from an earlier load are not added. */
  private volatile int mGeneration;
  /** The id of now showing chirashi. */
  private String mShowingChirashiId;
  /** Callback to notify selecting the other nichiten chirashi to the view. */
  private OnSelectedListener mListener;

  /**
   * The constructor for xml view.
   * 
   * @param context The context of the activity.
   * @param attrs The attributes describe in the xml file.
   */
  public SameShopOthersView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    // Used later by initView, which casts it to Activity, and by the worker thread in endAPIShop.
    mContext = context;
  }

  /** {@inheritDoc} */
  public void setOnSelectedListener(OnSelectedListener listener) {
    // Needed before any touch or thumbnail click, because both handlers call it without a null
    // check.
    mListener = listener;
  }

  /**
   * Cleared by a reply without a shop name or by a load of exactly one row; set again by a load
   * with any other row count.
   */
  public boolean shouldShow() {
    return mShouldShow;
  }

  /**
   * Returns false when any tile's Chirashi tag has the target's id, and true when there are no
   * tiles or no body yet.
   */
  @Override
  public boolean shouldAddChirashi(Chirashi target) {
    LinearLayout scrollBody = mScrollBody;
    if (scrollBody == null) {
      return true;
    }
    int childSize = scrollBody.getChildCount();
    for (int i = 0; i < childSize; i++) {
      View view = scrollBody.getChildAt(i);
      if (view instanceof ImageView) {
        Chirashi current = (Chirashi) ((ImageView) view).getTag();
        if (target.id_.equals(current.id_)) {
          /* shouldn't add */
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Each focus change re-reads the density and re-finds the scroll views, so they exist even
    // before addChirashi.
    initView(mContext);
  }

  /**
   * Init this view.
   * Calculate the density of this device.
   * Getting objects from xml file.
   * 
   * @param context The context of the activity.
   */
  private void initView(final Context context) {
    /* Display metrics */
    DisplayMetrics metrics = new DisplayMetrics();
    // A non-Activity context makes this cast throw ClassCastException.
    WindowManager wm = ((Activity) context).getWindowManager();
    wm.getDefaultDisplay().getMetrics(metrics);
    mDensity = metrics.scaledDensity;

    /* horizontal scroll view */
    HorizontalScrollView horizontalScrollView = 
        (HorizontalScrollView) findViewById(R.id.sameShopOthersScrollView);
    horizontalScrollView.setOnTouchListener(this);
    mScrollView = horizontalScrollView;

    /* Base view of horizontal scroll. */
    mScrollBody = (LinearLayout) 
      horizontalScrollView.findViewById(R.id.sameShopOthersScrollViewBase);

    // Replaced on every init; the overshoot interpolator lets the snap-back pass its target before
    // settling.
    mScroller = new Scroller(context, new OvershootInterpolator());
  }

  @Override
  public void addChirashi(final Context context, final Chirashi chirashi) {
    // Clearing comes before the generation bump, so posted tiles from the previous load are both
    // removed and blocked.
    removeAllImageView();
    mGeneration++;
    initView(context);

    String shopId = chirashi.shopId_;
    mShowingChirashiId = chirashi.id_;
    // Version 2 when ViewerActivity.sAvailableRequest is set, otherwise 1; the request below
    // formats the shop id and this version into its query.
    int version = ViewerActivity.sAvailableRequest ? 2 : 1;
    APIShop shop = new APIShop(context, this, shopId, version, 32);
    try {
      String request = (String.format("https://www.flyer-service.example/api/smartphone/shopDetailXML.php?shopId=%s&version=%s&kokochiraDisp=true&metaDisp=true&metaSize=1&pickgoDisp=true", 
          shopId, Integer.valueOf(version)));
      // The reply comes back through endAPIShop; a MalformedURLException shows the data error
      // instead.
      shop.start(request);
    } catch (MalformedURLException e) {
      Common.showError(context, 
          context.getString(R.string.error_data), 
          true);
    }
  }

  @Override
  public void setVisibility(final int visibility) {
    // While mShouldShow is false, only the VISIBLE request is ignored.
    if (!mShouldShow && visibility == View.VISIBLE) {
      return;
    }
    super.setVisibility(visibility);
  }

  /** {@inheritDoc} */
  public boolean onTouch(View v, MotionEvent event) {
    mListener.onTouched(v, event);
    Scroller s = mScroller;
    HorizontalScrollView vs = mScrollView;
    LinearLayout sb = mScrollBody;
    // Touching stops any snap-back in progress and cancels its queued frames.
    s.forceFinished(true);
    ((HorizontalScrollView) v).removeCallbacks(scrollRunnable);
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // Release clamps the scroll x between home and last. Example: padding 8 on each side, body
      // 1000 wide, view 400 wide gives home 8 and last 592; scroll x 650 scrolls by -58 to 592 in
      // 500 ms.
      int home = sb.getPaddingLeft();
      int last = sb.getWidth() - sb.getPaddingRight() - vs.getWidth();
      int curX = vs.getScrollX();
      if (home > curX) {
        s.startScroll(curX, 0, home - curX, 0, 500);
        vs.post(scrollRunnable); 
      } else if (last < curX) {
        // If the content fits inside the view, last is not above home, so the target becomes home.
        if (vs.getWidth() >= sb.getWidth()) {
          s.startScroll(curX, 0, home - curX, 0, 500);
          vs.post(scrollRunnable);  
        } else {
          s.startScroll(curX, 0, last - curX, 0, 500);
          vs.post(scrollRunnable); 
        }
      } /* else nothing happen */
      invalidate();
    }
    // False keeps the scroll view's own handling of the event.
    return false;
  }

  /**
   * A runnable that compute scrolling by 1 scroll position.
   * 
   */
  private Runnable scrollRunnable = new Runnable() {
    // Steps the animation one frame and reposts itself until the Scroller has finished.
    public void run() {
      Scroller scroller = mScroller;
      HorizontalScrollView sv = mScrollView;
      scroller.computeScrollOffset();
      sv.scrollTo(scroller.getCurrX(), 0);
      if (!scroller.isFinished()) {
        sv.post(this);
      }
    }
  };

  /** {@inheritDoc} */
  public void endAPIShop(final APIShop shop, final Exception e) {
    // An error shows a dialog, a missing shop name marks the view as not to be shown, and any
    // other reply loads tiles on a worker thread.
    super.endAPIShop(shop, e);
    if (e != null) {
      Common.showError(mContext, mContext.getString(R.string.error_data), false);
    } else if (shop.shopName_ == null) {
      mShouldShow = false;
    } else {
      // Posted adds compare against this value and do nothing once a newer addChirashi has run.
      final int generation = mGeneration;
      new Thread(new Runnable() {
        @Override 
        public void run() {
          int count = 0;
          int defaultPosition = 1000;
          LinearLayout scrollBody = mScrollBody;
          float density = mDensity;
          Context context = mContext;

          // The database is read off the UI thread, and the finally block releases it even if the
          // query fails.
          SQLiteDatabase database = ShufooDBAccessor.getReadableDatabase();
          Cursor cursor = null;
          try {
            String where = "searchType_ = 32";
            cursor = database.query("ChirashiTable",
                Chirashi.ALL, where, null, null,
                null, "_id");
            ThumbLoader loader = ThumbLoader.getInstance(mContext);
            // Tile height is 60 scaled dp. Example: density 1.5 gives 90 px high, 120 px wide and
            // 7 px side margins.
            int size = (int) (100f * density * 3f / 5f);
            for (boolean more = cursor.moveToFirst();more;more = cursor.moveToNext()) {
              // the view id is derived from the position
              int position = defaultPosition + count;
              Chirashi chirashi = Chirashi.createChirashi(cursor);
              Logger.debug("title:" + chirashi.title_ 
                  + " position:" + position);
              final ImageView imageView = setImageView(context, position, chirashi, size, density);
              // The shown flyer's tile is added hidden, so it stays in the count and
              // changeChirashi can show it again.
              if (mShowingChirashiId.equals(chirashi.id_)) {
                imageView.setVisibility(View.GONE);
              }
              final int position_ = count;
              // Views are attached only on the UI thread, at index count, keeping the query's _id
              // order.
              mHandler.post(new Runnable() {
                public void run() {
                  if (generation != mGeneration) {
                    return;
                  }
                  scrollBody.addView(imageView, position_);
                }
              });
              // The thumbnail is requested right away, possibly before the post above has attached
              // the tile.
              loader.doDownloadBitmap4Viewer(
                  chirashi.contentURI_ + "/index/img/thumb/thumb_sp.jpg", 
                  SameShopOthersView.this, 
                  String.valueOf(position));
              count++;
            }
          } finally {
            if (cursor != null) {
              cursor.close();
            }
            ShufooDBAccessor.release();
          }

          // Exactly one row hides the view through noOtherChirashi on the UI thread; zero rows or
          // two or more set mShouldShow to true.
          if (1 == count) {
            mShouldShow = false;
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                noOtherChirashi();
              }
            });
          } else {
            mShouldShow = true;
          }
        }
      }).start();
    }
  }

  private void noOtherChirashi() {
    // Removes the id-numbered tiles, then hides through the superclass directly.
    removeViewFrom(0);
    super.setVisibility(View.GONE);
  }

  /**
   * Makes a 4:3 placeholder tile with side margins of 5 scaled pixels, tagged with its Chirashi
   * and identified by its id.
   */
  private static ImageView setImageView(Context context, int position, 
      Chirashi chirashi, int size, float density) {
    // width to height ratio of 4:3
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (size / 3.0 * 4.0), size);
    int marginX = (int) (density * 5f);
    int marginY = 0;
    lp.setMargins(marginX, marginY, marginX, marginY);

    ImageView imageView = new ImageView(context);
    imageView.setId(position);
    imageView.setTag(chirashi);
    imageView.setLayoutParams(lp);
    imageView.setFocusable(true);

    //Set background and content
    imageView.setBackgroundResource(R.drawable.today_chirashi_list_off);
    imageView.setImageResource(R.drawable.today_chirashi_list_frame);
    return imageView;
  }

  private void removeViewFrom(int position) {
    LinearLayout scrollBody = mScrollBody;
    // Checks ids 1000 + position up to 1000 + child count - 1; each tile found is removed and then
    // passed to Common.cleanupView.
    int last = scrollBody.getChildCount();

    for (int i = position;i < last;i++) {
      ImageView view = (ImageView) scrollBody.findViewById(i + 1000);
      if (view != null) {
        scrollBody.removeView(view);
        Common.cleanupView(view);
      }              
    }
  }

  @Override
  public void thumbLoadDidEnd(ThumbLoader loader, OutOfMemoryError o, 
      String position, String url, final Bitmap bitmap) {
    // When the load ran out of memory, the tile keeps its frame and gets no click listener.
    if (o != null) {
      return;
    }
    // The string position is parsed back into the tile id, and the bitmap is applied on the UI
    // thread.
    final int position_ = Integer.valueOf(position);
    mHandler.post(new Runnable() {
      public void run() {
        putImageOnView(bitmap, position_);
      }
    });
  }

  private void putImageOnView(final Bitmap bitmap, int position) {
    try {
      // A tile no longer in the body gives null here, and the caught NullPointerException drops
      // the bitmap.
      ImageView imageView = mScrollBody.findViewById(position);
      imageView.setImageBitmap(bitmap);
      imageView.setOnClickListener(this);
    } catch (NullPointerException e) {
      // do nothing
    }
  }

  /** {@inheritDoc} */
  public void onClick(View v) {
    // The listener may block clicks through shouldExec.
    if (!mListener.shouldExec()) {
      return;
    }
    Chirashi chirashi = (Chirashi) v.getTag();
    // Clicking the shown flyer's tile just hides it; any other tile is reported to the listener
    // and becomes the shown id.
    if (mShowingChirashiId.equals(chirashi.id_)) {
      v.setVisibility(View.GONE);
    } else {
      mListener.onSelected(this, chirashi);
      mShowingChirashiId = chirashi.id_;
    }
  }

  @Override
  public void changeChirashi(Chirashi chirashi) {
    // Every tile becomes visible except the one matching the new flyer's id, which is hidden, and
    // that id is recorded.
    LinearLayout scrollBody = mScrollBody;
    int size = scrollBody.getChildCount();
    for (int i = 0; i < size; i++) {
      View view = scrollBody.getChildAt(i);
      if (view instanceof ImageView) {
        ImageView imageView = (ImageView) view;
        Chirashi tag = (Chirashi) view.getTag();
        if (chirashi.id_.equals(tag.id_)) {
          imageView.setVisibility(View.GONE);
        } else {
          imageView.setVisibility(View.VISIBLE);
        }
      }
    }
    mShowingChirashiId = chirashi.id_;
  }

  private void removeAllImageView() {
    LinearLayout scrollBody = mScrollBody;
    // Null until initView has run; thumbnails are cleaned before the children are removed.
    if (scrollBody != null) {
      Common.cleanupViewWithThumb(scrollBody);
      scrollBody.removeAllViews();
    }
  }
}
