/*
 * Lets the user turn recommended DM notifications off or on from a two-row list and sends the
 * choice to the server. The status stored by MyPageInfoPushLogic becomes mPosition, and row clicks
 * change it. The setting button starts a server update whose endAPI callback saves the same value
 * locally and closes the screen on success, or offers a retry on failure. Once the window gains
 * focus, the list is resized to fit all its rows.
 */
package com.welterel.shufoo.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welterel.shufoo.android.logic.MyPageInfoPushLogic;

/**
 * マイページ設定 おすすめDM設定のActivity.
 */
public class MyPageInfoSettingActivity extends ShufooBaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * The row index is the value itself: 0 is off and 1 is on, and mPosition serves as both.
	 */
	private static final String[] DELIVERY_INFO_ITEMS = { "通知しない", "通知する" };
	private ProgressDialog mProgress;
    private int mPosition;
    private ListView mListView;

    private final MyPageInfoSettingActivity self = this;

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mypage_info_setting);
		final LinearLayout titleBarLL = findViewById(R.id.titleBarForSettings);
		titleBarLL.setVisibility(View.VISIBLE);
		((TextView) titleBarLL.findViewById(R.id.titleBarSettings)).setText("おすすめDM");
		final ImageView closeButton = titleBarLL.findViewById(R.id.titleBarSettingsClose);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(this);
        // The stored status is used directly as the checked row index, so it is expected to be 0
        // or 1.
        mPosition = MyPageInfoPushLogic.getInfoPushStatus(this);
        mListView = findViewById(R.id.listViewNotice);
		mListView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.delivery_item, DELIVERY_INFO_ITEMS));
		mListView.setSelector(R.drawable.cell);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		mListView.setItemChecked(mPosition, true);
		((ImageView)findViewById(R.id.settingButton)).setOnClickListener(this);
	}

    @Override
	public void onWindowFocusChanged(final boolean hasFocus) {
	  	super.onWindowFocusChanged(hasFocus);
	  	// The list's width is known only after layout, which has happened by the time focus
	  	// arrives.
	  	setListViewHeight(mListView);
	}

	private void setListViewHeight(final ListView listView) {
	    final ArrayAdapter<String> adapter = (ArrayAdapter<String>) listView.getAdapter();
	    // Adds each row's measured height and one divider between each pair of rows; three 40 px
	    // rows with 2 px dividers give 120 + 4 = 124.
	    int totalHeight = 0;
	    final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
	    for (int i = 0, len = adapter.getCount(); i < len; i++) {
	        final View listItem = adapter.getView(i, null, listView);
	        listItem.measure(widthMeasureSpec, 0);
	        totalHeight += listItem.getMeasuredHeight();
	    }
	    totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);

	    final DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);

	    // Dividing and then multiplying by scaledDensity returns the total apart from float
	    // rounding.
	    final int scaledHeight = (int) (totalHeight / dm.scaledDensity * dm.scaledDensity);
	    final ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = scaledHeight;
	    listView.setLayoutParams(params);

	    listView.requestLayout();
	}

    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.titleBarSettingsClose:
			finish();
			break;
		case R.id.settingButton:
	        mProgress = Common.showUnCancelableProgressDialog(this);
	        // endAPI runs when the server call finishes; e is non-null when the call failed.
	        final MyPageInfoPushLogic logic = new MyPageInfoPushLogic(){
	        	@Override
	        	protected void endAPI(final Exception e) {
	        		mProgress = Common.endProgressDialog(mProgress);
	        		if (e != null) {
						 Common.showRetry(self, "設定できませんでした", false, new DialogInterface.OnClickListener() {
	        			// リトライ
							@Override
	        			public void onClick(final DialogInterface dialog, final int which) {
	        				// A retry re-runs the setting-button branch with the same view and
	        				// sends the current mPosition again.
	        				self.onClick(v);
	        			}
	        		});
	        	} else {
	        		// The local status is written only after the server has accepted it, so a
	        		// failed request leaves the stored value unchanged.
	        		MyPageInfoPushLogic.setInfoPushStatus(self, mPosition);
	        		finish();
	        		}
	        	}
	        };
		    logic.updateServerInfoPushStatus(this, mPosition);
			break;
		}
	}

	// アイテムクリック
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Only remembers the row; the server and the local store are updated when the setting
		// button is pressed.
		mPosition = position;
	}

}
