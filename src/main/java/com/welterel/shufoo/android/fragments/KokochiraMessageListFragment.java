/*
 * Shows the list of received messages and opens the detail web page for one of them. If the
 * launching intent carries the push flag, the detail page opens at once and the flags are cleared.
 * The view then returns empty while the server time is requested. When the time arrives, or local
 * time on error, delivery records are deleted using that time as the reference, and the remaining
 * rows are listed. Each cell opens its detail page when tapped and fetches its shop logo
 * asynchronously; results come back to the handler's thread.
 */
package com.welterel.shufoo.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.welterel.shufoo.android.BaseFragmentActivity;
import com.welterel.shufoo.android.R;
import com.welterel.shufoo.android.api.APIServerTime;
import com.welterel.shufoo.android.api.LatestKokochiraDataBean;
import com.welterel.shufoo.android.api.ThumbLoader;
import com.welterel.shufoo.android.dao.impl.T_KokochiraDeliveryInfoImpl;
import com.welterel.shufoo.android.entities.KokochiraDeliveryInfoEntity;
import com.welterel.shufoo.android.util.AnalyticsLogger;
import com.welterel.shufoo.android.util.AndroidUtil;
import com.welterel.shufoo.android.viewparts.KokochiraMessageItemCell;
import com.welterel.shufoo.android.viewparts.appbar.AppBarHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 超ちらメッセージリスト画面
 *
 */
public class KokochiraMessageListFragment extends ShufooBaseFragment implements APIServerTime.ServerTimeHolder {
	private View mView;
	/**
	 * Created with the fragment, so it binds to the looper of the constructing thread; thumbnail
	 * callbacks are posted through it to update cells.
	 */
	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.kokochira_message_list, container, false);
		
		Intent intent = getActivity().getIntent();
        if(intent != null){
            // The flag defaults to false, so a normal launch skips straight to building the list.
            boolean kokochira = intent.getBooleanExtra("key_kokochira_push_", false);
            if(kokochira){
                LatestKokochiraDataBean item = (LatestKokochiraDataBean) intent.getSerializableExtra("key_kokochira_latest_data_");
                ((BaseFragmentActivity)getActivity()).callKokochiraDetailWeb(item.getKokoId());
                // 何度もこのアクティビティが生成された場合に２回以上呼ばれないようにするために
                intent.putExtra("scheme", false);
                intent.putExtra("key_kokochira_push_", false);
                // The bean is written back unchanged; only the two flags are reset.
                intent.putExtra("key_kokochira_latest_data_", item);
            }
        }
		
		// 画面表示項目設定
		createDispLayout();

		// サーバー日時を取得
		getServerTime();

		// The list is still empty here; it is filled later in serverTimeDidLoad once the
		// asynchronous time request completes.
		return mView;
	}

	@Override
	public void setupAppBar(AppBarHandler appBarHandler) {
		super.setupAppBar(appBarHandler);
		if (appBarHandler != null) {
			appBarHandler.setupCloseAppBar(
					this.getString(R.string.kokoReceiveListTitleStr));
		}
	}

	/**
	 * サーバー時刻を取得
	 */
	private void getServerTime() {
		// Passes this fragment as the holder, so the result arrives in serverTimeDidLoad.
		APIServerTime.getServerTime(this);
	}

	@Override
	public void serverTimeDidLoad(Exception exception, Date date) {
		// Any error falls back to device time; a null date with no error skips both deletion and
		// list building.
		if (exception != null) {
			date = AndroidUtil.getLocalTime();
		}
		if (date != null) {
			// サーバー時刻を基準に配信情報を削除
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
					Locale.JAPANESE);
			// The reference time reaches the DAO as text in this 24-hour pattern, and deletion
			// runs before the list query so the list reflects it.
			String watchTimeStr = format.format(date);
			deleteKokochiraDeliveryInfo(watchTimeStr);

			// 超ちらメッセージ一覧を作成
			createKokoReciveList();
		}
	}

	/**
	 * 配信情報レコードを削除
	 * @param watchTimeStr 基準日時
	 */
	private void deleteKokochiraDeliveryInfo(String watchTimeStr) {
		T_KokochiraDeliveryInfoImpl dao = new T_KokochiraDeliveryInfoImpl();
		dao.delete(watchTimeStr);
	}

	/**
	 * 画面表示設定
	 */
	private void createDispLayout() {
		//超ちらとは画像
		ImageView whatKokochiraIv = (ImageView)mView.findViewById(R.id.whatKokochira);
	}

	/**
	 * リスト作成
	 */
	private void createKokoReciveList() {
		// 超ちらメッセージのデータを取得
		T_KokochiraDeliveryInfoImpl dao = new T_KokochiraDeliveryInfoImpl();
		// Read after the delete in serverTimeDidLoad, so removed rows do not appear.
		ArrayList<KokochiraDeliveryInfoEntity> entites = dao.selectAsKokoList();

		//リストにセット
		KokochiraMessageListAdapter adapter =
				new KokochiraMessageListAdapter(getActivity(),
						R.layout.kokochira_message_list_item, entites);

		ListView listView = (ListView) mView.findViewById(R.id.kokoReceiveLv);
		// Each server time callback builds a fresh adapter that replaces any previous one.
		listView.setAdapter(adapter);
	}

	/**
	 * 超ちらメッセージリストのアダプタ
	 */
	private class KokochiraMessageListAdapter extends ArrayAdapter<KokochiraDeliveryInfoEntity>
		implements ThumbLoader.ThumbLoaderInterface {

		private LayoutInflater mFactory;
		private int mItemLayoutResource;
		private Context mContext;

		//position -> view
		private SparseArray<KokochiraMessageItemCell> mPositionView;

		public KokochiraMessageListAdapter(Context context, int textViewResourceId,
				List<KokochiraDeliveryInfoEntity> objects) {
			// getView is overridden, so the resource id is used only as the row layout, not for
			// the default text binding.
			super(context, textViewResourceId, objects);
			mFactory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItemLayoutResource = textViewResourceId;
			mContext = context;
			mPositionView = new SparseArray<KokochiraMessageItemCell>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KokochiraMessageItemCell cell;
			if (convertView == null) {
				// The row layout's root must be a KokochiraMessageItemCell, or this cast fails.
				cell = (KokochiraMessageItemCell)mFactory.inflate(mItemLayoutResource, null);
			}
			else {
				cell = (KokochiraMessageItemCell)convertView;
			}

			final KokochiraDeliveryInfoEntity item = getItem(position);
			cell.bindView(item);
			// A new listener per bind captures the item bound now, so a recycled cell opens its
			// current item.
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tranKokochiraDetail(item.getKokoId());
				}
			});

			mPositionView.put(position, cell);

			//画像ダウンロード指示
			if (!TextUtils.isEmpty(item.getShopLogoUrl())) {
				// The position is sent as a string key and comes back as the position argument of
				// thumbLoadDidEnd.
				ThumbLoader.getInstance(mContext).doDownloadBitmap(
						item.getShopLogoUrl(), this, String.valueOf(position));
				// The progress bar stays on until the load callback turns it off.
				cell.switchProgressBar(true);
			}

			return cell;

		}

		/**
		 * Returns null when no cell was recorded for that position.
		 */
		public KokochiraMessageItemCell getPositionView(int position) {
			return mPositionView.get(position);
		}

		@Override
		public void thumbLoadDidEnd(ThumbLoader loader, final OutOfMemoryError oom,
				final String position, final String url, final Bitmap bitmap) {

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The string key is parsed back to the position it was sent with.
					KokochiraMessageItemCell cell = getPositionView(Integer.valueOf(position));
					cell.switchProgressBar(false);
					// Cleared first so a failed or stale load leaves an empty logo rather than a
					// previous item's image.
					cell.clearShopLogoIv();

					// Guards against recycling: if the cell stored for position 0 was later
					// rebound at position 12, its logo tag no longer matches position 0's URL, so
					// that late bitmap is dropped.
					if (oom == null && bitmap != null
							&& !TextUtils.isEmpty(url)
							&& url.equals(cell.getShopLogoIv().getTag().toString())) {
						cell.setShopLogoThumb(bitmap);
					}
				}
			});
		}

		/**
		 * 超ちら詳細画面を開く
		 * @param kokoId 超ちらID
		 */
		private void tranKokochiraDetail(String kokoId) {
			((BaseFragmentActivity)getActivity()).callKokochiraDetailWeb(kokoId);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // アクセスログ送信
        AnalyticsLogger.sendKokochiraListScreenLog(getActivity());
    }

	@Override
	protected void setHierarchy() {
		this.hierarchy = "second_";
	}
}
