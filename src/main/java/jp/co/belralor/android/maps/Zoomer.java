package jp.co.belralor.android.maps;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Animates a zoom amount from 0 to a target over the system's short animation time; MapView reads
 * the current amount from computeZoom while it draws.
 */
public class Zoomer {
	private final Interpolator mInterpolator = new DecelerateInterpolator();
	private final int mDuration;
	private boolean mFinished = true;
	private float mCurrZoom;
	private float mEndZoom;
	private long mStartTime;

	public Zoomer(Context context) {
		mDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public void forceFinished(boolean finished) {
		mFinished = finished;
	}

	public void startZoom(float endZoom) {
		mStartTime = SystemClock.elapsedRealtime();
		mEndZoom = endZoom;
		mCurrZoom = 0f;
		mFinished = false;
	}

	/**
	 * @return true while the animation runs, the last step included (the current amount was updated)
	 */
	public boolean computeZoom() {
		if (mFinished) {
			return false;
		}
		long elapsed = SystemClock.elapsedRealtime() - mStartTime;
		if (elapsed >= mDuration) {
			mFinished = true;
			mCurrZoom = mEndZoom;
			return true;
		}
		mCurrZoom = mEndZoom * mInterpolator.getInterpolation(elapsed / (float) mDuration);
		return true;
	}

	public float getCurrZoom() {
		return mCurrZoom;
	}

	public boolean finished() {
		return mFinished;
	}

	public int getAnimationDurationMillis() {
		return mDuration;
	}
}
