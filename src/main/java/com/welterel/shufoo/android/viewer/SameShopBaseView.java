/*
 * LinearLayout base that takes APIShop results and forwards them to listeners held through weak
 * references. The SameShopOthersInterface methods here accept nothing and do nothing, so
 * subclasses supply that behaviour.
 */
package com.welterel.shufoo.android.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welterel.shufoo.android.api.APIShop;
import com.welterel.shufoo.android.entities.Chirashi;
import com.welterel.shufoo.android.entities.CrossAd;

import java.lang.ref.WeakReference;

public class SameShopBaseView extends LinearLayout implements SameShopOthersInterface, APIShop.APIShopHolder {

	/**
	 * Weak references keep the view from holding listeners alive. A collected or unset listener is
	 * simply skipped.
	 */
	protected WeakReference<CrossAdListener> mAdListener;
	protected WeakReference<ShareAPIShopListener> mShareAPIShopListener;

	public interface CrossAdListener {
		public void onDidLoadCrossAd(final CrossAd crossAd);
	}

	public interface ShareAPIShopListener {
		public void onEndAPIShop(final APIShop shop);
	}

	public void setCrossAdListener(final CrossAdListener listener) {
		mAdListener = new WeakReference<CrossAdListener>(listener);
	}

	public void setShareAPIShopListener(final ShareAPIShopListener listener) {
		mShareAPIShopListener = new WeakReference<ShareAPIShopListener>(listener);
	}

	public SameShopBaseView(final Context context) {
		super(context);
	}

	public SameShopBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void endAPIShop(APIShop shop, final Exception e) {

		if (null != e) {
			return;
		}
		final ShareAPIShopListener shareListener = null == mShareAPIShopListener ? null : mShareAPIShopListener.get();
		if (null != shareListener) {
			shareListener.onEndAPIShop(shop);
		}
		if (null == shop.crossAd_) {
			return;
		}
		final CrossAdListener listener = null == mAdListener ? null : mAdListener.get();
		if (null == listener) {
			return;
		}
		listener.onDidLoadCrossAd(shop.crossAd_);
	}

	@Override
	public boolean shouldAddChirashi(Chirashi chirashi) {
		return false;
	}

	@Override
	public void addChirashi(Context context, Chirashi chirashi) {
	}
	
	@Override
	public void setOnSelectedListener(OnSelectedListener onSelected) {
	}

	@Override
	public void changeChirashi(Chirashi chirashi) {
	}
}
