/*
 * Shows a tiled map on a SurfaceView and redraws it on a background thread, which surfaceCreated
 * starts and surfaceDestroyed stops by setting mThread to null. The visible area is
 * mCurrentViewport, a rectangle in an axis space from -1 to 1 whose y grows upward. Its width sets
 * the zoom level as log2(2/width), and gestures, flings, animations and setters change it before
 * constrainViewport clamps it. Each frame copies it into mInLoopViewport, and drawing, getScale,
 * getZoom and getCenter read only that copy, so moveend, zoomend and animateCenter first call
 * waitLoop until a frame has caught up. Tiles come from TileCacheManager, from a TileTask request
 * with the map's URL, or from the map's bitmapForTile. While a download is pending, an enlarged
 * ancestor tile or four shrunk child tiles stand in.
 */
package jp.co.belralor.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 地図を表示するViewです。
 * 
 * @see Map 表示する地図
 */
public class MapView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
	
	/**
	 * 解析に使うトラッキングID
	 */
	private static final String ANALYTICS_UA = "UA-XXXXXXXX-X";
	
	/**
	 * 地図端のグレー色（RGB値）
	 */
	private final static int GRAY_COLOR = Color.rgb(229, 229, 229);
	
	/**
	 * 北緯35度18分6秒、東経139度17分0秒
	 */
	public final static GeoPoint LONGBEACH = new GeoPoint(35.301667, 139.283333);
	
	/**
	 * 一枚のタイル画像の幅/高さ（ピクセル）
	 */
	private final static int BASE_TILE_LENGTH = 256;
	
	/**
	 * ジェスチャーによりズームする大きさ
	 */
	private final static float ZOOM_AMOUNT = 0.3f;

	/**
	 * 等速アニメーションのデフォルトインターバル（ミリ秒）
	 */
	public static final long DEFAULT_ANIMATE_ZOOM_INTERVAL = 10;

	/**
	 * 等速アニメーションのデフォルトステップ（ズームレベル）
	 */
	public static final float DEFAULT_ANIMATE_ZOOM_STEPS = 0.05f;
	
	/**
	 * 横方向の座標系軸の最小値。
	 * 軸の表示範囲の指定はこの定数に依存するように作られているので、必ず、-1にセットして下さい。
	 */
	private static final double AXIS_X_MIN = -1f;

	/**
	 * 横方向の座標系軸の最大値。
	 * 軸の表示範囲の指定はこの定数に依存するように作られているので、必ず、1にセットして下さい。
	 */
	private static final double AXIS_X_MAX = 1f;

	/**
	 * 縦方向の座標系軸の最小値。
	 * 軸の表示範囲の指定はこの定数に依存するように作られているので、必ず、-1にセットして下さい。
	 */
	private static final double AXIS_Y_MIN = -1f;
	
	/**
	 * 縦方向の座標系軸の最大値。
	 * 軸の表示範囲の指定はこの定数に依存するように作られているので、必ず、1にセットして下さい。
	 */
	private static final double AXIS_Y_MAX = 1f;
	
	/**
	 * キーが有効なサンプル用
	 */
	private static final ArrayList<String> BELRALOR_KEYS = new ArrayList<String>();
	
	/**
	 * キー
	 */
	private String mKey;
	/**
	 * Auth による認証を通った利用者なら真
	 */
	private boolean mUser;
	/**
	 * キーがmapitan以外なら真
	 */
	private boolean mFreeUser;
	/**
	 * Tile coefficient in the range (0, 1.8], derived from scaledDensity in the constructor.
	 * drawOnCanvas adds 1 - mTileCoe to the zoom before truncating it, so a larger value picks a
	 * lower tile zoom and draws each tile larger on screen.
	 */
	private float mTileCoe;
	/**
	 * Canvas over mSmallTileBitmap; drawTile paints four child tiles into its quadrants.
	 */
	private Canvas mSmallTileCanvas;
	private Bitmap mSmallTileBitmap;
	/**
	 * 表示するタイル画像が無い所を埋めるグレーの画像
	 */
	private Bitmap mGrayBitmap;
	/**
	 * タイル画像をウェブから読み込んでいる間に一時的に表示される画像
	 */
	private Bitmap mLoadingBitmap;
	/**
	 * Bitmap that drawTile picks for the tile it is drawing; it is replaced on every call.
	 */
	private Bitmap mReuseBitmap;
	/**
	 * Tile key reused for every drawTile call; x, y and z are overwritten before each cache
	 * lookup.
	 */
	private Tile mReuseTile = new Tile(0,0,0);
	/**
	 * Key reused for cache lookups of ancestor tiles in drawTile.
	 */
	private Tile mUpTile = new Tile(0,0,0);
	/**
	 * Rotation in degrees. run rotates the canvas by it around the content centre, and
	 * onTouchEvent passes touch points through MapUtil.affine with the same angle.
	 */
	private float mDegrees;
	private SurfaceHolder mHolder;
	/**
	 * Volatile because the drawing thread polls it as its loop condition while the UI thread sets
	 * it to null in surfaceDestroyed.
	 */
	private volatile Thread mThread;
	/**
	 * Stays false until setCenterProjectedPoint runs; before that, drawOnCanvas only fills the
	 * surface with gray.
	 */
	private boolean mDoneSetCenter;
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetectorCompat mGestureDetector;
	private TileCacheManager mTileCacheManager;
	private TileTask mTileTask;
	/**
	 * Y of the previous move event, used to turn vertical drags during a double tap into zoom
	 * changes.
	 */
	private float mPrevTouchY;
	/**
	 * タッチしている最中の時に真。
	 * タッチ中の画像遷移処理を早急にする時などに使う
	 */
	private boolean mTouching;
	/**
	 * ダブルタップ中に真
	 */
	private boolean mDoubleTapping;
	/**
	 * フリングによるスクロール中に真
	 */
	private boolean mScrolling;
	/**
	 * 前回のポインタの数を記憶（二本指タップでの縮小の判断に使う）
	 */
	private int mPrevTouchPointerCount;
	/**
	 * 前回のポインタの数が2で、今回のポインタの数が1の時に真
	 */
	private boolean mPrevTouchPointerCountIsTwo;
	/**
	 * True from onScaleBegin until onScaleEnd clears it, sometimes 100 ms later. It blocks the
	 * two-finger-tap zoom-out and keeps the render loop at its fast rate.
	 */
	private boolean mScaling;
	/**
	 * 指一本で拡大縮小中の時に真
	 */
	private boolean mOneFingerZooming;
	/**
	 * カレント座標系。閉包。
	 */
	private RectD mCurrentViewport = new RectD(AXIS_X_MIN, AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);
	/**
	 * Content area inside the padding, set in surfaceChanged; the code mostly uses its width and
	 * height to find the centre.
	 */
	private Rect mContentRect = new Rect();
	/**
	 * ループ内でのカレント座標系
	 */
	private RectD mInLoopViewport = new RectD(AXIS_X_MIN, AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);
	/**
	 * Drives animated zoom; computeScroll reads its current value as the fraction by which to
	 * shrink mScrollerStartViewport.
	 */
	private Zoomer mZoomer;
	/**
	 * Point in viewport coordinates that keeps its relative place in the viewport during an
	 * mZoomer animation.
	 */
	private PointD mZoomFocalPoint = new PointD();
	/**
	 * Copy of the viewport taken when a fling or zoom animation starts; computeScroll derives the
	 * zoomed viewport from this copy, not from the changing current one.
	 */
	private RectD mScrollerStartViewport = new RectD();
	/**
	 * Reusable output of computeScrollSurfaceSize, the size in pixels of the virtual surface that
	 * mScroller scrolls over.
	 */
	private Point mSurfaceSizeBuffer = new Point();
	/**
	 * Destination rectangle reused by drawTile so that no allocation happens per tile.
	 */
	private RectF mDest = new RectF();
	private Paint mFilterTruePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	/**
	 * Handler driving the animateCenter steps; it is replaced on each call and set to null in
	 * surfaceDestroyed.
	 */
	private Handler mAnimateCenterHandler;
	/**
	 * Delays the double-tap zoom by 100 ms so it can tell whether the finger is still down.
	 */
	private Handler mDoubleTapCheckHandler;
	/**
	 * Posts zoomend and moveend after the mZoomer animation time has passed.
	 */
	private Handler mZoomendCheckHandler;
	/**
	 * The three listener lists are handed out by their getters, so callers add to them in place.
	 * They are run on whichever thread fires the event.
	 */
	private ArrayList<MoveendListener> mMoveendListeners = new ArrayList<MoveendListener>();
	private ArrayList<ZoomstartListener> mZoomstartListeners = new ArrayList<ZoomstartListener>();
	private ArrayList<ZoomendListener> mZoomendListeners = new ArrayList<ZoomendListener>();
	/**
	 * Viewport width at ACTION_DOWN; ACTION_UP fires zoomend if the width has changed since then.
	 */
	private double mWidthForZoomendListener;
	/**
	 * 論理的な地図の最大範囲
	 */
	private RectD mConstrainRect = new RectD(AXIS_X_MIN, AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);
	/**
	 * Scale matrix used when an ancestor tile's crop is enlarged to full tile size.
	 */
	private Matrix mBigTileMatrix = new Matrix();
	/**
	 * Time of ACTION_DOWN; a two-finger tap must end within 500 ms of it to count.
	 */
	private long mTouchStartTime;
	/**
	 * Down position; ACTION_UP compares it with exact float equality to decide whether the finger
	 * moved.
	 */
	private float mTouchDownX;
	private float mTouchDownY;
	/**
	 * Key reused to look up the four child tiles at the next zoom level.
	 */
	private Tile mSmallTile = new Tile(0,0,0);
	private OverlayBundle mOverlayBundle;
	/**
	 * タイル画像の描画元の矩形（ピクセル）
	 */
	private Rect mSrc;
	private MapsContainer mMapsContainer;
	/**
	 * Number of tiles (tiles per side, squared) that optimizeMemoryCacheCapacityAndMaximumPoolSize
	 * computes for the screen. It is the lower bound for the memory cache capacity and sets the
	 * TileTask pool size.
	 */
	private int mNeedsTileCount;
	/**
	 * Zero until setMemoryCacheCapacity is called; once it is nonzero, automatic cache sizing is
	 * skipped.
	 */
	private int mFixMemoryCacheCapacity;
	/**
	 * アニメーションでズームしている間は真
	 */
	private boolean mAnimateZooming;
	/**
	 * Runs flings in the virtual pixel space from computeScrollSurfaceSize; computeScroll maps its
	 * position back to viewport coordinates.
	 */
	private OverScroller mScroller;
	/**
	 * Delays clearing mScaling after a real pinch.
	 */
	private Handler mScaleAfterHandler;
	
	static {
		// The list holds a single key; a key in this list makes mFreeUser false, and setDegrees
		// depends on that.
		BELRALOR_KEYS.add("mapitan");
	}
	
	/**
	 * 地図を表示するViewを構築します。
	 * 
	 * @param context ActivityやService
	 */
	public MapView(Context context) {
		// Delegates with an empty key and a null map, so the default map is used.
		this(context, "", null);
	}
	
	/**
	 * 地図を表示するViewを構築します。
	 * 
	 * @param context Activityやその他のコンテキスト
	 * @param key　ユニークキー。
	 */
	public MapView(Context context, String key)
	{
		// Delegates with a null map, so the constructor chooses the default map.
		this(context, key, null);
	}

	/**
	 * デフォルトマップをセットして、地図を表示するViewを構築する
	 * 
	 * @param context Activityやその他のコンテキスト
	 * @param key ユニークキー
	 * @param defaultMap デフォルトマップ。nullならBelralorMap
	 */
	public MapView(Context context, String key, Map defaultMap) {
		super(context);
		mKey = key;
		// When this is false, run returns at once and nothing is ever drawn, and surfaceCreated
		// skips event tracking.
		mUser = new Auth(getContext()).isUser(mKey);
		mFreeUser = !BELRALOR_KEYS.contains(mKey);
		
		// Solid gray tile drawn where no tile exists and into missing child quadrants.
		mGrayBitmap = Bitmap.createBitmap(BASE_TILE_LENGTH, BASE_TILE_LENGTH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mGrayBitmap); 
		canvas.drawColor(GRAY_COLOR);
		
		mSmallTileBitmap = Bitmap.createBitmap(BASE_TILE_LENGTH, BASE_TILE_LENGTH, Bitmap.Config.ARGB_8888);
		mSmallTileCanvas = new Canvas(mSmallTileBitmap);
		
		// Registers for surface callbacks; the render thread starts only in surfaceCreated.
		getHolder().addCallback(this);
		
		// scaledDensity is clamped to [1.5, 3] before it becomes the tile coefficient.
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		
		if (scale < 1.5f) {
			scale = 1.5f;
		}
		if (scale > 3.0f) {
			scale = 3.0f;
		}
		
		// Maps the clamped density onto [0, 1]: 1.5 gives 0, 2.25 gives 0.5 and 3.0 gives 1.0. A
		// result of 0 is replaced by 0.0001, the same floor that getTileCoe and setTileCoe
		// enforce.
		mTileCoe = scale - 1.5f;
		mTileCoe /= 1.5f;
		if(mTileCoe == 0.0f) mTileCoe = 1.0f / 10000.0f;
		
		mTileCacheManager = new TileCacheManager(context);
		mTileTask = new TileTask(mTileCacheManager);
		mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
		mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
		mOverlayBundle = new OverlayBundle();
		mScroller = new OverScroller(context);
		mZoomer = new Zoomer(context);
		mMapsContainer = new MapsContainer();
		mMapsContainer.setMap(defaultMap==null ? new BelralorMap() : defaultMap);
		mMapsContainer.setTileCoe(mTileCoe);
		
		// Source rectangle covering a whole tile of the map's own tile length; every bitmap in
		// drawTile is drawn from this rectangle.
		mSrc = new Rect(0, 0, mMapsContainer.getTileLength(), mMapsContainer.getTileLength());
		
		// The viewport starts as the whole [-1,1] square, which is zoom log2(2/2) = 0. This call
		// resizes it around its centre to the map's minimum zoom, and returns early if that
		// minimum is 0.
		setZoom(mMapsContainer.getMinZoom());
	}
	
	//
	// Viewの各種イベント
	//

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Handlers are created here, so they bind to the thread that calls surfaceCreated;
		// surfaceDestroyed sets them to null.
		mScaleAfterHandler = new Handler();
		mDoubleTapCheckHandler = new Handler();
		mZoomendCheckHandler = new Handler();
		mHolder = holder;
		// A new thread is started on every surface creation, since surfaceDestroyed ends the
		// previous one.
		mThread = new Thread(this);
		mThread.start();
		
		if(mUser==false) return;
		
		BelralorAnalyticsTracker tracker = new BelralorAnalyticsTracker(ANALYTICS_UA, 
				getContext(), mKey);
		
		// Tracks one "load" event per map loaded in the container.
		for(Map m : mMapsContainer.getMaps()) {
			tracker.trackEvent("load", m.getName());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Content size changes only with the surface, so the cache and pool sizes are recomputed
		// here as well.
		mContentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		mHolder = holder;
		optimizeMemoryCacheCapacityAndMaximumPoolSize();
		invalidate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// mThread is set to null first so that run's loop ends. interrupt wakes it from sleep, and
		// join waits until the thread has stopped using the surface.
		Thread thread = mThread;
		mThread = null;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mAnimateCenterHandler = null;
		mScaleAfterHandler = null;
		mDoubleTapCheckHandler = null;
		mZoomendCheckHandler = null;
		// Frees cached tile bitmaps once no frame can still be drawing them.
		mTileCacheManager.removeMemoryCache();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With rotation, the touch point is moved so that it is relative to the content centre,
		// passed through MapUtil.affine with mDegrees, and moved back. The overlays and detectors
		// below then receive the transformed location.
		if (mDegrees != 0f) {
			float[] src = new float[] {event.getX(), event.getY()};
			src[0] -= mContentRect.width()/2;
			src[1] -= mContentRect.height()/2;
			MapUtil.affine(mDegrees, src);
			src[0] += mContentRect.width()/2;
			src[1] += mContentRect.height()/2;
			event.setLocation(src[0], src[1]);
		}
		
		int pCount = event.getPointerCount();
		
		// Marks a possible two-finger tap: the previous event had two pointers and this one has
		// one.
		if(mPrevTouchPointerCount==2 && pCount==1) {
			mPrevTouchPointerCountIsTwo = true;
		}
		
		mPrevTouchPointerCount = pCount;
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_UP:
			
			// A two-finger tap ending within 500 ms of ACTION_DOWN, with no pinch under way, zooms
			// out around the lift point and consumes the event. A slower or pinching release only
			// clears the flag.
			if(mPrevTouchPointerCountIsTwo) {
				if(false==(System.currentTimeMillis() < mTouchStartTime+500)) {
					mPrevTouchPointerCountIsTwo = false;
				} else if(mScaling) {
					mPrevTouchPointerCountIsTwo = false;
				} else {
					zoomOut(event);
					mPrevTouchPointerCountIsTwo = false;
					return true;
				}
			}
			
			boolean notMoved = mTouchDownX==event.getX() && mTouchDownY==event.getY();
			
			// A fling in progress fires moveend itself from computeScroll when it stops, so only a
			// moved, non-flinging release fires it here.
			if(notMoved==false && mScrolling==false) {
				moveend();
			}
			
			// Double taps are skipped here because zoom(event) posts its own zoomend after the
			// animation.
			if (mWidthForZoomendListener != mCurrentViewport.width() && mDoubleTapping == false) {
				zoomend();
			}
			mTouching = false;
			mDoubleTapping = false;
			mOneFingerZooming = false;
			
			break;
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			mTouchStartTime = System.currentTimeMillis();
			mTouchDownX = event.getX();
			mTouchDownY = event.getY();
			mPrevTouchY = event.getY();
			
			// Width snapshot that ACTION_UP compares against to detect a zoom during this touch.
			mWidthForZoomendListener = mCurrentViewport.width();
			
			break;
		case MotionEvent.ACTION_MOVE:
			// Holding the second tap of a double tap and dragging zooms with one finger: 40 px of
			// downward drag adds 0.1 zoom levels. The event is consumed so the gesture detector
			// does not pan.
			if(mDoubleTapping) {
				mOneFingerZooming = true;
				float deltaY = event.getY() - mPrevTouchY;
				setZoom(getZoom() + (deltaY/400f));
				mPrevTouchY = event.getY();
				
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mPrevTouchPointerCountIsTwo = false;
			mTouching = false;
			mDoubleTapping = false;
			mOneFingerZooming = false;
			break;
		}
		
		// Overlays get the event first; if one consumes it, neither detector sees it.
		if (mOverlayBundle.onTouchEvent(event, this)) return true;
		
		// |= rather than || makes sure the gesture detector receives the event even when the scale
		// detector handled it.
		boolean handled = mScaleGestureDetector.onTouchEvent(event);
		handled |= mGestureDetector.onTouchEvent(event);
		
		return handled ||  super.onTouchEvent(event);
	}
	
	//
	// インターフェイス Runnable の public メソッド
	//
	
	@Override
	public void run() {
		// Non-users never get a frame drawn.
		if(false==mUser) return;
		
		if(mHolder==null) return;
		
		long now;
		Canvas canvas;
		
		while (mThread != null) {
			canvas = null;
			now = System.currentTimeMillis();
			try {
				// lockCanvas can return null when the surface is not ready; the thread then ends
				// through the finally block.
				canvas = mHolder.lockCanvas();
				
				if(canvas==null) return;
				
				// Uses the same lock that onScale holds while it changes mCurrentViewport, so the
				// copy below never sees half of a pinch update.
				synchronized(getHolder()) {
					// Snapshot for this frame; every helper that drawOnCanvas and the overlays use
					// reads mInLoopViewport, so one frame stays consistent while the UI thread
					// moves mCurrentViewport.
					mInLoopViewport.set(mCurrentViewport.left, mCurrentViewport.top, mCurrentViewport.right, mCurrentViewport.bottom);
					canvas.save();
					if (mDegrees != 0f) 
						canvas.rotate(mDegrees, mContentRect.width()/2, mContentRect.height()/2);
					drawOnCanvas(canvas);
					mOverlayBundle.draw(canvas, this);
					canvas.restore();
					drawCopyright(canvas);
				}
			} finally {
				if (canvas != null) {
					try {
						mHolder.unlockCanvasAndPost(canvas);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			// At rest the loop aims for one frame per 200 ms; during any interaction or animation
			// it aims for 16 ms.
			boolean idle = mTouching == false 
					&& mScrolling == false 
					&& mScaling == false 
					&& mDoubleTapping == false 
					&& mAnimateZooming == false 
					&& mOneFingerZooming == false;
			
			int sleep = idle ? 200 : 16;
			
			// Drawing time is subtracted from the sleep: a 5 ms frame during a touch sleeps 11 ms,
			// and a frame over budget does not sleep.
			long elapsed = System.currentTimeMillis() - now;
			if (elapsed < sleep) {
				try {
					Thread.sleep(sleep - elapsed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void drawOnCanvas(Canvas canvas) {
		if(mDoneSetCenter == false) {
			canvas.drawColor(GRAY_COLOR);
			return;
		}

		// Tile zoom: log2(scale) is the current zoom. Adding 1 - mTileCoe and truncating gives,
		// for example, zoom 10.4 with coefficient 0.333 as (int)11.07 = 11, and with coefficient
		// 1.0 as 10.
		final int z = (int)(float)(Math.log(getScale()) / Math.log(2) + (1.0f - mTileCoe));
		final int max = (int) Math.pow(2, z);
		// max is the number of tiles per side at level z; entire is the width of one tile in axis
		// units (2 / max).
		final double entire = 2d / max;
		
		// Shifting by 1 moves the axes into [0, 2], and y is flipped so it grows downward. The
		// centre then becomes pixel coordinates in the level-z world image, (cx + 1) * max * 128
		// across and (1 - cy) * max * 128 down.
		double centerX = mInLoopViewport.left + mInLoopViewport.width()/2 + 1;
		double centerY = mInLoopViewport.bottom - (mInLoopViewport.height()/2) - 1;
		final double centerPixelX = (centerX * (max * BASE_TILE_LENGTH)) / 2;
		final double centerPixelY = -centerY * (max * BASE_TILE_LENGTH)/2;
		
		// This simplifies to viewport width / entire, the number of level-z world pixels per
		// screen pixel, because getDrawX maps the viewport width onto 256 screen pixels. Example:
		// width 2/1024 at z = 10 gives 1.
		final double entireDisp = BASE_TILE_LENGTH / (entire * BASE_TILE_LENGTH / mInLoopViewport.width());
		
		int w = mContentRect.width();
		int h = mContentRect.height();
		
		// A rotated canvas needs a square of the longer side plus one tile margin so the rotated
		// corners stay covered; 180 degrees has the same extent as 0 and is excluded.
		if (mDegrees != 0f && mDegrees != 180f) {
			w = Math.max(w, h);
			h = w;
			w += BASE_TILE_LENGTH;
			h += BASE_TILE_LENGTH;
		}

		final double leftPixel = centerPixelX - ((w/2d) * entireDisp);
		final double topPixel = centerPixelY - ((h/2d) * entireDisp);

		// Range of tile indices, truncated, covering the w by h pixel area around the centre.
		final int xStart = (int)(leftPixel / BASE_TILE_LENGTH);
		final int yStart = (int)(topPixel / BASE_TILE_LENGTH);
		final int xEnd = (int)((leftPixel + w*entireDisp) / BASE_TILE_LENGTH);
		final int yEnd = (int)((topPixel + h*entireDisp) / BASE_TILE_LENGTH);

		// Rows and columns are visited from the centre outward: c, c+1, c-1, c+2, c-2 for five
		// rows. Centre tiles are therefore requested from TileTask first.
		int centerTileY = (yStart + yEnd) / 2;
		int centerTileX = (xStart + xEnd) / 2;
		int offsetY = 0;
		int offsetX;
		int tileY;
		int tileX;
		double down;
		double up;
		double left;
		double right;
		
		/**
		 * タイルのY座標は下に向かって増え、カレント座標系のY座標は上に向かって増える。
		 * 中央のタイルから外側へ交互に描画していく
		 */
		for(int loopCount=0; loopCount<=yEnd-yStart; loopCount++) {
			if(loopCount==0) {
				tileY = centerTileY;
			} else if(loopCount%2==1) {
				offsetY += 1;
				tileY = centerTileY + offsetY;
			} else {
				tileY = centerTileY - offsetY;
			}
			// Tile rows count down from the top axis value 1. down is the row's upper y edge in
			// axis units and up is its lower edge, which is why getDrawY(down) is passed as the
			// top pixel.
			down = 1 - (tileY * entire);
			up = down - entire;
			offsetX = 0;

			for(int x=0; x<=xEnd-xStart; x++) {
				if(x==0) {
					tileX = centerTileX;
				} else if(x%2==1) {
					offsetX += 1;
					tileX = centerTileX + offsetX;
				} else {
					tileX = centerTileX - offsetX;
				}
				// Left edge of the tile column in axis units, offset from -1.
				left = tileX * entire + AXIS_X_MIN;
				right = left + entire;

				// Maps are drawn in index order, each on top of the previous one.
				for(int mapIndex=0; mapIndex<mMapsContainer.getMaps().size(); mapIndex++) {
					drawTile(canvas, getDrawX(left), getDrawY(down), getDrawX(right), getDrawY(up), 
							tileX, tileY, z, mapIndex);
				}
			}
		}
	}

	private void drawTile(Canvas canvas, int left, int top, int right, int bottom, 
				int x, int y, int z, int mapIndex) {
		mDest.left = left;
		mDest.top = top;
		mDest.right = right;
		mDest.bottom = bottom;

		mReuseTile.x = x;
		mReuseTile.y = y;
		mReuseTile.z = z;
		Map map = mMapsContainer.getMaps().get(mapIndex);
		String mapName = map.getName();
		// Memory cache lookup keyed by tile and map name.
		mReuseBitmap = mTileCacheManager.cachedBitmap(mReuseTile, mapName);

		if(mReuseBitmap == null) {
			String url = map.urlForTile(mReuseTile);
			if(url!=null) {
				mTileTask.execute(url, mReuseTile, mapName);

				// 読み込み中は、キャッシュ済みの上位ズームのタイルを拡大して代用する
				int i = 1;
				Bitmap upBitmap;
				int pow;
				int dx;
				int dy;
				int length;
				int lengthX;
				int lengthY;
				// Searches ancestors from level z-1 down to the map's minimum zoom. The first
				// cached one ends the search, even when it cannot be cropped.
				W:while(z-i >= map.getMinZoom()) {
					// Example: tile (13,6,5) with i = 2 gives pow 4, ancestor (3,1,3), dx 1, dy 2
					// and length 64. The crop at (64,128) of size 64 is scaled by 4 back to 256.
					pow = (int) Math.pow(2, i);
					mUpTile.x = mReuseTile.x / pow;
					mUpTile.y = mReuseTile.y / pow;
					mUpTile.z = mReuseTile.z - i;
					
					upBitmap = mTileCacheManager.cachedBitmap(mUpTile, mapName);
					
					if(upBitmap == null) {
						++i;
						continue W;
					}
					
					dx = mReuseTile.x % pow;
					dy = mReuseTile.y % pow;
					
					length = BASE_TILE_LENGTH / pow;
					lengthX = dx * length;
					lengthY = dy * length;
					
					if(length>0) {
						mBigTileMatrix.setScale(pow, pow);
						try {
							// Only ancestors that are exactly 256 pixels square are cropped,
							// because the crop offsets assume BASE_TILE_LENGTH.
							if(upBitmap.getWidth()==BASE_TILE_LENGTH && upBitmap.getHeight()==BASE_TILE_LENGTH) {
								mReuseBitmap = Bitmap.createBitmap(upBitmap, lengthX, lengthY, length, length, mBigTileMatrix, false);
							}
						} catch(OutOfMemoryError e) {
							// On OutOfMemoryError all caches are cleared, and this tile falls
							// through to the child-tile or loading fallbacks.
							cacheClear();
						}
					}
					
					break W;
				}
				
				// それも無ければ、キャッシュ済みの下位ズームの4枚のタイルを縮小して代用する
				if(mReuseBitmap == null) {
					// The four children at z+1 are (2x,2y), (2x+1,2y), (2x,2y+1) and (2x+1,2y+1),
					// placed in the top-left, top-right, bottom-left and bottom-right quadrants.
					mSmallTile.x = mReuseTile.x * 2;
					mSmallTile.y = mReuseTile.y * 2;
					mSmallTile.z = mReuseTile.z + 1;
					
					Bitmap smallBitmap = mTileCacheManager.cachedBitmap(mSmallTile, mapName);
					mSmallTile.x += 1;
					Bitmap smallRightBitmap = mTileCacheManager.cachedBitmap(mSmallTile, mapName);
					mSmallTile.x -= 1;
					mSmallTile.y += 1;
					Bitmap bottomBitmap = mTileCacheManager.cachedBitmap(mSmallTile, mapName);
					mSmallTile.x += 1;
					Bitmap bottomRightBitmap = mTileCacheManager.cachedBitmap(mSmallTile, mapName);
					
					// At least one child must be cached; missing quadrants are filled with gray.
					if(smallBitmap != null || smallRightBitmap != null || bottomBitmap != null || bottomRightBitmap != null) {
						if(smallBitmap != null) {
							mSmallTileCanvas.drawBitmap(smallBitmap, mSrc, 
									new Rect(0, 0, BASE_TILE_LENGTH / 2, BASE_TILE_LENGTH / 2), 
									mFilterTruePaint);
						} else {
							mSmallTileCanvas.drawBitmap(mGrayBitmap, mSrc, 
									new Rect(0, 0, BASE_TILE_LENGTH / 2, BASE_TILE_LENGTH / 2), 
									mFilterTruePaint);
						}
						
						if(smallRightBitmap != null){
							mSmallTileCanvas.drawBitmap(smallRightBitmap, mSrc, 
									new Rect(BASE_TILE_LENGTH / 2, 0, BASE_TILE_LENGTH, BASE_TILE_LENGTH / 2), 
									mFilterTruePaint);
						} else {
							mSmallTileCanvas.drawBitmap(mGrayBitmap, mSrc, 
									new Rect(BASE_TILE_LENGTH / 2, 0, BASE_TILE_LENGTH, BASE_TILE_LENGTH / 2), 
									mFilterTruePaint);
						}
						
						if(bottomBitmap != null){
							mSmallTileCanvas.drawBitmap(bottomBitmap, mSrc, 
									new Rect(0, BASE_TILE_LENGTH / 2, BASE_TILE_LENGTH / 2, BASE_TILE_LENGTH), 
									mFilterTruePaint);
						} else {
							mSmallTileCanvas.drawBitmap(mGrayBitmap, mSrc, 
									new Rect(0, BASE_TILE_LENGTH / 2, BASE_TILE_LENGTH / 2, BASE_TILE_LENGTH), 
									mFilterTruePaint);
						}
						
						if(bottomRightBitmap != null){
							mSmallTileCanvas.drawBitmap(bottomRightBitmap, mSrc, 
									new Rect(BASE_TILE_LENGTH / 2, 
											BASE_TILE_LENGTH / 2, 
											BASE_TILE_LENGTH, 
											BASE_TILE_LENGTH), 
									mFilterTruePaint);
						} else {
							mSmallTileCanvas.drawBitmap(mGrayBitmap, mSrc, 
									new Rect(BASE_TILE_LENGTH / 2, 
											BASE_TILE_LENGTH / 2, 
											BASE_TILE_LENGTH, 
											BASE_TILE_LENGTH), 
									mFilterTruePaint);
						}
						mReuseBitmap = mSmallTileBitmap;
					}
				}
			} else {
				mReuseBitmap = map.bitmapForTile(mReuseTile);
				mTileCacheManager.addBitmap(mReuseBitmap, mReuseTile, mapName);
			}
		}

		// The base map (index 0) always paints something: a tile, the loading bitmap, or gray.
		// Maps with a higher index paint only when a bitmap exists, so lower layers show through.
		if (mapIndex == 0) {
			if(mReuseBitmap == null) {
				mReuseBitmap = mLoadingBitmap;
			}
			if (mReuseBitmap != null) {
				canvas.drawBitmap(mReuseBitmap, mSrc, mDest, mFilterTruePaint);
			} else {
				canvas.drawBitmap(mGrayBitmap, mSrc, mDest, mFilterTruePaint);
			}
		} else {
			if(mReuseBitmap != null) {
				canvas.drawBitmap(mReuseBitmap, mSrc, mDest, mFilterTruePaint);
			}
		}
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		boolean needsInvalidate = false;
		// Maps the fling position back to the viewport's bottom-left corner. Example: a surface of
		// 2048 (width 1) with currX 512 gives left = -1 + 2*512/2048 = -0.5.
		if (mScroller.computeScrollOffset()) {
			computeScrollSurfaceSize(mSurfaceSizeBuffer);
			int currX = mScroller.getCurrX();
			int currY = mScroller.getCurrY();
			double currXRange = AXIS_X_MIN + (AXIS_X_MAX - AXIS_X_MIN) * currX / mSurfaceSizeBuffer.x;
			double currYRange = AXIS_Y_MAX - (AXIS_Y_MAX - AXIS_Y_MIN) * currY / mSurfaceSizeBuffer.y;
			setViewportBottomLeft(currXRange, currYRange);
		}
		if (mZoomer.computeZoom()) {
			// The zoomer value is the fraction removed from the starting size; 0.3 leaves 70% of
			// the width.
			double newWidth = (1 - mZoomer.getCurrZoom()) * mScrollerStartViewport.width();
			double newHeight = (1 - mZoomer.getCurrZoom()) * mScrollerStartViewport.height();

			double minZoomWidth = (Math.abs(AXIS_X_MIN) + Math.abs(AXIS_X_MAX)) / Math.pow(2, mMapsContainer.getMinZoom());
			double minZoomHeight = (Math.abs(AXIS_X_MIN) + Math.abs(AXIS_X_MAX)) / Math.pow(2, mMapsContainer.getMinZoom());

			double maxZoomWidth = (Math.abs(AXIS_X_MIN) + Math.abs(AXIS_X_MAX)) / Math.pow(2, mMapsContainer.getMaxZoom());
			double maxZoomHeight = (Math.abs(AXIS_X_MIN) + Math.abs(AXIS_X_MAX)) / Math.pow(2, mMapsContainer.getMaxZoom());
			
			// Clamps the width between the widths at minimum zoom (2 / 2^min) and at maximum zoom
			// (2 / 2^max).
			if(newWidth > minZoomWidth) {
				newWidth = minZoomWidth;
				newHeight = minZoomHeight;
			}
			if(newWidth < maxZoomWidth) {
				newWidth = maxZoomWidth;
				newHeight = maxZoomHeight;
			}

			// Keeps the focal point at the same fraction of the viewport: a point 25% from the
			// left before the zoom stays 25% from the left after it.
			double pointWithinViewportX = (mZoomFocalPoint.x - mScrollerStartViewport.left) / mScrollerStartViewport.width();
			double pointWithinViewportY = (mZoomFocalPoint.y - mScrollerStartViewport.top) / mScrollerStartViewport.height();
			mCurrentViewport.set(mZoomFocalPoint.x - newWidth * pointWithinViewportX,
					mZoomFocalPoint.y - newHeight * pointWithinViewportY,
					mZoomFocalPoint.x + newWidth * (1 - pointWithinViewportX),
					mZoomFocalPoint.y + newHeight * (1 - pointWithinViewportY));
			
			constrainViewport();
			
			needsInvalidate = true;
		}
		
		
		if (needsInvalidate) {
			// Requests another animation frame so that this method runs again while the fling or
			// zoom continues.
			ViewCompat.postInvalidateOnAnimation(this);
		}
		
		// mScrolling stays true while the scroller runs; moveend fires once, on the first call
		// after it has finished.
		if (mScroller.isFinished() == false) {
			mScrolling = true;
		} else {
			if (mScrolling) {
				moveend();
				mScrolling = false;
			}
		}
	}
	
	//
	// MapView のメソッド
	//
	
	/**
	 * 設定した（論理的な）矩形の範囲内で地図を表示します。
	 * 
	 * @param bottomLeft 左下
	 * @param topRight 右上
	 */
	public void setConstrainRect(GeoPoint bottomLeft, GeoPoint topRight) {
		// Inverted corners are ignored, and any earlier constraint is left as it was.
		if (bottomLeft.lat>topRight.lat || bottomLeft.lng>topRight.lng) return;
		ProjectedPoint p = mMapsContainer.geoToProjectedPoint(bottomLeft);
		// Projected metres become axis units by dividing by half the projected world size.
		// constrainViewport applies the rectangle only when its left edge is not -1.
		mConstrainRect.left   = p.x * AXIS_X_MAX / (mMapsContainer.getProjectedRect().size.width / 2);
		mConstrainRect.bottom = p.y * AXIS_Y_MAX / (mMapsContainer.getProjectedRect().size.height / 2);
		p = mMapsContainer.geoToProjectedPoint(topRight);
		mConstrainRect.right  = p.x * AXIS_X_MAX / (mMapsContainer.getProjectedRect().size.width / 2);
		mConstrainRect.top    = p.y * AXIS_Y_MAX / (mMapsContainer.getProjectedRect().size.height / 2);
	}
	
	/**
	 * タイル画像をウェブから読み込んでいる間に一時的に表示させる画像をセットします。
	 * 
	 * @param loadingBitmap 一時的に表示される画像
	 */
	public void setLoadingBitmap(Bitmap loadingBitmap) {
		mLoadingBitmap = loadingBitmap;
	}
	
	/**
	 * 地図を設定します。
	 * 
	 * @param map 表示する地図
	 */
	public void setMap(Map map) {
		// Clamps the zoom into the new map's range shifted by 1 - mTileCoe before switching maps.
		// Example: coefficient 0.333 and minimum 3 give a lower limit of about 2.33.
		if (getZoom() < map.getMinZoom() - (1.0f - mTileCoe)) {
			setZoom(map.getMinZoom() - (1.0f - mTileCoe));
		}
		if (getZoom() > map.getMaxZoom() - (1.0f - mTileCoe)) {
			setZoom(map.getMaxZoom() - (1.0f - mTileCoe));
		}
		// The source rectangle follows the new map's tile length.
		mSrc = new Rect(0, 0, map.getTileLength(), map.getTileLength());
		mMapsContainer.setMap(map);
		optimizeMemoryCacheCapacityAndMaximumPoolSize();
	}
	
	/**
	 * 複数地図を同時に読み込む際に使います。
	 * 
	 * @param map 追加する地図
	 */
	public void addMap(Map map) {
		mMapsContainer.addMap(map);
	}
	
	/**
	 * このViewのスケールを返します。
	 * @return スケール
	 */
	public float getScale() {
		// Reads the last drawn frame: width 2 gives scale 1 (zoom 0), and width 2/1024 gives 1024.
		return (float) (2/mInLoopViewport.width());
	}
	
	/**
	 * 外部からの使用は推奨されません。
	 * @return 1ピクセルあたりのメートル
	 */
	public double getMetersPerPixel() {
		// At this scale the world is 256 * scale pixels wide, so the projected width divided by
		// that is the metres per pixel.
		return (mMapsContainer.getProjectedRect().size.width) / (getScale() * (double)BASE_TILE_LENGTH);
	}
	
	/**
	 * 地図の中心となる点を返します。
	 * @return 点
	 */
	public GeoPoint getCenter() {
		return mMapsContainer.projectedPointToGeo(getCenterProjectedPoint());
	}

	/**
	 * 地図の中心を設定します。
	 * 
	 * @param geoPoint 新たな地図の中心を現す緯度経度
	 */
	public void setCenter(GeoPoint geoPoint) {
		setCenterProjectedPoint(mMapsContainer.geoToProjectedPoint(geoPoint));
	}
	
	
	/**
	 * 地図の中心を設定します。
	 * 
	 * @param projectedPoint 新たな地図の中心を現す投影座標系
	 */
	public void setCenterProjectedPoint(ProjectedPoint projectedPoint) {
		// Set even when the centre does not change, so the first call always enables drawing.
		mDoneSetCenter = true;
		
		// Compares against the centre of the last drawn frame.
		if (getCenterProjectedPoint().equals(projectedPoint)) {
			return;
		}
		
		mScroller.forceFinished(true);
		
		// Converts projected metres to axis units and keeps the current viewport size around the
		// new centre.
		double x = projectedPoint.x * AXIS_X_MAX / (mMapsContainer.getProjectedRect().size.width / 2);
		double left   = x - mCurrentViewport.width()/2;
		double right = x + mCurrentViewport.width()/2;

		double y = projectedPoint.y * AXIS_Y_MAX / (mMapsContainer.getProjectedRect().size.height / 2);
		double top   = y - mCurrentViewport.height()/2;
		double bottom = y + mCurrentViewport.height()/2;

		mCurrentViewport.set(left, top, right, bottom);
		
		constrainViewport();
		ViewCompat.postInvalidateOnAnimation(this);
		// moveend waits through waitLoop until a frame has drawn the new centre.
		moveend();
	}
	
	/**
	 * 地図のメートルをピクセルに換算します。
	 * 地図上の1メートルはピクセルでいうと、何ピクセルに当たるかを返します。
	 * 地図は球体を平面に投影したものなので、距離（メートル）と地図画像（ピクセル）を
	 * 一対一に対応させるためには図法の歪みを補正する必要がある。
	 * そのため、赤道からの距離（ピクセル数 ÷ cos(北緯xx.xx度)）になります。
	 * 
	 * @param meters メートル単位の距離
	 * @return ピクセル単位の距離
	 */
	public float metersToEquatorPixels(float meters) {
		// Example: at latitude 60 degrees the cosine is 0.5, so 100 m is treated as 200 m before
		// division by metres per pixel.
		return (float) (meters / Math.cos(getCenter().lat*Math.PI/180) / getMetersPerPixel());
	}
	
	/**
	 * 指一本で拡大縮小処理をしている時に真
	 * @return true 指一本で拡大縮小処理をしている時に真 / false それ以外
	 */
	public boolean oneFingerZooming() {
		return mOneFingerZooming;
	}
	
	/**
	 * 指定した緯度経度の地点まで、地図をアニメーションさせて、
	 * 地図の中心をパンします。
	 * 指定した緯度経度が地図の中心から遠くなればなるほど、移動速度は速くなります。
	 * 
	 * @param geoPoint 新たな地図の中心を現す緯度経度
	 */
	public void animateCenter(GeoPoint geoPoint) {
		// Waits so that getCenter, which reads mInLoopViewport, returns the current position.
		waitLoop();
		
		if (mScrolling) {
			return;
		}
		
		Point centerPixel = geoToPixel(getCenter());
		Point targetPixel = geoToPixel(geoPoint);
		
		// Screen pixel y grows downward, so the y distance is negated to match the viewport's
		// upward y.
		final int distanceX = targetPixel.x - centerPixel.x;
		final int distanceY = centerPixel.y - targetPixel.y;
		// Axis units per screen pixel, since the viewport width spans 256 pixels.
		final double viewportPointPerPixel = mCurrentViewport.width() / BASE_TILE_LENGTH;

		mAnimateCenterHandler = new Handler() {
			private int offsetDistanceX = distanceX;
			private int offsetDistanceY = distanceY;
			private int sleepTimes;
			
			@Override
			public void handleMessage(Message msg) {
				// An axis is in range while its remaining distance has the same sign as its total;
				// a zero total is never in range.
				boolean inRangeX = distanceX > 0 ? offsetDistanceX > 0 : offsetDistanceX < 0;
				boolean inRangeY = distanceY > 0 ? offsetDistanceY > 0 : offsetDistanceY < 0;
				
				// Once both axes arrive, this sleeps 5 ms per step taken, on the handler's thread,
				// then fires moveend.
				if(inRangeX==false && inRangeY==false) {
					try {
						Thread.sleep(sleepTimes * 5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					moveend();
					return;
				}
				
				// Each step moves 10% of the original distance. Example: 95 px gives ten steps of
				// 9 and a final step of 5.
				int stepX = (int) (distanceX * 0.1);
				int stepY = (int) (distanceY * 0.1);

				// 距離が短くても最低1ピクセルずつは進める
				if(stepX == 0 && inRangeX) stepX = distanceX > 0 ? 1 : -1;
				if(stepY == 0 && inRangeY) stepY = distanceY > 0 ? 1 : -1;

				// The last step is clipped to the remainder. An axis that already arrived also
				// gets a zero step here, because its remainder is 0.
				boolean outRangeX = distanceX > 0 ? stepX > offsetDistanceX : stepX < offsetDistanceX;
				boolean outRangeY = distanceY > 0 ? stepY > offsetDistanceY : stepY < offsetDistanceY;
				
				if(outRangeX) stepX = offsetDistanceX;
				if(outRangeY) stepY = offsetDistanceY;
				
				mCurrentViewport.set(
						mCurrentViewport.left + viewportPointPerPixel*stepX, 
						mCurrentViewport.top + viewportPointPerPixel*stepY, 
						mCurrentViewport.left + viewportPointPerPixel*stepX + mCurrentViewport.width(), 
						mCurrentViewport.top + viewportPointPerPixel*stepY + mCurrentViewport.height()
				);
				
				constrainViewport();
				ViewCompat.postInvalidateOnAnimation(MapView.this);
				
				offsetDistanceX -= stepX;
				offsetDistanceY -= stepY;
				
				// Re-posts itself every 5 ms until both axes arrive.
				sendEmptyMessageDelayed(0, 5);
				++sleepTimes;
			}
		};
		mAnimateCenterHandler.sendEmptyMessageDelayed(0, 5);
	}
	
	/**
	 * 地図の現在のズームレベルを返します。
	 * @return 現在のズームレベル
	 */
	public float getZoom() {
		// Derived from the last drawn frame, not from mCurrentViewport.
		return (float) (Math.log(getScale()) / Math.log(2));
	}
	
	/**
	 * 地図のズームレベルを設定します。
	 * 
	 * @param zoom ズームレベル
	 */
	public void setZoom(float zoom) { 
		// An equal zoom returns before any listener is called.
		if(zoom == getZoom()) return;
		
		zoomstart();
		
		if(mScrolling) {
			mScroller.forceFinished(true);
		}
		
		if (zoom < mMapsContainer.getMinZoom()) {
			zoom = mMapsContainer.getMinZoom();
		}
		
		if(zoom > mMapsContainer.getMaxZoom()) {
			zoom = mMapsContainer.getMaxZoom();
		}
		
		// _setZoom resizes around the current centre; zoomend then waits for a frame showing the
		// result.
		_setZoom(zoom);
		
		zoomend();
	}
	
	/**
	 * 現在のズームレベルから指定したズームレベルまで等速に一段づつアニメーションしていきます。
	 * デフォルトでは、ループ毎に0.05段ズーム、10ミリ秒ごとにループします。
	 * 
	 * @param zoom ズームレベル
	 */
	public void animateZoom(float zoom) {
		animateZoom(zoom, DEFAULT_ANIMATE_ZOOM_INTERVAL, DEFAULT_ANIMATE_ZOOM_STEPS);
	}
	
	/**
	 * 現在のズームレベルから指定したズームレベルまで等速に一段づつアニメーションしていきます。
	 * 
	 * @param zoom ズームレベル
	 * @param interval ズームするインターバル（ミリ秒）
	 * @param steps ズームするステップ（ズームレベル）
	 */
	public void animateZoom(float zoom, long interval, float steps) {
		if(zoom == getZoom()) return;
		
		GeoPoint center = getCenter();
		
		// A centre of exactly (0, 0) skips the animation and sets the zoom directly.
		if(center.lat==0 && center.lng==0) {
			setZoom(zoom);
			return;
		}
		
		if(mZoomer.finished() == false) {
			mZoomer.forceFinished(true);
		}
		
		if(mScrolling) {
			mScroller.forceFinished(true);
		}
		
		if (zoom < mMapsContainer.getMinZoom()) {
			zoom = mMapsContainer.getMinZoom();
		}
		
		if(zoom > mMapsContainer.getMaxZoom()) {
			zoom = mMapsContainer.getMaxZoom();
		}
		
		// The handler drives itself through its own messages, so no reference to it is kept.
		new AnimateZoomer(zoom, interval, steps);
	}
	
	private void _setZoom(float zoom) {
		// The width becomes 2 / 2^zoom around the current centre; zoom 3 gives width 0.25, or
		// ±0.125 around the centre. No listeners are called here.
		double pow = Math.pow(2, zoom);
		double zoomWidth = (Math.abs(AXIS_X_MIN) + Math.abs(AXIS_X_MAX)) / pow;
		double zoomHeight = (Math.abs(AXIS_X_MIN) + Math.abs(AXIS_X_MAX)) / pow;

		double cx = (mCurrentViewport.right + mCurrentViewport.left) / 2;
		double cy = (mCurrentViewport.bottom + mCurrentViewport.top) / 2;
		
		zoomWidth /= 2;
		zoomHeight /= 2;
		
		mCurrentViewport.set(cx - zoomWidth
				, cy - zoomHeight
				, cx + zoomWidth
				, cy + zoomHeight
		);
		
		constrainViewport();
		ViewCompat.postInvalidateOnAnimation(this);
	}
	
	/**
	 * このViewでの最小ズームレベルを返します。
	 * @return 最小ズームレベル
	 */
	public float getMinZoom() {
		return mMapsContainer.getMinZoom();
	}
	
	/**
	 * このViewでの最大ズームレベルを返します。
	 * @return 最大ズームレベル
	 */
	public float getMaxZoom() {
		return mMapsContainer.getMaxZoom();
	}
	
	/**
	 * このViewにセットされているOverlayを返します。
	 * 
	 * @return オーバーレイ
	 */
	public List<Overlay> getOverlays() {
		return mOverlayBundle.getOverlays();
	}
	
	/**
	 * マップの緯度経度Viewのカレントページおけるピクセル座標に変換して返します。
	 * @param p　緯度経度
	 * @return ピクセル座標
	 */
	public Point geoToPixel(GeoPoint p) {
		// Both points become world pixels with y upward. The screen's bottom-left corner is
		// subtracted, and y is flipped so the result grows downward from the top of the content
		// area.
		Point pixelXY = projectedPointToPixel(mMapsContainer.geoToProjectedPoint(p));
		Point centerPixel = projectedPointToPixel(getCenterProjectedPoint());
		Point leftBottom = new Point(centerPixel.x - mContentRect.width() / 2
				, centerPixel.y + mContentRect.height() / 2
		);
		return new Point(pixelXY.x - leftBottom.x
				, leftBottom.y - pixelXY.y
		);
	}
	
	/**
	 * マップの緯度経度Viewのカレントページおけるピクセル座標を緯度経度に変換して返します。
	 * @param p　ピクセル座標
	 * @return 緯度経度
	 */
	public GeoPoint pixelToGeo(Point p) {
		// Inverse of geoToPixel: the offset from the content centre is added to the centre's world
		// pixels, with y flipped back upward.
		Point centerPixel = projectedPointToPixel(getCenterProjectedPoint());
		return mMapsContainer.projectedPointToGeo(pixelToProjectedPoint(
				new Point(centerPixel.x + (p.x - mContentRect.width() / 2)
				, centerPixel.y - (p.y - mContentRect.height() / 2)
		)));
	}
	
	/**
	 * moveendのリスナーを管理する配列のリストを返します。
	 * このリストは内部で使い込まれてるので、nullチェック等をする時は注意すべきです。
	 * @return ArrayList moveendListeners
	 */
	public ArrayList<MoveendListener> getMoveendListeners() {
		return mMoveendListeners;
	}
	
	/**
	 * zoomstartのリスナーを管理する配列のリストを返します。
	 * このリストは内部で使い込まれてるので、nullチェック等をする時は注意すべきです。
	 * @return ArrayList zoomstartListeners
	 */
	public ArrayList<ZoomstartListener> getZoomstartListeners() {
		return mZoomstartListeners;
	}
	
	/**
	 * zoomendのリスナーを管理する配列のリストを返します。
	 * このリストは内部で使い込まれてるので、nullチェック等をする時は注意すべきです。
	 * @return ArrayList zoomendListeners
	 */
	public ArrayList<ZoomendListener> getZoomendListeners() {
		return mZoomendListeners;
	}
	
	//
	// プロパティ
	//

	public float getTileCoe() {
		// Never returns less than 0.0001.
		if(mTileCoe<=1.0f/10000.0f) return 1.0f/10000.0f;
		return mTileCoe;
	}

	public void setTileCoe(float tileCoe) {
		// Clamped to (0, 1.8]; a value of 0 or less becomes 0.0001.
		if(tileCoe<=0) tileCoe = 1.0f/10000.0f;
		if(tileCoe>1.8f) tileCoe = 1.8f;
		mTileCoe = tileCoe;
		mMapsContainer.setTileCoe(tileCoe);
		
		optimizeMemoryCacheCapacityAndMaximumPoolSize();
	}
	
	public float getDegrees() {
		return mDegrees;
	}
	
	public void setDegrees(float degrees) {
		// Rotation is accepted only when mKey is in BELRALOR_KEYS.
		if(mFreeUser==false) {
			mDegrees = degrees;
		}
	}
	
	public int getMemoryCacheCapacity() {
		return mTileCacheManager.getMemoryCacheCapacity();
	}
	
	public void setMemoryCacheCapacity(int memoryCacheCapacity) {
		// The value stored is the capacity after clamping. Because it is nonzero, surfaceChanged
		// and setMap no longer resize the cache automatically.
		_setMemoryCacheCapacity(memoryCacheCapacity);
		mFixMemoryCacheCapacity = getMemoryCacheCapacity();
	}
	
	private void _setMemoryCacheCapacity(int capacity) {
		// Capacity is kept within [mNeedsTileCount, 500]; a request for 10 with 25 needed tiles
		// becomes 25.
		if(capacity < mNeedsTileCount) {
			capacity = mNeedsTileCount;
		}
		
		if(capacity > 500) {
			capacity = 500;
		}
		
		mTileCacheManager.setMemoryCacheCapacity(capacity);
	}
	
	public int getDiskCacheCapacity() {
		return mTileCacheManager.getDiskCacheCapacity();
	}
	
	public void setDiskCacheCapacity(int diskCacheCapacity) {
		int capacity = diskCacheCapacity;
		
		// Disk capacity is clamped to [0, 1000].
		if(capacity < 0){
			capacity = 0;
		}
		
		if(capacity > 1000) {
			capacity = 1000;
		}
		
		mTileCacheManager.setDiskCacheCapacity(capacity);
	}
	
	public void cacheClear() {
		// Also called from drawTile on OutOfMemoryError.
		mTileCacheManager.removeAll();
	}
	
	/**
	 * 外部からの使用は推奨しません。
	 * 全てのMapにおける、ある手続きにおいてnewせずにBitmapを提供するタイルの数です。
	 * @return タイルの数
	 */
	public int getNeedsTileCount() {
		return mNeedsTileCount;
	}
	
	//
	// static な public メソッド
	//
	
	/**
	 * Return a value rounded to figureCount significant digits.
	 */
	public static double roundToSignificantFigures(double num, int figureCount) {
	    // Zero returns early because log10(0) is negative infinity.
	    if (num == 0) return 0;
	    // Example: 1234.5 to 2 figures gives ceil(log10) = 4, power -2 and magnitude 0.01, so
	    // round(12.345) = 12 and the result is 1200. The sign is kept because only the magnitude
	    // uses the absolute value.
	    final double d = Math.ceil(Math.log10(num < 0 ? -num : num));
	    final int power = figureCount - (int) d;
	    final double magnitude = Math.pow(10, power);
	    final long shifted = Math.round(num * magnitude);
	    return shifted / magnitude;
	}

	
	//
	// 以下、private
	//
	
	/**
	 * ループ内のカレント座標系とカレント座標系が同じになるまで待ちます。
	 */
	private void waitLoop() {
		// ループしていなければ待たない
		if((mInLoopViewport.left==AXIS_X_MIN && mInLoopViewport.top==AXIS_Y_MIN 
				&& mInLoopViewport.right==AXIS_X_MAX && mInLoopViewport.bottom==AXIS_Y_MAX) == false) {
			// Skipped while the drawn viewport still equals the initial [-1,1] square. Otherwise
			// it polls every 10 ms, blocking the caller, until a frame has copied mCurrentViewport
			// or the render thread is gone.
			try {
				Thread thread = mThread;
				while(thread != null && thread.isAlive() && mCurrentViewport.equals(mInLoopViewport) == false) {
					Thread.sleep(10);
					thread = mThread;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 投影座標系からピクセル座標系に変換して返します。
	 * @param projectedPoint　投影座標系
	 * @return ピクセル座標系
	 */
	private Point projectedPointToPixel(ProjectedPoint projectedPoint) { 
		// World pixels at the current scale, with y upward and the value truncated to int.
		return new Point((int)(projectedPoint.x / getMetersPerPixel())
				, (int)(projectedPoint.y / getMetersPerPixel())
		);
	}
	
	/**
	 * ピクセル座標系から投影座標系に変換して返します。
	 * @param pixel ピクセル座標系
	 * @return 投影座標系
	 */
	private ProjectedPoint pixelToProjectedPoint(Point pixel) {
		return new ProjectedPoint(pixel.x * getMetersPerPixel(), 
				pixel.y * getMetersPerPixel());
	}
	
	/**
	 * 投影座標系の中心の点を返します。
	 * @return 投影座標系
	 */
	private ProjectedPoint getCenterProjectedPoint() {
		// The centre of the drawn viewport in axis units, scaled to projected metres by half the
		// world size.
		double x = mInLoopViewport.left + mInLoopViewport.width()/2;
		double y = mInLoopViewport.top + mInLoopViewport.height()/2;
		return new ProjectedPoint(x * mMapsContainer.getProjectedRect().size.width / 2,
				y * mMapsContainer.getProjectedRect().size.height / 2);
	}
	
	/**
	 * 画面左下に著作権表示
	 * @param canvas Canvas
	 */
	private void drawCopyright(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(20);
		paint.setColor(Color.BLACK);
		Paint.FontMetrics metrix = paint.getFontMetrics();
		
		int offset = 5;

		String copyright = mMapsContainer.getCopyright();

		// Baseline placed so the descent sits 5 px above the bottom of the content area, 5 px from
		// the left.
		canvas.drawText(copyright, offset, mContentRect.height()-metrix.descent-offset, paint);
	}

	/**
	 * カレント座標系を表示可能な範囲に収めます。
	 */
	private void constrainViewport() {
		// The extra constraint applies only when its left edge differs from -1. It keeps the
		// viewport centre between the constraint's edges by shifting the viewport without resizing
		// it.
		if(mConstrainRect.left!=AXIS_X_MIN) {
			double w = mCurrentViewport.width();
			double h = mCurrentViewport.height();
			double halfWidth = w / 2;
			double halfHeight = h / 2;

			if (mCurrentViewport.left + halfWidth < mConstrainRect.left) {
				mCurrentViewport.left = mConstrainRect.left - halfWidth;
				mCurrentViewport.right = mCurrentViewport.left + w;
			}
			if (mCurrentViewport.top + halfHeight > mConstrainRect.top) {
				mCurrentViewport.top = mConstrainRect.top - halfHeight;
				mCurrentViewport.bottom = mCurrentViewport.top + h;
			}
			if (mCurrentViewport.right - halfWidth > mConstrainRect.right) {
				mCurrentViewport.right = mConstrainRect.right + halfWidth;
				mCurrentViewport.left = mCurrentViewport.right - w;
			}
			if (mCurrentViewport.bottom - halfHeight < mConstrainRect.bottom) {
				mCurrentViewport.bottom = mConstrainRect.bottom + halfHeight;
				mCurrentViewport.top = mCurrentViewport.bottom - h;
			}
		}
		// Clamps to the axis box edge by edge, so a viewport hanging over an edge is trimmed, not
		// shifted; setViewportBottomLeft shifts first to avoid this. nextUp keeps width and height
		// above zero.
		mCurrentViewport.left = (Math.max(AXIS_X_MIN, mCurrentViewport.left));
		mCurrentViewport.top = (Math.max(AXIS_Y_MIN, mCurrentViewport.top));
		mCurrentViewport.bottom = (Math.max(Math.nextUp(mCurrentViewport.top)
				, Math.min(AXIS_Y_MAX, mCurrentViewport.bottom)));
		mCurrentViewport.right = (Math.max(Math.nextUp(mCurrentViewport.left)
				, Math.min(AXIS_X_MAX, mCurrentViewport.right)));
	}
	
	/**
	 * 現在の表示倍率でのスクロール可能な面のピクセルサイズを求めます。
	 * 
	 * @param out 結果を受け取るPoint
	 */
	private void computeScrollSurfaceSize(Point out) {
        // Virtual pixels per axis span: width 2 gives 512 and width 0.5 gives 2048, so the surface
        // grows with zoom.
        out.set((int) (AXIS_X_MAX * 1024 / mCurrentViewport.width())
                , (int) (AXIS_Y_MAX * 1024 / mCurrentViewport.height())
        );
    }
	
	/**
	 * カレント座標系の左下を指定した位置に移動します。
	 * 
	 * @param left 左端
	 * @param bottom 下端
	 */
	private void setViewportBottomLeft(double left, double bottom) {
		double currentWidth = mCurrentViewport.width();
		double currentHeight = mCurrentViewport.height();
		// Shifts the viewport without resizing it, keeping it inside the axes before
		// constrainViewport runs.
		left = Math.max(AXIS_X_MIN, Math.min(left, AXIS_X_MAX - currentWidth));
		bottom = Math.max(AXIS_Y_MIN + currentHeight, Math.min(bottom, AXIS_Y_MAX));
		mCurrentViewport.set(left, bottom - currentHeight, left + currentWidth, bottom); 
		constrainViewport();
		ViewCompat.postInvalidateOnAnimation(this);
	}
	
	/**
	 * カレント座標系をdrawRegion座標系のX値（ピクセル座標系）に直します。
	 * 
	 * @param x カレント座標系のX値
	 * @return　drawRegionのX値（ピクセル座標系）
	 */
	private int getDrawX(double x) {
		// The viewport width maps onto 256 pixels centred in the content area. Example: content
		// width 1080 gives offset 412, so left maps to 412 and right to 668.
		float offset = mContentRect.width()/2f - BASE_TILE_LENGTH/2f;
		double relativeX = x - mInLoopViewport.left;
		return (int) (BASE_TILE_LENGTH * relativeX / mInLoopViewport.width() + offset);
	}
	
	/**
	 * カレント座標系をdrawRegion座標系のY値（ピクセル座標系）に直します。
	 * 
	 * @param y カレント座標系のY値
	 * @return　drawRegionのY値（ピクセル座標系）
	 */
	private int getDrawY(double y) {
		float offset = mContentRect.height()/2f - BASE_TILE_LENGTH/2f;
		double relativeY = y - mInLoopViewport.top;
		// Y is flipped: the viewport top (smaller y) maps to offset + 256 and the bottom to
		// offset.
		return (int) (BASE_TILE_LENGTH - (BASE_TILE_LENGTH * relativeY / mInLoopViewport.height()) + offset);
	}
	
	/**
	 * 登録された全てのMoveendListenerを実行します。
	 */
	private void moveend() {
		// Waits so that listeners reading getCenter or getZoom see the new viewport; null entries
		// are skipped.
		waitLoop();
		
		for(MoveendListener l: mMoveendListeners) {
			if(l != null) {
				l.moveend(this);
			}
		}
	}
	
	/**
	 * 登録された全てのZoomstartListenerを実行します。
	 */
	private void zoomstart() {
		for(ZoomstartListener l: mZoomstartListeners) {
			if(l != null) {
				l.zoomstart(this);
			}
		}
	}
	
	/**
	 * 登録された全てのZoomendListenerを実行します。
	 */
	private void zoomend() {
		waitLoop();
		
		for(ZoomendListener l : mZoomendListeners) {
			if(l != null) {
				l.zoomend(this);
			}
		}
	}
	
	private void optimizeMemoryCacheCapacityAndMaximumPoolSize() {
		// Runs only while no fixed capacity has been set.
		if(mFixMemoryCacheCapacity==0) {
			// Example: 1080x1920 content with coefficient 0.333 picks length 128. That gives 2176
			// / 128 + 1 = 18 tiles per side and 19 with margin, so capacity is 361 per map
			// (limited to 500) and 324 tiles are needed.
			int size = Math.max(mContentRect.width(), mContentRect.height()) + BASE_TILE_LENGTH;
			
			int length = BASE_TILE_LENGTH;
			
			// A coefficient in [0.5, 1) picks 180 and [0, 0.5) picks 128; 1 or more keeps 256.
			if(mTileCoe<1f && mTileCoe>=0.5) {
				length = 180;
			} else if(mTileCoe<0.5 && mTileCoe>=0.0f) {
				length = 128;
			}
			
			int needsTileCountSide = size / length + 1;
			int limitSideTileCount = needsTileCountSide + 1;
			
			// mNeedsTileCount is updated after this call, so the lower bound applied here is the
			// previous count.
			_setMemoryCacheCapacity(limitSideTileCount*limitSideTileCount*mMapsContainer.getMaps().size());
			
			mNeedsTileCount = needsTileCountSide * needsTileCountSide;
			
			mTileTask.setMaximumPoolSize(mNeedsTileCount);
		}
	}

	/**
	 * Steps the zoom by mSteps every mInterval ms on the thread that created it. Example: 10 to 11
	 * with the defaults takes about 20 steps, roughly 200 ms.
	 */
	private class AnimateZoomer extends Handler {
		private float mFinishZoom;
		private long mInterval;
		private float mSteps;
		private float mCurrentZoom;

		public AnimateZoomer(float zoom, long interval, float steps) {
			// Fires zoomstart and raises mAnimateZooming, which blocks scroll and fling until the
			// last step.
			zoomstart();
			
			mInterval = interval;
			mSteps = steps;
			
			mAnimateZooming = true;
			mCurrentZoom = getZoom();
			mFinishZoom = zoom;
			
			sendEmptyMessageDelayed(0, mInterval);
		}

		@Override
		public void handleMessage(Message msg) {
			if(mCurrentZoom < mFinishZoom) {
				mCurrentZoom += mSteps;
				
				// An overshoot lands exactly on the target, clears the flag and fires zoomend.
				if(mCurrentZoom >= mFinishZoom) {
					_setZoom(mFinishZoom);
					mAnimateZooming = false;
					zoomend();
					return;
				}
				
				_setZoom(mCurrentZoom);

				sendEmptyMessageDelayed(0, mInterval);
			} else {
				mCurrentZoom -= mSteps;

				if(mCurrentZoom <= mFinishZoom) {
					_setZoom(mFinishZoom);
					mAnimateZooming = false;
					zoomend();
					return;
				}
				
				_setZoom(mCurrentZoom);

				sendEmptyMessageDelayed(0, mInterval);
			}
		}
	}
	
	private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener
	= new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		private float prevSpan;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			zoomstart();
			mScaling = true;
			prevSpan = detector.getCurrentSpan();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			double spanX = mCurrentViewport.width();

			// A scale factor of 1.1 makes the width 0.9 times as large; factors above 2 give a
			// negative width, which is ignored below.
			spanX *= 2 - detector.getScaleFactor();

			if(spanX < 0) return true;
			
			double scale = 2/spanX;

			double minScale = Math.pow(2, mMapsContainer.getMinZoom());
			double maxScale = Math.pow(2, mMapsContainer.getMaxZoom());

			double minZoomWidth = (Math.abs(AXIS_X_MIN) + Math.abs(AXIS_X_MAX)) / minScale;

			double maxZoomWidth = (Math.abs(AXIS_X_MIN) + Math.abs(AXIS_X_MAX)) / maxScale;

			// Clamps the new width to the widths at the minimum and maximum zoom.
			if(scale<minScale) {
				spanX = minZoomWidth;
			}
			if(scale>maxScale) {
				spanX = maxZoomWidth;
			}
			
			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();
			// Shifts the viewport so the pinch focus stays in place. The focus offset from the
			// centre in pixels, over 256, times the change in width moves the edges; y is negated
			// because the viewport's y grows upward.
			double focusShiftX = (mCurrentViewport.width() - spanX) * ((focusX - mContentRect.width()/2) / BASE_TILE_LENGTH);
			double tx = focusShiftX + ((mCurrentViewport.width() - spanX)/2);
			// The height also becomes spanX, so pinching makes the viewport square.
			double focusShiftY = (mCurrentViewport.height() - spanX) * ((focusY - mContentRect.height()/2) / BASE_TILE_LENGTH);
			double ty = (mCurrentViewport.height() - spanX)/2 - focusShiftY;

			// Held against the render loop's snapshot so a frame never copies a half-set
			// rectangle.
			synchronized(getHolder()) {
				mCurrentViewport.set(mCurrentViewport.left + tx, mCurrentViewport.top + ty,
						mCurrentViewport.left + tx + spanX, mCurrentViewport.top + ty + spanX);
				
				constrainViewport();
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// A pinch whose span changed by less than 10 px clears mScaling at once. Otherwise it
			// stays true for 100 ms so that the ACTION_UP two-finger-tap check does not zoom out
			// at the end of a real pinch.
			if(Math.abs(prevSpan - detector.getCurrentSpan()) < 10) {
				mScaling = false;
			} else {
				mScaleAfterHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mScaling = false;
					}
				}, 100);
			}
		}
	};
	
	private void fling(int velocityX, int velocityY) {  
		computeScrollSurfaceSize(mSurfaceSizeBuffer);
		mScrollerStartViewport.set(mCurrentViewport);
		// Converts the viewport's left and bottom to virtual pixels measured from the left and
		// top. Example: width 0.5 (surface 2048) and left -0.25 give startX = 2048 * 0.75 / 2 =
		// 768.
		int startX = (int)(mSurfaceSizeBuffer.x * (mScrollerStartViewport.left - AXIS_X_MIN) / (AXIS_X_MAX - AXIS_X_MIN));
		int startY = (int)(mSurfaceSizeBuffer.y * (AXIS_Y_MAX - mScrollerStartViewport.bottom) / (AXIS_Y_MAX - AXIS_Y_MIN));
		mScroller.forceFinished(true);
		// Velocity is halved. Travel is limited to the surface minus the content size, with half
		// the content size allowed as overscroll.
		mScroller.fling(
				startX,
				startY,
				(int)(velocityX/2.0),
				(int)(velocityY/2.0),
				0, mSurfaceSizeBuffer.x - mContentRect.width(),
				0, mSurfaceSizeBuffer.y - mContentRect.height(),
				mContentRect.width()/2,
				mContentRect.height()/2);
		ViewCompat.postInvalidateOnAnimation(this);
    }
	
	public void zoomIn() {
		if(mScrolling) {
			mScroller.forceFinished(true);
		}

		zoomstart();
		
		mAnimateZooming = true;
		mScrollerStartViewport.set(mCurrentViewport);
		mZoomer.forceFinished(true);
		mZoomer.startZoom(ZOOM_AMOUNT);
		// Created here when missing, so this public method also works before surfaceCreated.
		if (mZoomendCheckHandler == null) mZoomendCheckHandler = new Handler();
		mZoomFocalPoint.set(
				(mCurrentViewport.right + mCurrentViewport.left) / 2, 
				(mCurrentViewport.bottom + mCurrentViewport.top) / 2
		);
		
		ViewCompat.postInvalidateOnAnimation(this);
		
		// Lowers the animation flag and fires zoomend once the zoomer's animation time has passed.
		mZoomendCheckHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAnimateZooming = false;
				zoomend();
			}
		}, mZoomer.getAnimationDurationMillis());
	}
	
	public void zoomOut() {
		if(mScrolling) {
			mScroller.forceFinished(true);
		}
		
		zoomstart();
		
		mAnimateZooming = true;
		mScrollerStartViewport.set(mCurrentViewport);
		mZoomer.forceFinished(true);
		mZoomer.startZoom(-ZOOM_AMOUNT);
		if (mZoomendCheckHandler == null) mZoomendCheckHandler = new Handler();
		mZoomFocalPoint.set(
				(mCurrentViewport.right + mCurrentViewport.left) / 2, 
				(mCurrentViewport.bottom + mCurrentViewport.top) / 2
		);
		
		ViewCompat.postInvalidateOnAnimation(this);
		
		mZoomendCheckHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAnimateZooming = false;
				zoomend();
			}
		}, mZoomer.getAnimationDurationMillis());
	}

	private void zoomIn(MotionEvent event) {
		zoom(event, ZOOM_AMOUNT);
	}

	private void zoomOut(MotionEvent event) {
		zoom(event, -ZOOM_AMOUNT);
	}
	
	private void zoom(MotionEvent event, float zoomAmount) {
		// The focal point is the touch position: its pixel offset from the content centre times
		// axis units per pixel, with y flipped.
		double unitsPerPixel = mCurrentViewport.width() / BASE_TILE_LENGTH;
		mScrollerStartViewport.set(mCurrentViewport);
		mZoomer.forceFinished(true);
		mZoomer.startZoom(zoomAmount);
		mZoomFocalPoint.set(
				(mCurrentViewport.right + mCurrentViewport.left) / 2 + (event.getX() - mContentRect.width()/2) * unitsPerPixel, 
				(mCurrentViewport.bottom + mCurrentViewport.top) / 2 - (event.getY() - mContentRect.height()/2) * unitsPerPixel
		);
		ViewCompat.postInvalidateOnAnimation(this);
		
		// Fires moveend and then zoomend after the animation; unlike zoomIn(), this path does not
		// create the handler.
		mZoomendCheckHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				moveend();
				zoomend();
			}
		}, mZoomer.getAnimationDurationMillis());
	}
	
	private final GestureDetector.SimpleOnGestureListener mGestureListener
	= new GestureDetector.SimpleOnGestureListener() {
		// The first onScroll after onDown is swallowed, so the jump that builds up before
		// scrolling starts does not move the map.
		private boolean isFirstTouch;

		@Override
		public boolean onDown(MotionEvent e) {
			isFirstTouch = true;
			// Snapshots the viewport and stops any fling as soon as a finger lands.
			mScrollerStartViewport.set(mCurrentViewport);
			mScroller.forceFinished(true);
			ViewCompat.postInvalidateOnAnimation(MapView.this);
			return true;
		}

		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			zoomstart();
			mDoubleTapping = true;
			// After 100 ms, zooms in at the tap only if the finger has lifted; a held second tap
			// becomes one-finger zoom in onTouchEvent.
			mDoubleTapCheckHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mTouching==false) {
						MapView.this.zoomIn(e);
					}
				}
			}, 100);
			
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if(isFirstTouch) {
				isFirstTouch = false;
				return true;
			}
			
			if(mAnimateZooming) return true;
			// Pixel distances become axis units at width/256 per pixel; y is negated because the
			// viewport's y grows upward.
			double changeX = distanceX * mCurrentViewport.width() / BASE_TILE_LENGTH;
			double changeY = -distanceY * mCurrentViewport.height() / BASE_TILE_LENGTH;
			
			setViewportBottomLeft(mCurrentViewport.left + changeX, mCurrentViewport.bottom + changeY);
			
			computeScrollSurfaceSize(mSurfaceSizeBuffer);

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(mAnimateZooming) return true;
			// Velocities are negated because the scroller tracks the viewport corner, which moves
			// opposite to the finger.
			fling((int)-velocityX, (int)-velocityY);
			return true;
		}
	};
	
	public void test() {
	}
	
}
