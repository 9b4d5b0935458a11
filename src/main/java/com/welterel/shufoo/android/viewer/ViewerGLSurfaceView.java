/*
 * Adds touch-driven navigation, zoom and fade effects to a GL page viewer whose position (mX, mY),
 * scale, alpha and thumbnail scale are fields of the parent renderer. Pinches go through
 * setDeltaScale, drags through setGLPoint, flings through the GliderTask thread and double-tap
 * zoom through a Timer-driven ZoomTask, and the last three all move the spread through move. move
 * commits a new position only inside the bounds and reports which edge zone it reached.
 * startFadeout slides and fades the view on its own thread, and checkLink maps a touch point back
 * to page coordinates to find a link address.
 */
package com.welterel.shufoo.android.viewer;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import com.welterel.shufoo.android.Common;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.api.APILink;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ViewerGLSurfaceView extends GLSurfaceViewRenderer {
    
    /**
     * Results of move and setGLPoint: HORIZONTAL and VERTICAL_END mean the move was refused at an
     * edge, the TOP/BOTTOM codes name the zone near a vertical end and whether the move heads
     * outward, and VERTICAL_IN_LIMIT means both zones overlap.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL_END = 1;
    public static final int VERTICAL_TRANSITIONABLE_TOP = 2;
    public static final int VERTICAL_TRANSITIONABLE_BOTTOM = 3;
    public static final int VERTICAL_UNTRANSITIONABLE_TOP = 4;
    public static final int VERTICAL_UNTRANSITIONABLE_BOTTOM = 5;
    public static final int VERTICAL_IN_LIMIT = 6;
    
    /**
     * Free movement with no edge zone reached; GliderTask tests for this value as the literal -1.
     */
    public static final int NONE = -1;
    
    /**
     * Replaced on every zoomInOut and cleared by ZoomTask.finish, so at most one zoom animation is
     * scheduled through it.
     */
    private Timer mZoomTimer;
    
    /**
     * Factor 2 gives 1-(1-t)^4, so GliderTask's speed multiplier (1-t)^4 falls to 0.0625 halfway
     * through a glide.
     */
    private DecelerateInterpolator decelerateInterpolator;
        
    
    /**
     * True while a fade thread runs; pinch, drag, double-tap zoom and a second fade are refused
     * until it clears.
     */
    private boolean mIsInTransition;
    
    /**
     * Remembered so returnShowChirashi can cancel the offset in the right direction.
     */
    private boolean mIsMovingUp;
    
    /**
     * The single running fling; glide stops and joins it before starting another.
     */
    private GliderTask gliderTask;
    
    
    public ViewerGLSurfaceView(final Context context){
        super(context);
        
        this.decelerateInterpolator = new DecelerateInterpolator(2f);
    }
    
    public ViewerGLSurfaceView(final Context context, final AttributeSet attributeSet){
        super(context, attributeSet);
        
        this.decelerateInterpolator = new DecelerateInterpolator(2f);
    }
    
    public ViewerGLSurfaceView(final Context context, final APIContents contents){
        super(context, contents);
        
        this.decelerateInterpolator = new DecelerateInterpolator(2f);
    }
    
    public interface FadeoutAnimationListener {
        public void animationDidEnd();
    }
    
    /**
     * Keeps the current mContents and only moves to another page, whereas changeContent starts the
     * new contents at page 0.
     */
    public void changePage(final int page){
        this.destruct();
        
        this.deleteCachedFile();
        
        reInit(mContents, page);
    }
    
    public void changeContent(final APIContents contents){
        this.destruct();
        
        this.deleteCachedFile();
        
        reInit(contents, 0);
    }
    
    /**
     * The listener runs once in both paths: at once if a fade is already running, otherwise on the
     * worker thread and not the UI thread.
     */
    public void startFadeout(final boolean fromUp, final FadeoutAnimationListener listener){
        if(this.mIsInTransition){
            if(listener!=null) listener.animationDidEnd();
            return;
        }
        
        this.mIsInTransition = true;
        this.mIsMovingUp = fromUp;
        
        new Thread(new Runnable(){
            public void run(){
                // Fifteen steps of about 16 ms move mY by 0.75 in total and lower alpha by 1.5, so
                // alpha ends at -0.5 when it started at 1.
                for(int i=0 ; i<15 ; i++){
                    ViewerGLSurfaceView.this.mY += fromUp ? 0.05f : -0.05f;
                    ViewerGLSurfaceView.this.mAlpha -= 0.1f;
                    Common.trySleep(16);
                }
                ViewerGLSurfaceView.this.mIsInTransition = false;
                if(listener!=null) listener.animationDidEnd();
            }
        }).start();
    }
    
    /**
     * Restores full alpha and shifts mY back by the 0.75 that a fade in the remembered direction
     * added.
     */
    public void returnShowChirashi(){
        this.mAlpha = 1f;
        if(!this.mIsMovingUp){
            this.mY += 0.75f;
        } else {
            this.mY -= 0.75f;
        }
    }
    
    public void bringBack(){
        float maxX = mScale-1;
        float minX = -((((float)mBookW*mCurrentThumbScale/mScreenW*2)-2)*mScale+maxX);
        if(mX<=maxX && 1-mScale<=mY && minX<=mX){
        }
    }
    
    /**
     * Returns false and changes nothing when a fade runs or the new scale would leave 0.25–4 or
     * fall below mMinScale. On success mTouching stays true.
     */
    public boolean setDeltaScale(float delta, PointF measureFocusPoint){
        
        // 最大・最小のチェックを行う
        // ビューを通常状態以下に縮めるまたはオーバースケールとなる間は何もせずに条件不成立(false)
        // 条件を満たした場合は条件成立(true)
        if(mIsInTransition) return false;
        
        // Example: mScale 3.8 with delta 1.1 gives 4.18, which is refused, so the scale is capped
        // without being clamped.
        float scale = mScale*delta;
        if(scale<0.25f || 4<scale) return false;
        if(scale<mMinScale) return false;
        
        mTouching = true;
        
        // スケール値の決定
        mScale = scale;
        // ↑の線で、拡大・縮小率は0.25〜4の間に収まった
        
        // ビューの描画位置の決定
        // まずフォーカスポイントをプロジェクション系におけるフォーカスポイントにする
        float xRatio = (float)measureFocusPoint.x/mScreenW;
        
        float xProjection = (xRatio*2)-1f;
        xProjection /= 100;
        xProjection *= delta;
        
        float yRatio = (float)measureFocusPoint.y/mScreenH;
        
        float yProjection = (yRatio*2)-1f;
        // Divided by -100 because screen y grows downward while GL y grows upward.
        yProjection /= -100;
        yProjection *= delta;
        
        // When shrinking, the shift is reversed so the content pulls away from the focus point.
        if(delta<1){
            xProjection*=-1;
            yProjection*=-1;
        }
        
        mX = (mX-xProjection)*(delta);
        mY = (mY-yProjection)*(delta);
        
        return true;
    }
    
    /**
     * Screen width and height each span 2 GL units, so a 540 px drag on a 1080 px wide screen
     * moves by -1.0. x is negated so the content follows the finger.
     */
    public int setGLPoint(final float x, final float y){
        if(mIsInTransition) return NONE;
        
        mTouching = true;
        // 画面上の移動量をGLの単位に変換して移動する
        int result = move(-(x*1f/mScreenW*2), y*1f/mScreenH*2, true);
        mTouching = false;
        
        return result;
    }
    
    
    /**
     * Builds the candidate position, refuses it at hard edges and commits it otherwise. bonus
     * (1-mScale when hold) shifts the tested edges for the current zoom. minX and maxY are the
     * spread's width and height in GL units at the current scale, and the bottom transition zone
     * is the last 0.75 of that height.
     */
    private int move(float moveX, float moveY, boolean hold){
        float x = mX + moveX,
              y = mY + moveY,
              bonus = hold?1-mScale:0,
              thumbScale = mCurrentThumbScale,
              minX = -(mBookW*mPagesPerView)*thumbScale*mScale/mScreenW*2+1,
              maxY = mBookH*thumbScale*mScale/mScreenH*2-1,
              transitionEdgeY = maxY-0.75f;
        
        // 横方向
        // 足きり
        float edgeX = x+bonus;
        // The horizontal test comes first, so a move outside both ranges reports HORIZONTAL and
        // leaves mX and mY unchanged.
        if(1f < edgeX || edgeX < minX){
            return HORIZONTAL;
        }
        
        // 縦方向
        // 足きり
        float edgeY = y-bonus;
        // Beyond either vertical limit the position is not committed.
        if(edgeY < -1f || maxY < edgeY){
            return VERTICAL_END;
        }
        
        // 上端・下端の両方の遷移範囲にかかっている
        if(edgeY < -0.25f && transitionEdgeY < edgeY){
            // A spread short enough for both zones to overlap offers no transition in either
            // direction.
            mX = x;
            mY = y;
            return VERTICAL_IN_LIMIT;
        }
        
        // 上端の遷移範囲
        if(edgeY < -0.25f){
            mX = x;
            mY = y;
            // Inside the top zone only a move with negative moveY counts as heading for a
            // transition.
            return moveY<0?VERTICAL_TRANSITIONABLE_TOP:VERTICAL_UNTRANSITIONABLE_TOP;
        }
        
        // 下端の遷移範囲
        if(transitionEdgeY < edgeY){
            mX = x;
            mY = y;
            // Inside the bottom zone only a move with positive moveY counts as heading for a
            // transition.
            return 0<moveY?VERTICAL_TRANSITIONABLE_BOTTOM:VERTICAL_UNTRANSITIONABLE_BOTTOM;
        }
        
        mX = x;
        mY = y;
        return NONE;
    }
    
    /**
     * Targets double the thumbnail scale unless the last scale offset is reached, where 1 selects
     * the shrink path. Any previous zoom timer is cancelled first, and the task ticks every 17 ms.
     */
    public void zoomInOut(final float x, final float y){
        if(mIsInTransition) return;
        
        int targetScale = mCurrentScaleOffset!= mScaleSizes - 1 ? mCurrentThumbScale * 2 : 1;
        
        if(this.mZoomTimer!=null) this.mZoomTimer.cancel();
        
        this.mZoomTimer = new Timer("zoomTimer");
        this.mZoomTimer.schedule(new ZoomTask(targetScale, x, y), 0, 17);
    }
    
    private class ZoomTask extends TimerTask {
        
        private boolean mShrink;
        private float mShrinkScale, mBulgeScale, mAdd, mAddX, mAddY;
        private int mCurrentTargetScale;
        
        /**
         * Zooming in steps mScale toward 2 by 1/17 per tick while scaling mX and mY toward double.
         * Shrinking steps toward mShrinkScale, the scale at which the page just covers the screen.
         */
        public ZoomTask(int targetScale, final float x, final float y){
            mTouching = true;
            mCurrentTargetScale = targetScale;
            
            if(mCurrentThumbScale<targetScale){ // 拡大
                mBulgeScale = 2;
                mAdd = 1f/17;
                float xTemp = 2*mX,
                      yTemp = 2*mY;
                mAddX = (xTemp-mX)/17;
                mAddY = (yTemp-mY)/17;
                mShrink = false;
            } else { // 収縮
                // Example: a 1080x1920 screen, a 540x960 book and thumbnail scale 2 give
                // max(1080/1080, 1920/1920) = 1.
                mShrinkScale = Math.max(mScreenW/((float)mBookW*mCurrentThumbScale), mScreenH/((float)mBookH*mCurrentThumbScale));
                targetScale = mCurrentThumbScale/2;
                // Halves the target until the page would be smaller than the screen at a scale
                // keeping its size unchanged, with a floor of 1. For example, thumbnail 4 at
                // mScale 2 tried at 2 gives scaleAfter 4.
                while(true){
                    float scaleAfter = mScale/((float)targetScale/mCurrentThumbScale);
                    if(mBookW*targetScale*scaleAfter<mScreenW || mBookH*targetScale*scaleAfter<mScreenH) break;
                    if(1<(targetScale /= 2)) continue;
                    targetScale = 1;
                    break;
                }
                mCurrentTargetScale = targetScale;
                float temp = 17;
                // Stretches the step count by 10% each pass until one tick changes the scale by at
                // most 1. For example, from 30 to 1 the first step of -1.7 is too large.
                for(mAdd = (mShrinkScale-mScale)/temp ; 1<Math.abs(mAdd) ; temp *= 1.1f, mAdd = (mShrinkScale-mScale)/temp);
                float xTemp = mX*mShrinkScale,
                      yTemp = mY*mShrinkScale;
                xTemp /= mScale; 
                yTemp /= mScale; 
                mAddX = (xTemp-mX)/temp;
                mAddY = (yTemp-mY)/temp;
                mShrink = true;
            }
            
            computeMinScale(targetScale);
        }
        
        /**
         * Each tick adds mAdd, and the tick that would reach the bound finishes instead, so mScale
         * is never set past 2 or below mShrinkScale here. After shrinking, completeScaleChange
         * runs 100 ms later on another thread.
         */
        public void run() {
            float temp = mScale+mAdd;
            if(0<mAdd && mBulgeScale<=temp){ // ズーム値が2を超えようとした時の処理
                finish();
            } else if(mAdd<0 && temp<=mShrinkScale){ // ズーム値が縮小目標を下回ろうとした時の処理
                finish();
                new Thread(new Runnable() {
                    public void run() {
                        Common.trySleep(100);
                        completeScaleChange();
                    }}).start();
            } else {
                mScale=temp;
                move(mAddX, mAddY, true);
            }
        }
        
        /**
         * Cancels both the task and its timer, then hands thumbnail creation for the chosen scale
         * to queueEvent.
         */
        private void finish(){
            cancel();
            
            if(mZoomTimer!=null){
                mZoomTimer.cancel();
                mZoomTimer=null;
            }
            
            queueEvent(new Runnable(){
                public void run(){
                    createThumbnails(mCurrentTargetScale, mShrink);
                }
            });
        }
        
    }
    
    /**
     * Joining on the calling thread waits for the old fling to see cancelled_, which takes at most
     * one 16 ms step, so two flings never move the view at once.
     */
    public void glide(float vx, float vy){
        if(this.gliderTask!=null){
            this.gliderTask.cancelled_ = true;
            try {
                this.gliderTask.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        this.gliderTask = new GliderTask();
        this.gliderTask.setVelocity(vx, vy);
        this.gliderTask.start();
    }
    
    private class GliderTask extends Thread {
        private float velocityX_;
        private float velocityY_;
        private volatile boolean cancelled_;
        
        public void setVelocity(final float vx, final float vy){
            this.velocityX_ = vx;
            this.velocityY_ = vy;
        }
        
        @Override
        public void run(){
            mTouching = true;
            
            final int duration = 50;
            
            // Fifty steps of about 16 ms. A velocity of 4000 gives 0.1 GL units in the first step
            // and 0.00625 at step 25. vy is negated because screen y points down, and the fling
            // stops at the first edge result.
            for(int i=0 ; i<duration ; i++){
                if(this.cancelled_) break;
                float percent = ((float)i)/duration;
                float interpolation = 1.0f - decelerateInterpolator.getInterpolation(percent);
                float vx = interpolation*this.velocityX_/40000.0f;
                float vy = interpolation*this.velocityY_/40000.0f;
                
                if(-1 != ViewerGLSurfaceView.this.move(vx, -vy, true)){
                    mTouching = false;
                    break;
                }
                
                Common.trySleep(16);
            }
            
            mTouching = false;
        }
        
    }
    
    /**
     * Returns the address of the first link rectangle containing the touch. It returns null
     * without contents, when getLink is not 1, or when nothing is hit. Each map needs parseable
     * "x", "y", "w" and "h" values and an "adress" entry.
     */
    public String checkLink(final float x, final float y) {
        if(null==mContents) return null;
        
        float l = this.mScale;
        float ratio = this.mCurrentThumbScale;
        // Converts the GL offset into the pixel position of the page origin, and link rectangles
        // are scaled by thumbnail scale times mScale. With mScale 2 and mX 1 the origin lies at
        // screen x 0.
        float fromBookStartX = this.mX-(l-1);
        float fromBookStartY = this.mY+(l-1);
        float fromScreenStartX = fromBookStartX*(mScreenW/2f);
        float fromScreenStartY = fromBookStartY*(mScreenH/2f);
        // ページタグからリンクを算出
        
        APILink link = mContents.getAPILink();
        if(1==mContents.getLink() && null!=link){
            List<HashMap<String, String>> linkList = null;
            linkList = link.getPageList_(mContents.leftPageInContainer(mPage));
            
            if(null!=linkList){
                int length = linkList.size();
                for(int i=0;i<length;i++){
                    HashMap<String, String> pageMap = linkList.get(i);
                    float llx= Float.parseFloat(pageMap.get("x"));
                    float lly= Float.parseFloat(pageMap.get("y"));
                    float llw= Float.parseFloat(pageMap.get("w"));
                    float llh= Float.parseFloat(pageMap.get("h"));
                    String address = pageMap.get("adress").toString();
                    if( llx*ratio*l              +fromScreenStartX<x && x <(llx+llw)*ratio*l             +fromScreenStartX
                      &&lly*ratio*l  -fromScreenStartY<y && y <-fromScreenStartY+((lly+llh)*ratio*l  )
                      ) {

                        return address;
                    }
                }
            }
            
            // The right-hand page is only checked in two-page views, and its rectangles are
            // shifted by one page width, mBookW.
            if(2==mPagesPerView){
                linkList = link.getPageList_(mContents.rightPageInContainer(mPage));
                if(null!=linkList){
                    int length = linkList.size();
                    for(int i=0;i<length;i++){
                        HashMap<String, String> pageMap = linkList.get(i);
                        float llx= Float.parseFloat(pageMap.get("x"))+mBookW;
                        float lly= Float.parseFloat(pageMap.get("y"));
                        float llw= Float.parseFloat(pageMap.get("w"));
                        float llh= Float.parseFloat(pageMap.get("h"));
                        String address = pageMap.get("adress").toString();
                        if( llx*ratio*l              +fromScreenStartX<x && x <(llx+llw)*ratio*l             +fromScreenStartX
                          &&lly*ratio*l  -fromScreenStartY<y && y <-fromScreenStartY+((lly+llh)*ratio*l  )
                          ) {

                            return address;
                        }
                    }
                }
            }
        }
        
        
        return null;
    }
}
