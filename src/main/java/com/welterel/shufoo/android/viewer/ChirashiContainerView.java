/*
 * Shows one or two page views side by side and draws them through one transform matrix, mMatrix,
 * which touch input pans and zooms. Each touch goes first to the operation listener, then to a
 * GestureDetector (scroll, fling, double tap, long press) unless a pinch is under way, and then to
 * the multi-touch switch that handles two-finger scaling. Scrolling moves the matrix, clamps the
 * move against edges extended by padding, and reports edge crossings to a boundary listener, gated
 * by mChangeContainerFlg. onSizeChanged sets the minimum, original and current scales from the
 * page size and orientation. dispatchDraw applies the matrix, draws the children, then outlines
 * link rectangles that getLinkAddress hit-tests through the same matrix, while a Timer
 * re-invalidates until cancelTimer is called.
 */
package com.welterel.shufoo.android.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.api.APILink;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChirashiContainerView extends LinearLayout {

    /**
     * Handles pinch zoom: touching_ keeps the gesture detector out from the second finger's down
     * until ACTION_UP, middle_ is the pinch focal point and lastLength_ is the finger distance at
     * the last accepted scale step.
     */
    private class ChirashiOnTouchListener implements LinearLayout.OnTouchListener {
        boolean touching_;
        PointF middle_;
        float lastLength_;

        public boolean onTouch(View v, MotionEvent event) {

            // The operation listener sees every event first, including events the gesture detector
            // then consumes.
            mOnChirashiOperationListener.onChirashiTouch(event);

            // While touching_ is set, the detector is skipped so a pinch is not also read as a
            // scroll or double tap. Because the flag clears only on ACTION_UP, one-finger moves
            // left over after a pinch do not scroll either.
            if(!touching_) {
                if(mGestureDetector.onTouchEvent(event)) {
                    return true;
                }
            }

            // getAction() is not masked, so the pointer cases match only when the pointer index
            // packed into the action equals the index built into that constant.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // タッチ
                    mOnChirashiOperationListener.onChirashiActionDown(event);
                    break;
                case MotionEvent.ACTION_UP:
                    // リリース
                    mOnChirashiOperationListener.onChirashiActionUp(event);
                    // Ending the gesture clears the pinch state and re-arms mChangeContainerFlg,
                    // so the next drag can report a boundary again.
                    touching_ = false;
                    twoTap_ = false;

                    mChangeContainerFlg = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // スワイプ
                    mOnChirashiOperationListener.onChirashiActionMove(event);
                    // 2点たっち以外の移動はキャンセルする。
                    if (twoTap_) {
                        // 前の点の長さを長さの基準とする
                        if (event.getPointerCount() < 2) {
                            // A single remaining finger cannot give a distance, so the event is
                            // left unhandled.
                            return false;
                        }
                        float length2 = getLength(event);
                        // Scale is the ratio of the new finger distance to the last accepted one.
                        // For example, 200 px before and 220 px now gives 1.1.
                        float scale = length2 / lastLength_;
                        // 最小・最大スケールの範囲内のときだけ拡大縮小する
                        if (!(getScale() * scale < getMinScale()) && !(getScale() * scale > getMaxScale())) {
                            // Scales about the midpoint from the previous event, then stores the
                            // new midpoint for the next step.
                            mMatrix.postScale(scale, scale, middle_.x, middle_.y);
                            mMatrix.getValues(mMatrixValuesArray);
                            lastLength_ = length2;
                            middle_ = getMiddle(event);

                            chirashiInvalidate();
                        }
                    } else {
                        // Single-finger moves that the detector did not consume (for example
                        // within touch slop) end here unhandled.
                        return false;
                    }
                    break;
                // Setting both flags here blocks the detector for the rest of this gesture, even
                // if the pointer check below fails.
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    // 2点タッチ開始
                    twoTap_ = true;
                    touching_ = true;
                    if (event.getPointerCount() < 2) {
                        // ピンチに必要なタッチポイントがそろってないのでキャンセルする。
                        return false;
                    }
                    // Sets the baseline distance and focal point that the first ACTION_MOVE scale
                    // step will use.
                    lastLength_ = getLength(event);
                    middle_ = getMiddle(event);
                    break;
                // Lifting the second finger stops scaling, but touching_ stays set until
                // ACTION_UP.
                case MotionEvent.ACTION_POINTER_2_UP:
                    // 2点タッチ終了
                    twoTap_ = false;
                    break;
                // Matches pointer index 0 going down while another pointer is already down.
                case MotionEvent.ACTION_POINTER_1_DOWN:
                    mOnChirashiOperationListener.onChirashiActionPointerDown(event);
                    break;
                default:
                    // Any other action is forwarded and reported as unhandled.
                    mOnChirashiOperationListener.onChirashiActionDefault(event);
                    return false;
            }
            return true;
        }
    }

    /**
     * Receives the detector callbacks. It pans by scroll deltas with edge clamping, and zooms in
     * steps on double tap by playing a ScaleAnimation and then applying a precomputed target
     * matrix. mPointF is the last pointer position, mScaleMatrix the zoom target and mDelay the
     * wait before applying it.
     */
    private class ChirashiOnGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, Animation.AnimationListener {

        private PointF mPointF = new PointF();
        private Matrix mScaleMatrix = new Matrix();
        private Handler mHandler = new Handler();
        private int mDelay;

        public boolean onDown(MotionEvent e) {
            // Records the start point that setNewPoint measures the first scroll delta from.
            // Returning false lets the ACTION_DOWN case in the touch listener run too.
            mPointF.set(e.getX(), e.getY());
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mChangeContainerFlg = true;
            return false;
        }

        public void onLongPress(MotionEvent e) {
            mOnChirashiOperationListener.onChirashiLongPress(e);
        }

        /**
         * The detector's distanceX/Y are passed on to the listener but not used for panning;
         * setNewPoint computes its own delta. Re-arming the flag after each call means a boundary
         * callback can fire again on a later scroll event. Returning true makes the touch listener
         * return early.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mOnChirashiOperationListener.onChirashiScroll(e1, e2, distanceX, distanceY);
            ChirashiOnGestureListener.this.setNewPoint(e1, e2);
            mChangeContainerFlg = true;
            return true;
        }

        public void onShowPress(MotionEvent e) {
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * Translates the matrix by the finger's movement since the last point, clamped so the x
         * translation stays between layoutWidth - bookW*pageCount*scale - paddingX and paddingX.
         */
        private void setNewPoint(MotionEvent e1, MotionEvent e2) {
            float dX = 0;
            float dY = 0;

            float newX = e2.getX();
            float newY = e2.getY();

            dX = newX - mPointF.x;
            dY = newY - mPointF.y;

            // getX() is overridden below to return the matrix translation, not the layout
            // position. Example: paddingX 100, x 80, dX 50 gives 130, so dX is cut to 20 to land
            // exactly on 100, and onLeftBoundary fires if the flag is set.
            if (ChirashiContainerView.this.getX() + dX > mPaddingX) {
                if (dX > 0) {
                    dX = mPaddingX - ChirashiContainerView.this.getX();
                    if (mChangeContainerFlg) {
                        mChangeContainerFlg = false;
                        // 左端の場合
                        mOnChirashiBoundaryListener.onLeftBoundary();
                    }
                }
            }

            // Example: width 1080, bookW 800, two pages, scale 1, paddingX 100 gives a lowest x of
            // 1080 - 1600 - 100 = -620.
            if (ChirashiContainerView.this.getX() + dX < getLayoutWidth() - mApiContents.getBookW() * mPageCount * getScale() - mPaddingX) {
                if (dX < 0) {
                    dX = getLayoutWidth() - mApiContents.getBookW() * mPageCount * getScale() - mPaddingX - ChirashiContainerView.this.getX();
                    if (mChangeContainerFlg) {
                        mChangeContainerFlg = false;
                        // 右端の場合
                        mOnChirashiBoundaryListener.onRightBoundary();
                    }
                }
            }

            // 縦移動のパディング
            if (dY > 0 && ChirashiContainerView.this.getY() + dY > mPaddingY * 0.2f) {
                if (mChangeContainerFlg) {
                    mChangeContainerFlg = false;
                    // 上端の場合
                    mOnChirashiBoundaryListener.onTopBoundary(e1, e2);
                }
            }
            if (dY > 0 && ChirashiContainerView.this.getY() + dY > mPaddingY) {
                dY = mPaddingY - ChirashiContainerView.this.getY();
            }
            // Mirrors the top case: the callback fires past a 20% margin and the clamp applies at
            // the full padding.
            if (dY < 0 && ChirashiContainerView.this.getY() + dY < getLayoutHeight() - mApiContents.getBookH() * getScale() - mPaddingY * 0.2f) {
                if (mChangeContainerFlg) {
                    mChangeContainerFlg = false;
                    // 下端の場合
                    mOnChirashiBoundaryListener.onBottomBoundary(e1, e2);
                }
            }
            if (dY < 0 && ChirashiContainerView.this.getY() + dY < getLayoutHeight() - mApiContents.getBookH() * getScale() - mPaddingY) {
                dY = getLayoutHeight() - mApiContents.getBookH() * getScale() - mPaddingY - ChirashiContainerView.this.getY();
            }

            // postTranslate works in screen pixels after the current scale, so dX/dY need no
            // rescaling.
            mMatrix.postTranslate(dX, dY);
            // The stored point follows the finger even when the move was clamped, so the next
            // delta is measured from where the finger actually is.
            mPointF.set(newX, newY);

            chirashiInvalidate();
        }

        /**
         * Cycles the zoom through minScale×2, ×4 and ×8, then back to minScale. Example: minScale
         * 0.5 and current scale 0.9 gives 1.0; a current scale of 4.0 or more resets to 0.5 with
         * the shorter delay.
         */
        public boolean onDoubleTap(MotionEvent e) {
            float targetScale = getScale();
            float minScale = getMinScale();
            mDelay = 20;
            if (targetScale < minScale * 2) {
                targetScale = minScale * 2;
            } else if (targetScale < minScale * 4) {
                targetScale = minScale * 4;
            } else if (targetScale < minScale * 8) {
                targetScale = minScale * 8;
            } else {
                targetScale = minScale;
                mDelay = 15;
            }

            // On API level 14 and above the commit delay is halved, for example 20 to 10 ms.
            if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                // Android 4.0以上の場合
                mDelay = mDelay / 2;
            }

            // The ScaleAnimation only changes how the view is drawn during the animation. The real
            // change is built into mScaleMatrix with the same zoom and pivot, so the matrix
            // applied at the end matches the final animated frame.
            float zoom = targetScale / getScale();
            ScaleAnimation hiddenAction = new ScaleAnimation(1, zoom, 1, zoom, e.getX(), e.getY());
            hiddenAction.setDuration(300);
            hiddenAction.setInterpolator(new LinearInterpolator());
            hiddenAction.setAnimationListener(this);
            mScaleMatrix.set(mMatrix);
            mScaleMatrix.postScale(zoom, zoom, e.getX(), e.getY());

            startAnimation(hiddenAction);

            return true;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The listener's return value is what the detector receives for a confirmed single
            // tap.
            return mOnChirashiOperationListener.onChirashiSingleTapConfirmed(e);
        }

        /**
         * After the animation ends, the target matrix is applied on this handler's thread after
         * mDelay ms and the display is refreshed.
         */
        public void onAnimationEnd(Animation animation) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mMatrix.set(mScaleMatrix);
                    chirashiInvalidate();
                }
            };
            mHandler.postDelayed(r, mDelay);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * Runs on the Timer's background thread and posts the refresh to mHandler, so invalidate() and
     * the tile updates run on the thread that created the handler.
     */
    private class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    chirashiInvalidate();
                }
            });
        }

    }
    
	private OnDidEndDownloadListener mOnDidEndDownloadListener;
	
	/**
	 * mChirashiViewRight stays null unless the container holds two pages.
	 */
	private ChirashiView mChirashiViewLeft;
    private ChirashiView mChirashiViewRight;

    private Timer mTimer;
    
    /**
     * Page count of this container; the code handles the values 1 and 2.
     */
    private int mPageCount;

    /**
     * Set to 55% of the size passed in; they say how far the content may be dragged past each
     * edge. Example: 1000 gives 550.
     */
    public int mPaddingX;
    public int mPaddingY;

    /**
     * Scratch arrays reused by getValues so reading the scale and translation allocates nothing.
     */
    private float[] mOrgValuesArray = new float[9];
    private float[] mMinValuesArray = new float[9];
    private float[] mMatrixValuesArray = new float[9];
    /**
     * mMinMatrix holds the lowest zoom, mOrgMatrix the scale that getMaxScale is based on, and
     * mMatrix the current transform used for drawing and link hit-testing.
     */
    private Matrix mMinMatrix;
    private Matrix mOrgMatrix;
    private Matrix mMatrix;

    private GestureDetector mGestureDetector;
    /**
     * Created with the view, so posted work runs on the view's creating thread.
     */
    Handler mHandler = new Handler();

    /**
     * True from the second finger's down until that finger or all fingers lift; isZooming reports
     * it.
     */
    private boolean twoTap_;

    /**
     * Gate for boundary callbacks: one fires only while this is true and clears it. ACTION_UP,
     * fling and every scroll event set it again.
     */
    private boolean mChangeContainerFlg = true;

    // ドラッグやピンチ操作の種類を通知するリスナー
    public interface OnChirashiOperationListener {
        void onChirashiActionDown(MotionEvent event);
        void onChirashiActionUp(MotionEvent event);
        void onChirashiActionMove(MotionEvent event);
        void onChirashiActionPointerDown(MotionEvent event);
        void onChirashiActionDefault(MotionEvent event);
        void onChirashiScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
        void onChirashiLongPress(MotionEvent e);
        /**
         * The return value goes straight back to the GestureDetector as the single-tap result.
         */
        boolean onChirashiSingleTapConfirmed(MotionEvent e);
        /**
         * Called for every touch event before any other handling.
         */
        void onChirashiTouch(MotionEvent event);
    }

    // このクラスのデフォルトのOnChirashiOperationListenerインスタンスの実装
    private static class NullOnChirashiOperationListener implements OnChirashiOperationListener {

        @Override
        public void onChirashiActionDown(MotionEvent event) {
        }

        @Override
        public void onChirashiActionUp(MotionEvent event) {
        }

        @Override
        public void onChirashiActionMove(MotionEvent event) {
        }

        @Override
        public void onChirashiActionPointerDown(MotionEvent event) {
        }

        @Override
        public void onChirashiActionDefault(MotionEvent event) {
        }

        @Override
        public void onChirashiScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
        }

        @Override
        public void onChirashiLongPress(MotionEvent e) {
        }

        @Override
        public boolean onChirashiSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public void onChirashiTouch(MotionEvent event) {
        }

    }

    /**
     * A no-op default lets the handlers call the listener without null checks.
     */
    private OnChirashiOperationListener mOnChirashiOperationListener= new NullOnChirashiOperationListener();

    private void setOnChirashiOperationListener(OnChirashiOperationListener listener) {
        mOnChirashiOperationListener = listener;
    }

    // 端を超えようとしたときに通知するリスナー
    public interface OnChirashiBoundaryListener {
        void onLeftBoundary();
        void onRightBoundary();
        void onTopBoundary(MotionEvent e1, MotionEvent e2);
        void onBottomBoundary(MotionEvent e1, MotionEvent e2);
    }

    // このクラスのデフォルトのOnChirashiBoundaryListenerインスタンスの実装
    private static class NullOnChirashiBoundaryListener implements OnChirashiBoundaryListener {

        @Override
        public void onLeftBoundary() {
        }

        @Override
        public void onRightBoundary() {
        }

        @Override
        public void onTopBoundary(MotionEvent e1, MotionEvent e2) {
        }

        @Override
        public void onBottomBoundary(MotionEvent e1, MotionEvent e2) {
        }

    }

    private OnChirashiBoundaryListener mOnChirashiBoundaryListener = new NullOnChirashiBoundaryListener();

    private void setOnChirashiBoundaryListener(OnChirashiBoundaryListener listener) {
        mOnChirashiBoundaryListener = listener;
    }

    // チラシ画像ダウンロードの完了を通知するリスナー
    public interface OnDidEndDownloadListener {
        void onDidEndDownload(boolean error);
    }

    private void setOnDidEndDownloadListener(OnDidEndDownloadListener lis) {
        mOnDidEndDownloadListener = lis;
    }
    
    public ChirashiContainerView(Context context) {
    	super(context);
    }

    private APIContents mApiContents;
    private APILink mApiLink;

    private int mIndex;

    /**
     * Besides recomputing the padding, installs a fresh gesture detector and touch listener. This
     * discards any pinch state and the last scroll point held by the old instances.
     */
    public void changePadding(int cw, int ch) {
    	mPaddingX = (int) (cw * 0.55);
    	mPaddingY = (int) (ch * 0.55);
    	
        mGestureDetector = null;
        setOnClickListener(null);
        mGestureDetector = new GestureDetector(getContext(), new ChirashiOnGestureListener());
        setOnTouchListener(new ChirashiOnTouchListener());
    }
    
    /**
     * Always builds the left page view and adds the right one only when pagesInContainer returns
     * 2. Both are laid out at bookW×bookH in page units, and mMatrix stays identity until
     * onSizeChanged.
     */
    public ChirashiContainerView(Context context, APIContents contents, int cidx, int cw, int ch, OnChirashiOperationListener operationListener, OnDidEndDownloadListener downloadListener, OnChirashiBoundaryListener boundaryListener) {
        super(context);

        setOnChirashiOperationListener(operationListener);
        setOnDidEndDownloadListener(downloadListener);
        setOnChirashiBoundaryListener(boundaryListener);

        mApiContents = contents;
        mApiLink = mApiContents.getAPILink();

        mIndex = cidx;
        
        setBackgroundColor(Color.DKGRAY);
        
        mPaddingX = (int) (cw * 0.55);
        mPaddingY = (int) (ch * 0.55);
        
        // コンテナを作る
        mChirashiViewLeft = new ChirashiView(getContext(), this, mApiContents, mApiContents.leftPageInContainer(cidx), true);
        addView(mChirashiViewLeft, mApiContents.getBookW(), mApiContents.getBookH());

        mPageCount = mApiContents.pagesInContainer(cidx);
        if (2 == mPageCount) { // 右ページも存在
	        mChirashiViewRight = new ChirashiView(getContext(), this, mApiContents, mApiContents.rightPageInContainer(cidx), false);
	        addView(mChirashiViewRight, mApiContents.getBookW(), mApiContents.getBookH());
        }
        
        // ジェスチャー(スクロール、ダブルタップなど)を検出
        mGestureDetector = new GestureDetector(getContext(), new ChirashiOnGestureListener());
        // マルチタッチのリスナー
        setOnTouchListener(new ChirashiOnTouchListener());

        mMinMatrix = new Matrix();
        mOrgMatrix = new Matrix();
        mMatrix = new Matrix();
        // Identity transform until the first size change sets the real scales.
        mMatrix.setScale(1f, 1f);
        
        mTimer  = new Timer();
        // First refresh runs at once, then every 1750 ms until cancelTimer.
        mTimer.schedule(new RefreshTimerTask(), 0, 1750);
    }

    // 初期化のタイミングで最適な大きさになるように変更する
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
    	// In portrait, scale fits the page height and minScale fits one page into both dimensions,
    	// halved for two pages. Example: w 1080, h 1920, bookW 1000, bookH 1400 gives scale 1.37,
    	// minScale 1.08, and 0.54 for two pages. In landscape, scale fits the whole container's
    	// width.
    	float scale, minScale;

        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
        	scale = (float) h / (float) mApiContents.getBookH();
        	minScale = Math.min(scale, (float) w	/ (float) mApiContents.getBookW());
        	// pageCountが2の時は、両方で画面サイズに収めて、左ページだけを表示するために、更に半分のサイズにする。
        	if (2 == mPageCount) {
        		minScale /= 2;
        	}

        	// setConcat(s, m) applies m first, so the translation is in unscaled units. After
        	// scaling it becomes w - containerWidth*minScale, which puts the container's right
        	// edge on the view's right edge. In this branch the original scale is minScale, so
        	// getMaxScale builds on minScale rather than the height fit.
        	if (mApiContents.getOpSpreadIsRight()) {
        		float containerWidth = mApiContents.getBookW() * mApiContents.pagesInContainer(mIndex);

        		Matrix s = new Matrix();
        		s.setScale(minScale, minScale);
        		
        		Matrix m = new Matrix();
        		m.postTranslate(-containerWidth + (float)w / minScale, 0);
        		
        		mMatrix.setConcat(s,m);
        		
                mMinMatrix.set(mMatrix);
                mOrgMatrix.set(mMatrix);
                // setScale replaces the translation just copied in, leaving mMinMatrix as a pure
                // scale.
                mMinMatrix.setScale(minScale, minScale);
                
                chirashiInvalidateWithSetCenter(minScale);
                return;
        	}
        }
        else {
            scale = (float) w / (mApiContents.getBookW() * mApiContents.pagesInContainer(mIndex));
            minScale = Math.min((float) h / mApiContents.getBookH(), scale);
        }

        // Resets the current transform to the minimum zoom, discarding any earlier pan or zoom.
        mMinMatrix.setScale(minScale, minScale);
        mOrgMatrix.setScale(scale, scale);
        mMatrix.setScale(minScale, minScale);
        
        chirashiInvalidateWithSetCenter(minScale);
    }
    
    /**
     * Centers the content at minScale by adding half the leftover space. Example: width 1080, two
     * pages of 1000 at 0.54 gives tx 0; height 1920 and bookH 1400 gives ty (1920 - 756) / 2 =
     * 582. Called from onSizeChanged, where getWidth/getHeight already hold the new size.
     */
    private void chirashiInvalidateWithSetCenter(float minScale) {
        // 一枚写真の場合
        if (1 == mPageCount) {
	        // 中心に移動
	        float tx, ty;
	        tx = (getWidth() - mApiContents.getBookW() * minScale) / 2;
	        ty = (getHeight() - mApiContents.getBookH() * minScale) / 2;
	        mMatrix.postTranslate(tx, ty);
        }
        // 見開きの場合
        else if (2 == mPageCount) {
			// 中心に移動
			float tx, ty;
			tx = (getWidth() - mApiContents.getBookW() * 2 * minScale) / 2;
	        ty = (getHeight() - mApiContents.getBookH() * minScale) / 2;
	        mMatrix.postTranslate(tx, ty);
        }

        chirashiInvalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        try {
            // Concatenating mMatrix first lets the children and the link rectangles be drawn in
            // page coordinates.
            canvas.concat(mMatrix);
            super.dispatchDraw(canvas);
            
            if (mApiContents.getLink() != 1)
                return;

            // Splits a 0xRRGGBB value by masking and dividing. For example, 0x123456 gives r 0x12,
            // g 0x34, b 0x56. A link color from the contents replaces both the fill and the
            // outline color. A value Integer.decode rejects is caught by the outer catch, which
            // ends link drawing for that frame after the children are drawn.
            int color = Integer.decode("0xDC2E1A");
        	int r = (color & 0xFF0000) / 0x10000;
        	int g = (color & 0x00FF00) / 0x100;
        	int b = color & 0x0000FF;
        	
        	int line_color = Integer.decode("0xFF0000");
            int r2 = (line_color & 0xFF0000) / 0x10000;
            int g2 = (line_color & 0x00FF00) / 0x100;
            int b2 = line_color & 0x0000FF;
            
            if (mApiContents.getLinkColor() != null) {
        		color = Integer.decode(mApiContents.getLinkColor());
            	r = (color & 0xFF0000) / 0x10000;
            	g = (color & 0x00FF00) / 0x100;
            	b = color & 0x0000FF;

            	b2 = b;
            	r2 = r;
            	g2 = g;
            }
            
            // Alphas are out of 255: 0x3c is 60 for the fill and 0xb3 is 179 for the outline.
            // Style "5" drops the fill and widens the stroke, and style "6" makes both
            // transparent.
            int alpha = 0x3c;
            int line_alpha = 0xb3;
            float stroke = 0.8f;
            if ("5".equals(mApiContents.getStyle())) {
                stroke = 2.4f;
                alpha = 0;
                line_alpha = 0xb3;
            }
            else if ("6".equals(mApiContents.getStyle())) {
                stroke = 0.8f;
                alpha = 0;
                line_alpha = 0;
            }
            
        	List<HashMap<String, String>> pageList = null;
        	
            if (mApiLink == null)
            	return;
            
            // まず左側のページの処理をする
            pageList = mApiLink.getPageList_(mApiContents.leftPageInContainer(mIndex));
            if (pageList != null) {
	            try {
	            	for (int i = 0; i < pageList.size(); i++) {
	            		try {
		            		HashMap<String, String> hmap = pageList.get(i);
		            		String x = hmap.get("x");
		            		float x1, y1, w1, h1, x2, y2;
		            		x1 = Float.parseFloat(x);
		            		String y = hmap.get("y");
		            		y1 = Float.parseFloat(y);
		            		String w = hmap.get("w");
		            		w1 = Float.parseFloat(w);
		            		String h = hmap.get("h");
		            		h1 = Float.parseFloat(h);
		            		x2 = x1 + w1;
		            		y2 = y1 + h1;
		            		
		            		// The fill is inset 0.4 on each side to sit inside the outline.
		            		// Example: x 10 and w 100 gives a fill from 10.4 to 109.6 and an
		            		// outline from 10 to 110.
		            		float gap = 0.4f;
		            		RectF baseRect = new RectF();
		            		baseRect.set(x1 + gap, y1 + gap, x2 - gap, y2 - gap);
		            		
		                    Paint lowerPaint = new Paint();
		                    lowerPaint.setColor(Color.argb(alpha, r, g, b));
		                    lowerPaint.setStyle(Paint.Style.FILL);
		
		                    canvas.drawRect(baseRect, lowerPaint);
		                    
		                    RectF topRect = new RectF();
		            		topRect.set(x1, y1, x2, y2);
		            		
		                    Paint upperPaint = new Paint();
		                    upperPaint.setStrokeWidth(stroke);
		                    upperPaint.setColor(Color.argb(line_alpha, r2, g2, b2));
		                    upperPaint.setStyle(Paint.Style.STROKE);
		
		                    canvas.drawRect(topRect, upperPaint);
		                    
	            		} catch (NumberFormatException e) {
	            			// A malformed or missing value skips only this rectangle; the
	            			// remaining entries are still drawn.
	            			Log.e("Shufoo", "", e);
	            		} catch (NullPointerException e) {
	            			Log.e("Shufoo", "", e);
	            		}
	            	}
	            } catch (Exception e) {
	            	Log.e("Shufoo", "", e);
	            	// Any other failure stops all link drawing, including the right page.
	            	return;
	            }
            }
            
            // 見開きでない ときは。ここまで
            if (2 != mPageCount)
            	return;
            
            // 次に右側のページの処理をする
            pageList = mApiLink.getPageList_(mApiContents.rightPageInContainer(mIndex));
            if (pageList != null) {
	            try {
	            	for (int i = 0; i < pageList.size(); i++) {
	            		try {
		            		HashMap<String, String> hmap = pageList.get(i);
		            		String x = hmap.get("x");
		            		float x1, y1, w1, h1, x2, y2;
		            		// The right page is laid out after the left one, so its links shift by
		            		// bookW. Example: x 50 with bookW 1000 gives 1050.
		            		x1 = mApiContents.getBookW() + Float.parseFloat(x); // 右ページのオフセットを考慮に入れる
		            		String y = hmap.get("y");
		            		y1 = Float.parseFloat(y);
		            		String w = hmap.get("w");
		            		w1 = Float.parseFloat(w);
		            		String h = hmap.get("h");
		            		h1 = Float.parseFloat(h);
		            		x2 = x1 + w1;
		            		y2 = y1 + h1;
		
		            		float gap = 0.4f;
		            		RectF baseRect = new RectF();
		            		baseRect.set(x1 + gap, y1 + gap, x2 - gap, y2 - gap);
		            		
		                    Paint lowerPaint = new Paint();
		                    lowerPaint.setColor(Color.argb(alpha, r, g, b));
		                    lowerPaint.setStyle(Paint.Style.FILL);
		
		                    canvas.drawRect(baseRect, lowerPaint);
		                    
		                    RectF topRect = new RectF();
		            		topRect.set(x1, y1, x2, y2);
		            		
		                    Paint upperPaint = new Paint();
		                    upperPaint.setStrokeWidth(stroke);
		                    upperPaint.setColor(Color.argb(line_alpha, r2, g2, b2));
		                    upperPaint.setStyle(Paint.Style.STROKE);
		
		                    canvas.drawRect(topRect, upperPaint);

	            		} catch (NumberFormatException e) {
	            			Log.e("Shufoo", "", e);
	            		} catch (NullPointerException e) {
	            			Log.e("Shufoo", "", e);
	            		}
	            	}
	            } catch (Exception e) {
	            	Log.e("Shufoo", "", e);
	            }
            }
        } catch (Exception e) {
        	Log.e("Shufoo", "", e);
        }
    }
    
    // 表示のリフレッシュ
    private void chirashiInvalidate() {
        // コンテナの再描画
        invalidate();
        // 中の小チラシのタイル表示状態を更新する
        mChirashiViewLeft.setTilesVisibility();
        if (mChirashiViewRight != null) {
            mChirashiViewRight.setTilesVisibility();
        }
    }
    
    // タイマーキャンセル
    public void cancelTimer() {
        // A cancelled Timer cannot schedule again, and nothing here creates a new one, so
        // refreshing stops for good.
        mTimer.cancel();
    }

    // ダウンロード完了
    public void didEndDownloading(boolean withError) {
    	if (mOnDidEndDownloadListener != null) {
    		mOnDidEndDownloadListener.onDidEndDownload(withError);
    	}
    }
    
    /////////////////////////////////////
    ////// Getter関連
    /////////////////////////////////////
    
    // 現在のスケールを返す
    public float getScale() {
        // The code only ever scales uniformly and translates, so value 0 (MSCALE_X) is the current
        // zoom.
        mMatrix.getValues(mMatrixValuesArray);
        return mMatrixValuesArray[0];
    }
    
    // 現在のX座標を返す
    @Override
    public float getX() {
        // Overrides View.getX to return the matrix's x translation (index 2, MTRANS_X), which
        // setNewPoint and calcLinkArea rely on.
        mMatrix.getValues(mMatrixValuesArray);
        return mMatrixValuesArray[2];
    }

    // 現在のY座標を返す
    @Override
    public float getY() {
        // Likewise returns the matrix's y translation (index 5, MTRANS_Y) instead of the layout
        // position.
        mMatrix.getValues(mMatrixValuesArray);
        return mMatrixValuesArray[5];
    }

    // 現在の最小のスケールを返す
    public float getMinScale() {
        mMinMatrix.getValues(mMinValuesArray);
        return mMinValuesArray[0];
    }
    
    // 現在のオリジナルのスケールを返す
    public float getOrgScale() {
        mOrgMatrix.getValues(mOrgValuesArray);
        return mOrgValuesArray[0];
    }

    // 現在の最大のスケールを返す
    public float getMaxScale() {
        // Example: original scale 1.37 with getScaleSizes() of 3 gives 1.37 × 2³ ≈ 10.96.
        return getOrgScale() * (float) Math.pow(2, mApiContents.getScaleSizes());
    }

    // 2点のタッチの距離を返す
    public float getLength(MotionEvent event) {
        // Reads pointers 0 and 1, so the event must hold at least two pointers; both callers check
        // this. Example: (0,0) and (30,40) give 50.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 2点の中間を返す
    private PointF getMiddle(MotionEvent event) {
      float x = event.getX(0) + event.getX(1);
      float y = event.getY(0) + event.getY(1);
      return new PointF(x / 2, y / 2);
    }

    // 現在操作中かどうか
    public boolean isZooming() {
        return twoTap_;
    }

    /////////////////////////////////////
    ////// その他
    /////////////////////////////////////

    public interface FadeoutAnimationListener {
        void animationDidEnd();
    }
    private float mLeftY = 0;
    private float mRightY = 0;
    private boolean mIsInTransition = false;
    
    // チラシコンテナを順次フェードアウトさせる。左側と右側。
	public void startFadeout(boolean up, final FadeoutAnimationListener listener) {
		if (mIsInTransition){
            if(listener != null) {
                listener.animationDidEnd();
            }
    		return;
		}

		mIsInTransition = true;
        
        if (listener != null) {
            listener.animationDidEnd();
        }
        
		mLeftY = mChirashiViewLeft.getY();
		if (mChirashiViewRight != null) {
			mRightY = mChirashiViewRight.getY();
		}
		
		float distance = mChirashiViewLeft.getHeight();
		if (up) {
			distance = -distance;
		}

		fadeout(mChirashiViewLeft, distance);
		fadeout(mChirashiViewRight, distance);
		
		mIsInTransition = false;
	}

    /**
     * Undoes startFadeout by restoring the saved Y positions and full opacity.
     */
    public void returnShowChirashi() {
        mChirashiViewLeft.setY(mLeftY);
        mChirashiViewLeft.setAlpha(1);
        if (mChirashiViewRight != null) {
            mChirashiViewRight.setY(mRightY);
            mChirashiViewRight.setAlpha(1);
        }
    }

    // タップ位置にあるリンクのアドレスを返す
    public String getLinkAddress(float x, float y) {
        if (mApiContents.getLink() != 1 || mApiLink == null) {
            return null;
        }
        List<HashMap<String, String>> pageList = null;
        pageList = mApiLink.getPageList_(mApiContents.leftPageInContainer(mIndex));
        if (pageList != null) {
            try {
                String address = processLinkAddress(x, y, pageList, 0);
                if (!TextUtils.isEmpty(address)) {
                    return address;
                }
            } catch (NumberFormatException e) {
                Log.e("Shufoo", "", e);
            } catch (NullPointerException e) {
                Log.e("Shufoo", "", e);
            }
        }
        if (2 == mPageCount) {
            pageList = mApiLink.getPageList_(mApiContents.rightPageInContainer(mIndex));
            if (pageList != null) {
                try {
                    String address = processLinkAddress(x, y, pageList, mApiContents.getBookW());
                    if (!TextUtils.isEmpty(address)) {
                        return address;
                    }
                } catch (NumberFormatException e) {
                    Log.e("Shufoo", "", e);
                } catch (NullPointerException e) {
                    Log.e("Shufoo", "", e);
                }
            }
        }
        return null;
    }

    /**
     * 取得したリンク情報を処理する。
     * @param x タップした際のx座標
     * @param y タップした際のy座標
     * @param pageList リンク座標時
     * @param offset ページ毎のオフセット
     * @return タップ位置にあるリンクのアドレス、なければnull
     */
    private String processLinkAddress(float x, float y,
            List<HashMap<String, String>> pageList, int offset)
            throws NumberFormatException, NullPointerException {
        // Entries are tested in list order and edges count as inside. The first bad entry throws
        // out of the loop, so later entries on that page are not checked.
        for (HashMap<String, String> hmap : pageList) {
            String str_x = hmap.get("x");
            float x1, y1, w1, h1;
            x1 = offset + Float.parseFloat(str_x); // ページのオフセットを考慮に入れる
            String str_y = hmap.get("y");
            y1 = Float.parseFloat(str_y);
            String str_w = hmap.get("w");
            w1 = Float.parseFloat(str_w);
            String str_h = hmap.get("h");
            h1 = Float.parseFloat(str_h);

            float linkarea[] = calcLinkArea(x1, y1, w1, h1);

            // Reads the key "adress" as written; a missing key throws NullPointerException, which
            // the caller catches.
            String address = hmap.get("adress").toString();

            if (x >= linkarea[0] && x <= linkarea[1]
                    && y >= linkarea[2] && y <= linkarea[3]) {
                return address;
            }
        }
        return null;
    }

    /**
     * 取得したリンク情報を処理するための座標の計算(移動量、スケール値も取り入れ)。
     * @param x1 オリジナルのx座標
     * @param y1 オリジナルのy座標
     * @param w1 ボックスの幅
     * @param h1 ボックスの高さ
     * @return 移動量、スケール値を取り入れたx1,x2,y1,y2の配列
     */
    private float[] calcLinkArea(float x1, float y1, float w1, float h1) {
        // Maps page units to view pixels with translation + scale × value. Example: x translation
        // -100, scale 2, x1 300, w1 50 gives 500 to 600.
        float linkarea[] = new float[4];

        linkarea[0] = getX() + getScale() * x1;
        linkarea[1] = getX() + getScale() * (x1 + w1);
        linkarea[2] = getY() + getScale() * y1;
        linkarea[3] = getY() + getScale() * (y1 + h1);
        return linkarea;
    }

    /**
     * translationY sets an absolute translation rather than an offset. Alpha goes to 0 over 500 ms
     * with a decelerating curve.
     */
    private void fadeout(View v, float distance) {
        ViewCompat.animate(v)
                .translationY(distance)
                .setInterpolator(new LinearOutSlowInInterpolator())
        .alpha(0.0f).setDuration(500).start();
    }

    /**
     * Used as the visible width in the horizontal clamp.
     */
    public int getLayoutWidth() {
        return getWidth();
    }

    /**
     * Used as the visible height in the vertical clamp.
     */
    public int getLayoutHeight() {
        return getHeight();
    }
}
