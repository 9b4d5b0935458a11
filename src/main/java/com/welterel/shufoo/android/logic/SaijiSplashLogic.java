/*
 * Reads and updates the splash record through SaijiSplashDao and shows its cached image as a
 * full-screen overlay. showSplash adds an ImageView to the given ViewGroup only when the record's
 * show flag is set and SaijiSplashDiscCache returns a bitmap. startFadeOutWithRemoveView then
 * waits 2000 ms, fades the image out over 800 ms and removes it. The no-splash paths and the end
 * of the fade set the static sIsFinishedSplash; the fade path also clears the stored show flag, so
 * the same splash is not shown again.
 */
package com.welterel.shufoo.android.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.welterel.shufoo.android.api.SaijiSplashDiscCache;
import com.welterel.shufoo.android.dao.SaijiSplashDao;
import com.welterel.shufoo.android.entities.SaijiSplash;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 歳事スプラッシュロジッククラス
 */
public class SaijiSplashLogic {

    // スプラッシュ画像削除フラグ
    public static boolean sIsFinishedSplash = false;

    private SaijiSplashDao saijiSplashDao;

    /**
     * 歳事スプラッシュ表示完了コールバック
     */
    public interface SaijiSplashLogicCallback {
        void onSaijiSplashShowEnded();
    }

    public SaijiSplashLogic() {
        this.saijiSplashDao = new SaijiSplashDao();
    }

    public SaijiSplash getSaijiSplash(final Context context) {
        return this.saijiSplashDao.getSaijiSplash(context);
    }

    public void updateSaijiSplash(final Context context, final SaijiSplash saijiSplash) {
        this.saijiSplashDao.updateSaijiSplash(context, saijiSplash);
    }

    public void updateSaijiSplashShowFlag(final Context context, final boolean toShow) {
        this.saijiSplashDao.updateSaijiSplashShowFlag(context, toShow);
    }

    /**
     * Parses both strings with an English-locale HTTP-date style pattern. Returns true only when
     * after is strictly later than the record's last-modified value; equal times give false, and
     * so does a ParseException from either string, so unparseable input never counts as an update.
     */
    public boolean checkLastModified(final String after, final SaijiSplash dSplash) {

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);

        boolean isSuccess = false;

        try {
            isSuccess = sdf.parse(after).after(sdf.parse(dSplash.getLastModified()));

        } catch (ParseException e) {
            // パースできない場合更新対象としない。
        }

        return isSuccess;
    }

    /**
     * The callback fires at once when there is no record, when the show flag is off or when no
     * image is cached; otherwise it fires only after the fade ends.
     */
    public void showSplash(final Context context, final ViewGroup viewGroup, final SaijiSplashLogicCallback callback) {
        SaijiSplash splash = getSaijiSplash(context);
        if (splash == null) {
            // 歳事スプラッシュなし
            sIsFinishedSplash = true;
            if (callback != null) {
                callback.onSaijiSplashShowEnded();
            }
            return;
        }
        SaijiSplashDiscCache cache = new SaijiSplashDiscCache(context);
        Bitmap image = cache.getCache(splash.getContentURI());
        if (splash.getToShow() && image != null) {
            final ViewGroup parent = viewGroup;
            // The view is built on the application context and made clickable and focusable, so it
            // takes touches while it covers the parent.
            Context applicationContext = context.getApplicationContext();
            final ImageView view = new ImageView(applicationContext);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(lp);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageBitmap(image);
            view.setClickable(true);
            view.setFocusable(true);
            parent.addView(view);
            startFadeOutWithRemoveView(context, parent, view, callback);
        } else {
            // 歳時スプラッシュなし
            sIsFinishedSplash = true;
            if (callback != null) {
                callback.onSaijiSplashShowEnded();
            }
        }
    }

    /**
     * 一定時間表示、その後フェードアウトしてViewを削除します
     *
     * @param context
     * @param parent
     * @param view
     */
    private void startFadeOutWithRemoveView(final Context context, final ViewGroup parent, final View view, final SaijiSplashLogicCallback callback) {
        // With a null parent or view, this returns without setting the flag or calling back.
        if (parent == null || view == null) {
            return;
        }
        // 全体の待ち
        try {
            // The image stays fully visible for 2000 ms before the fade starts.
            parent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0f);
                    anim.setDuration(800);
                    // Keeps the view at alpha 0 after the animation, so it does not flash back to
                    // opaque before it is removed.
                    anim.setFillAfter(true);

                    // アニメーション終了の処理
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The flags are set before the view is removed and the caller is
                            // notified, so the callback already sees sIsFinishedSplash as true.
                            endSaiji(context);
                            parent.removeView(view);
                            if (callback != null) {
                                callback.onSaijiSplashShowEnded();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    view.startAnimation(anim);
                }
            }, 2000L);
        } catch (Exception e) {
            // If posting throws, the flags are set through endSaiji but the callback is not
            // invoked.
            endSaiji(context);
        }
    }

    /**
     * A null context leaves both flags unchanged. Otherwise the stored show flag becomes false,
     * and showSplash's getToShow check reads it on the next run.
     */
    private void endSaiji(final Context context) {
        if (context == null) {
            return;
        }
        sIsFinishedSplash = true;
        updateSaijiSplashShowFlag(context, false);
    }
}
