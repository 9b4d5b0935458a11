/*
 * Lets a user turn favorite-shop push notices on or off and, when logged in, switch notices for
 * each favorite shop. A logged-in start first makes sure the server delivery time is synced
 * through PushDeliveryTimeDao. It then loads the shop list through APIFavoriteShopList into
 * mShopBeans, which showShops renders as a multiple-choice list. mIndex is shared state: the
 * on/off list writes it, a value of 0 greys and disables the shop rows, and onClick sends it to
 * the server before finishing. When onConfigurationChanged runs, it re-inflates the layout and
 * reInitView rebuilds the views from mBundle and the shop list already loaded.
 */
package com.welterel.shufoo.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welterel.shufoo.android.api.APIFavoriteShopList;
import com.welterel.shufoo.android.api.APIFavoriteShopList.APIFavoriteShopListListener;
import com.welterel.shufoo.android.api.APIFavoriteShopList.ShopListBean;
import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.logic.FavoriteShopPushLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;
import com.welterel.shufoo.android.logic.MyPageLogic;

import java.util.ArrayList;

public class FavoriteShopSettingActivity
		extends ShufooBaseActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Row labels for the on/off list; the row position becomes mIndex, so position 0 means off and
	 * 1 means on, the same value read from and stored through FavoriteShopPushLogic.
	 */
	private static final String[] SELECT_ITEMS = { "通知しない", "通知する" };

	/**
	 * Lets the anonymous listeners and callbacks below reach the activity, where a plain this
	 * would mean the inner object.
	 */
	private final FavoriteShopSettingActivity self = this;

	/**
	 * Holds the selected position under "POSITION" across onConfigurationChanged: saveViewData
	 * writes it and reInitView reads it back.
	 */
	private Bundle mBundle;

	private ListView mListView;
	private ListView mListViewShops;
	/**
	 * Selected on/off row, 0 or 1; the shop adapter's isEnabled reads it on each call, and onClick
	 * sends it to the server.
	 */
	private int mIndex;
	private ProgressDialog mProgress;
	/**
	 * Shop list from the last successful APIFavoriteShopList call; it is null until then, and its
	 * beans' noticePush flags are flipped in place when a per-shop change succeeds.
	 */
	private ArrayList<ShopListBean> mShopBeans;
	/**
	 * Row labels for the shop list, one shop name per bean in the same order, so a row position
	 * also indexes mShopBeans.
	 */
	private String[] mFavShopItems = new String[0];

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorite_shop_setting);

		LinearLayout ll = findViewById(R.id.titleBarForSettings);
		ll.setVisibility(View.VISIBLE);
		final TextView tv = ll.findViewById(R.id.titleBarSettings);
		tv.setText("お気に入り店舗の新着情報");
		ImageView iv;
		iv = ll.findViewById(R.id.titleBarSettingsClose);
		iv.setVisibility(View.VISIBLE);
		iv.setOnClickListener(this);

		// The initial selection comes from the locally stored push status; for example, 1 checks
		// the second row.
		mIndex = FavoriteShopPushLogic.getFavoriteShopPushStatus(this);

		mListView = findViewById(R.id.listViewFavoriteArea);
		mListView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.delivery_item, SELECT_ITEMS));
		mListView.setSelector(R.drawable.cell);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		mListView.setItemChecked(mIndex, true);

		mListViewShops = findViewById(R.id.listViewFavoriteShops);
		mListViewShops.setSelector(R.drawable.cell);
		mListViewShops.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mListViewShops.getLayoutParams();
		mListViewShops.setLayoutParams(layout);
		// Stays invisible until showShops has a non-empty list to show.
		mListViewShops.setVisibility(View.INVISIBLE);

		final ImageView settingButton = findViewById(R.id.settingButton);
		settingButton.setOnClickListener(this);

		// Both this button and settingButton lead into onClick, where any view other than the
		// close icon saves mIndex to the server.
		final View ok = findViewById(R.id.settingButtonLogin);
		ok.setOnClickListener(this);

		mBundle = new Bundle();

        final MyPageLogic logic = new MyPageLogic(this);

		if(logic.isLogin())
		{
			findViewById(R.id.titleFavoriteShops).setVisibility(View.INVISIBLE);
			findViewById(R.id.settingButtonFrame).setVisibility(View.GONE);
			ok.setVisibility(View.VISIBLE);

			// With a synced status the shops load at once; otherwise trySyncServerFavList syncs
			// the delivery time first and loads only after that succeeds.
			if(logic.getFavSyncStatus())
	        {
		        getShopInfo();
			}
			else
			{
				trySyncServerFavList();
			}
		}
		else
		{
			showLoggedOutView(ok);
		}
	}

	/** Without a login the explanation and the setting button frame are shown instead of the shop list. */
	private void showLoggedOutView(final View ok)
	{
		findViewById(R.id.titleFavoriteShops).setVisibility(View.VISIBLE);
		findViewById(R.id.titleFavoriteExplain).setVisibility(View.VISIBLE);
		findViewById(R.id.settingButtonFrame).setVisibility(View.VISIBLE);
		ok.setVisibility(View.GONE);
	}

	/**
	 * Pushes the delivery time to the server; success continues to getShopInfo, and failure shows
	 * a retry dialog whose button runs this method again.
	 */
	private final void trySyncServerFavList()
	{
		new PushDeliveryTimeDao()
		{
			@Override
			protected void endRead(Exception e)
			{
				if(e == null)
				{
			        getShopInfo();
				}
				else
				{
					showRetryDialogWithWait();
				}
			}
		}
		.updateServerDeliveryTime(this);
	}

	private final void showRetryDialogWithWait()
	{
		// Posts the retry dialog 20 ms later on the main looper, so the dialog is built on the UI
		// thread.
		final Handler handler = new Handler(getMainLooper());
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Common.showRetry(self, getString(R.string.push_setting_retry_message), false,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							trySyncServerFavList();
						}
					});
			}
		}, 20);
	}

	/**
	 * Fetches the favorite shop list behind a progress dialog, which the callback dismisses first
	 * on both outcomes. An error offers a retry that calls this method again, and success stores
	 * the list and renders it.
	 */
	private final void getShopInfo()
	{
		final ProgressDialog pd = Common.showProgressDialog(this);

		APIFavoriteShopListListener listener = new APIFavoriteShopListListener()
		{
			@Override
			public void endAPIFavoriteShopListListener(APIFavoriteShopList sender, Exception e)
			{
				Common.dismissProgressDialog(pd);

				if(e != null)
				{
					e.printStackTrace();
					Common.showRetry(self, false,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								getShopInfo();
							}
						});

					return;
				}

				// Replaces mShopBeans with the server list, which ShopItemClickListner later
				// indexes by row position.
				mShopBeans = sender.shopList;
				showShops();
			}
		};

		new APIFavoriteShopList(this, listener).start("shop");
	}

	/** Shows the logged-in user's shops of mShopBeans with their notice state. */
	private void showShops()
	{
		final ArrayList<ShopListBean> shopList = mShopBeans;
		// With a null or empty list the shop list and its title stay invisible. mShopBeans
		// may be null here.
		if(shopList == null || shopList.size() == 0)
		{
			return;
		}

		// The title and list become visible only here, after the empty check above.
		findViewById(R.id.titleFavoriteShops).setVisibility(View.VISIBLE);
		mListViewShops.setVisibility(View.VISIBLE);

		final ArrayList<String> nameList = new ArrayList<String>();
		for(final ShopListBean b : shopList)
		{
			nameList.add(b.shopName);
		}
		mFavShopItems = nameList.toArray(new String[0]);
		// Only the grey case is set here; the white background for position 1 is set by
		// onItemClick when the user switches.
		if(mIndex == 0)
		{
			// 「通知しない」なので、背景色を灰色にする
			mListViewShops.setBackgroundColor(Color.GRAY);
		}

		mListViewShops.setOnItemClickListener(new ShopItemClickListner());
		mListViewShops.setAdapter(new ArrayAdapter<String>(self,
				R.layout.delivery_item, mFavShopItems)
			{
				// Rows are disabled while notices are off. Because mIndex is read on each call,
				// switching the on/off list enables them again without rebuilding the adapter.
				@Override
				public boolean isEnabled(int position)
				{
					return (mIndex != 0);
				}
			});
		mListViewShops.requestLayout();

		int i, len;
		// Each row's check state follows its bean's noticePush; row i matches bean i because
		// nameList was built in list order.
		for(i = 0, len = shopList.size(); i < len; i++)
		{
			final ShopListBean b = shopList.get(i);

			mListViewShops.setItemChecked(i, b.noticePush);
		}
		setListViewHeight(mListViewShops);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Sizes the on/off list once the window has focus, when the list has a width for
		// setListViewHeight to measure against.
		setListViewHeight(mListView);
	}

	/**
	 * Sets the list's height to the sum of all row heights plus the dividers between them, so
	 * every row shows without scrolling. For example, three rows of 60 px with 2 px dividers give
	 * 3*60 + 2*2 = 184 px.
	 */
	private void setListViewHeight(final ListView listView)
	{
		final ArrayAdapter<String> listAdapter = (ArrayAdapter<String>) listView
				.getAdapter();
		// Rows are measured with the list's current width as an upper bound, so the list needs to
		// have been laid out for that width to be nonzero.
		final int maxWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				View.MeasureSpec.AT_MOST);

		int totalHeight = 0;

		for (int i = 0, n = listAdapter.getCount(); i < n ; i++)
		{
			final View item = listAdapter.getView(i, null, listView);
			item.measure(maxWidth, 0);
			totalHeight += item.getMeasuredHeight();
		}
		totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);

		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The division and multiplication by scaledDensity happen in float, and the product is
		// truncated to int.
		final int newHeight = (int) ((totalHeight / dm.scaledDensity) * dm.scaledDensity);

		final ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		layoutParams.height = newHeight;

		listView.setLayoutParams(layoutParams);
		listView.requestLayout();
	}

	/**
	 * Repeats the onCreate setup on the newly inflated layout, takes mIndex from mBundle and sizes
	 * the on/off list at once. For a logged-in user it calls showShops on the mShopBeans already
	 * held instead of fetching again.
	 */
	private void reInitView()
	{
		LinearLayout ll = findViewById(R.id.titleBarForSettings);
		ll.setVisibility(View.VISIBLE);
		final TextView tv = ll.findViewById(R.id.titleBarSettings);
		tv.setText("お気に入り店舗の新着情報");
		final ImageView iv = ll.findViewById(R.id.titleBarSettingsClose);
		iv.setVisibility(View.VISIBLE);
		iv.setOnClickListener(this);

		mIndex = mBundle.getInt("POSITION");

		final ListView listView = findViewById(R.id.listViewFavoriteArea);
		listView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.delivery_item, SELECT_ITEMS));
		listView.setSelector(R.drawable.cell);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(this);
		listView.setItemChecked(mIndex, true);

		// The field must point at the new ListView, since setContentView replaced the old one and
		// onWindowFocusChanged sizes mListView.
		mListView = listView;
		setListViewHeight(listView);

		mListViewShops = findViewById(R.id.listViewFavoriteShops);
		mListViewShops.setSelector(R.drawable.cell);
		mListViewShops.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListViewShops.setVisibility(View.INVISIBLE);

		final ImageView settingButton = findViewById(R.id.settingButton);
		settingButton.setOnClickListener(this);

		final View ok = findViewById(R.id.settingButtonLogin);
		ok.setOnClickListener(this);

		if(new MyPageLogic(this).isLogin())
		{
			findViewById(R.id.titleFavoriteShops).setVisibility(View.INVISIBLE);
			findViewById(R.id.settingButtonFrame).setVisibility(View.GONE);
			ok.setVisibility(View.VISIBLE);

			showShops();
		}
		else
		{
			showLoggedOutView(ok);
		}
	}

	private void saveViewData()
	{
		mBundle.putInt("POSITION", mIndex);
	}

	/**
	 * Saves first, then re-inflates, then rebuilds, because reInitView reads the position from
	 * mBundle and looks up views in the new layout.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		saveViewData();

		setContentView(R.layout.favorite_shop_setting);

		reInitView();
	};

	@Override
	protected void onStart()
	{
        super.onStart();
	}

	/**
	 * Handles only clicks on the on/off list: the position becomes mIndex and the shop list turns
	 * grey for 0 or white for 1. Nothing is sent to the server until onClick.
	 */
	@Override
	public void onItemClick(final AdapterView<?> av, View v, final int position, final long id)
	{
		switch(av.getId())
		{
			case R.id.listViewFavoriteArea :
				{
					mIndex = position;
					if(position == 0)
					{
						// 「通知しない」なので、背景色を灰色にする
						mListViewShops.setBackgroundColor(Color.GRAY);
					}
					else
					{
						mListViewShops.setBackgroundColor(Color.WHITE);
					}
				}
				break;
		}
	}

	@Override
	public void onClick(final View v)
	{
		if (v.getId() == R.id.titleBarSettingsClose)
		{
			finish();
			return;
		}

		// Any view other than the close icon saves: mIndex goes to the server behind a progress
		// dialog that cannot be cancelled.
		mProgress = Common.showUnCancelableProgressDialog(this);

		new FavoriteShopPushLogic()
		{
			@Override
			protected void endAPI(final Exception e)
			{
				mProgress = Common.endProgressDialog(mProgress);

				if(e != null)
				{
					Common.showRetry(self, "設定できませんでした", false,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(
										final DialogInterface dialog, final int which)
								{
									// The retry replays this same click, which sends the current
									// mIndex again.
									self.onClick(v);
								}
							});
					return;
				}

				final MyAreaLogic logic = new MyAreaLogic();

				// The push status is stored locally only when getMyArea returns null; either way,
				// a successful update finishes the activity.
				if(logic.getMyArea(self) == null)
				{
					FavoriteShopPushLogic.setFavoriteShopPushStatus(self, mIndex);
				}

				FavoriteShopSettingActivity.this.finish();
			}
		}.
		updateServerPushStatus(this, mIndex);
	}

	/**
	 * Toggles one shop's notice on the server when its row is clicked, using the row position as
	 * an index into mShopBeans.
	 */
	private class ShopItemClickListner implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id)
		{
			final ShopListBean b = mShopBeans.get(position);
			String arrivedShopID = null;
			String nowShopID = null;
			// A shop that is on is passed as nowShopID and one that is off as arrivedShopID; the
			// other argument stays null, so each call changes one shop.
			if(b.noticePush)
			{
				nowShopID = b.shopId;
			}
			else
			{
				arrivedShopID = b.shopId;
			}

			final ProgressDialog pd =
					Common.showUnCancelableProgressDialog(self);

			new PushDeliveryTimeDao()
			{
				@Override
				protected void endRead(final Exception e)
				{
					Common.dismissProgressDialog(pd);

					if(e != null)
					{
						Common.showRetry(self, "設定できませんでした", false,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The retry passes only the position, the one argument this
									// method uses.
									onItemClick(null, null, position, 0);
								}
							});
					}
					else
					{
						// Server値反転
						b.noticePush = !b.noticePush;
						// mShopBeansも更新
						mShopBeans.remove(position);
						// b is the bean just removed, so adding it back at the same position keeps
						// the list's order and size.
						mShopBeans.add(position, b);
					}

					// Runs on both outcomes. The ListView has already toggled the row on click, so
					// after a failure this sets the row back to the unchanged noticePush, and
					// after a success it matches the flipped value.
					mListViewShops.setItemChecked(position, b.noticePush);
				}
			}.
			updateNoticeStatus(self, arrivedShopID, nowShopID);
		}
	}
}
