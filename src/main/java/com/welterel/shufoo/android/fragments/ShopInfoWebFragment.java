/*
 * Shows a shop detail page in a WebView, loading a URL built from the shop id, optional meta id
 * and favorite flag passed in the fragment arguments. Favorite add and delete callbacks from the
 * base web fragment record the new state in flags and copy them into the host activity's Intent.
 * When the close handler unwinds the whole back stack, the same state is also broadcast locally so
 * the screen underneath can update. onResume refreshes the WebView cookies with the current
 * favorite shop and clip ids.
 */
package com.welterel.shufoo.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welterel.shufoo.android.KokochiraDetailWebFragment;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIContents;
import com.welterel.shufoo.android.constants.Constants;
import com.welterel.shufoo.android.dao.ClipDao;
import com.welterel.shufoo.android.entities.Favorite;
import com.welterel.shufoo.android.helper.CookieHelper;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ShopInfoWebFragment extends ShufooBaseWebFragment{

	private static final String TAG = "ShopInfoWebFragment";

	private String mShopId;
	private String mMetaId;
	/**
	 * Favorite flag from the arguments; it only adds favorite=1 to the URL and is not changed by
	 * the favorite callbacks.
	 */
	private boolean mFavoriteShopFrag;
	/**
	 * Set once any favorite add or delete finishes; it gates the broadcast in
	 * sendFavStateToBroadCast.
	 */
	private boolean mUpdateFlag;
	private boolean mFavoriteFlag;
	private static final String TITLE = "店舗詳細";
    public static final String createUrl(final String shopId, final String metaId) {
        return createUrl(shopId, metaId, false);
    }
	/**
	 * The first query parameter is joined with '?' and later ones with '&': shopId 12, metaId 7
	 * and isFav true give .../shop/12?metaId=7&favorite=1, while an empty metaId with isFav gives
	 * .../shop/12?favorite=1.
	 */
	public static final String createUrl(final String shopId, final String metaId, boolean isFav) {
        String url = String.format("https://www.flyer-app.example/t/appwv/android/v10/shop/%s", shopId);
        boolean metaIsExist = !TextUtils.isEmpty(metaId);
        if (metaIsExist) { url += "?metaId=" + metaId; }
        if (isFav) {
        	url += (metaIsExist) ? "&" : "?";
        	url += "favorite=1";
		}
        return url;
    }

	@Override
	protected void setHierarchy() {
		hierarchy = HIERARCHY.SECOND;
	}

	@Override
	public void setupAppBar(AppBarHandler appBarHandler) {
		super.setupAppBar(appBarHandler);
		appBarHandler.setupCloseAppBar(TITLE, mClose);
	}

	/**
	 * Returns to the message list if it is on the back stack, pops one entry when the memo or tour
	 * screen is on it, and otherwise broadcasts favorite state, sets finishFlag on the activity
	 * Intent and pops everything down to and including the first entry.
	 */
	private Function0<Unit> mClose = new Function0<Unit>(){
		@Override
		public Unit invoke(){
			FragmentManager fragmentManager = getFragmentManager();
			if(fragmentManager==null) return null;
			if(AndroidUtil.checkBackStackEntry(fragmentManager, KokochiraMessageListFragment.class.getName())) {
					fragmentManager.popBackStack(KokochiraMessageListFragment.class.getName(), 0);
			}else if (AndroidUtil.checkBackStackEntry(fragmentManager, MemoFragment.class.getName())
					|| AndroidUtil.checkBackStackEntry(fragmentManager, ABTourWebFragment.class.getName())) {
				fragmentManager.popBackStack();
			} else {
				sendFavStateToBroadCast();
				final Intent target = getActivity().getIntent();
				target.putExtra("finishFlag", true);
				// Requires at least one back stack entry; POP_BACK_STACK_INCLUSIVE removes that
				// bottom entry too.
				fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			return null;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mPageName = TITLE;
		View view = inflater.inflate(R.layout.webview_type_c, container, false);
		setupWebView(view, R.id.typeCWebViewFrame);
		final Bundle bundle = getArguments();
		if (bundle != null) {
			mMetaId = bundle.getString("key_meta_id_");
			mShopId = bundle.getString("key_name_shop_id_");
			mFavoriteShopFrag = bundle.getBoolean("key_favorite_");
		}
		// Without a shop id nothing is loaded and the WebView stays blank.
		if (!TextUtils.isEmpty(mShopId)) {
			webView.loadUrl(createUrl(mShopId, mMetaId, mFavoriteShopFrag));
		}
		final FragmentManager fragmentManager = getFragmentManager();
		// When the memo screen is on the back stack the back button is hidden, matching the close
		// handler, which then pops just one entry.
		if(AndroidUtil.checkBackStackEntry(fragmentManager, MemoFragment.class.getName())) {
			view.findViewById(R.id.titleBarBack).setVisibility(View.INVISIBLE);// バックボタン非表示
		}
		return view;
	}

	/**
	 * 前の画面にお気に入り登録状態を受け渡すためにBroadCast
	 */
	private void sendFavStateToBroadCast() {
		if(mUpdateFlag) {
			final Intent sendIntent = new Intent("ChooseFavShopFragment");
			sendIntent.putExtra("shopId", mShopId);
			sendIntent.putExtra("isFav", mFavoriteFlag);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(sendIntent);
		}
	}

	public void onResume() {
		super.onResume();
		// Cookies are reset on every resume so favorites or clips changed on other screens reach
		// the page.
		CookieHelper.setFavoriteShop(Favorite.getFavoriteShopIDs());
		CookieHelper.setClip(ClipDao.getClipedIDs());
	};

	@Override
	protected final void addFavoriteEnded() {
		mFavoriteFlag = true;
		mUpdateFlag = true;
		putExtra();
	}

	@Override
	protected final void deleteFavoriteEnded() {
		mFavoriteFlag = false;
		mUpdateFlag = true;
		putExtra();
	}

	/**
	 * Writes into the activity Intent so the state outlives this fragment; a NullPointerException
	 * when there is no activity is swallowed, leaving only the fields updated.
	 */
	private void putExtra(){
		try{
			Intent target = getActivity().getIntent();
			target.putExtra("updateFlag",mUpdateFlag);
			target.putExtra("favoriteFlag",mFavoriteFlag);
		}catch(NullPointerException e){
		}
	}

	@Override
	protected boolean callViewerOnViewer(final APIContents content) {
		try {
			Log.e(TAG, "callViewerOnViewer: ", new Exception("must be delete this route"));
			final FragmentActivity act = getActivity();
			final Intent target = act.getIntent();
			target.putExtra("changeFlag", true);
			target.putExtra("APIContents",content);

			if(!AndroidUtil.checkBackStackEntry(getFragmentManager(), KokochiraDetailWebFragment.class.getName())){
				act.getSupportFragmentManager().popBackStack();
			}
			return true;
		} catch (NullPointerException e) {
			return false;
		}
	}

	@Override
	void willPageFinished(WebView view, String url) {
	}

	@Override
	void willPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	void willReceivedTitle(WebView view, String title) {
	}

	@Override
	boolean willJsAlert(WebView view, String url, String message, final JsResult result) {
		return false;
	}

	@Override
	boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> params) {
		String host = params.get(1);
		String action = params.get(2);
		String id = params.get(3);
		if (host.equals("shufoo")) {
			action.equals("launch");
		}
		return false;
	}

    @Override
	public void loadJSTrack() {
    }

    @Override
	public void loadDefaultURL() {
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDetach() {
		try {
			if (Constants.isDebug) {
				Log.d(TAG, "onDetach: ");
			}
			// Stops the page's event slider if the script defines one; any failure is ignored so
			// super.onDetach still runs.
			webView.loadUrl("javascript:if(typeof(eventSliderList)!=='undefined'){eventSliderList.stop();}");
		} catch (Exception e) {
		}
		super.onDetach();
	}
}
