/*
 * Shows a two-row list (do not notify / notify) for the new-arrivals timeline and sends the chosen
 * row index to the server. onCreate reads the stored push flag into positionMyArea_, a row click
 * changes it, and the setting button passes it to MiniChirashiDeliveryLogic, which closes the
 * screen once its callback reports success. When no my-area is set, the list is hidden and the
 * index is forced to 0. On a configuration change the index is copied into bundle_, the layout is
 * reloaded, and reInitView rebuilds the views from that copy.
 */
package com.welterel.shufoo.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welterel.shufoo.android.logic.MiniChirashiDeliveryLogic;
import com.welterel.shufoo.android.logic.MyAreaLogic;

/**
 * 新着タイムライン設定のActivityです。
 */
public class MiniChirashiSettingActivity extends ShufooBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
  /**
   * List order matters: index 0 means off and index 1 means on, and positionMyArea_ is used both
   * as this index and as the value sent to the server.
   */
  private static final String[] SELECT_ITEMS = {"通知しない", "通知する"};
  private Context    context;
  private ListView   mListView;
  private Bundle     bundle_;
  private int        positionMyArea_;
  private ProgressDialog progress_;
  /**
   * Lets anonymous listeners, where this refers to the listener, call back into this activity's
   * onClick.
   */
  private final MiniChirashiSettingActivity self = this;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    setContentView(R.layout.mini_setting);

    //ヘッダ設定
    LinearLayout titleBarLL = findViewById(R.id.titleBarForSettings);
    titleBarLL.setVisibility(View.VISIBLE);
    ((TextView) titleBarLL.findViewById(R.id.titleBarSettings)).setText("新着タイムライン");
    ImageView closeButton = titleBarLL.findViewById(R.id.titleBarSettingsClose);
    closeButton.setVisibility(View.VISIBLE);
    closeButton.setOnClickListener(this);
    // Maps the stored flag to a list index: true gives 1 (the notify row) and false gives 0.
    positionMyArea_ = (MiniChirashiDeliveryLogic.shouldPushMyArea(context)? 1 : 0);
    mListView      = findViewById(R.id.listViewMiniMyArea);
    MyAreaLogic logic = new MyAreaLogic();
    // With no my-area there is nothing to choose, so the list and its message are hidden and the
    // off index is used.
    if (logic.getMyArea(this)==null){
    	findViewById(R.id.messageMiniMyArea).setVisibility(View.GONE);
    	mListView.setVisibility(View.GONE);
    	positionMyArea_ = 0;
    }
    else {
    	mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, SELECT_ITEMS));
    	mListView.setSelector(R.drawable.cell);
  	    mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
  	    mListView.setOnItemClickListener(this);
  	    mListView.setItemChecked(positionMyArea_, true);
    }
    (((ImageView)findViewById(R.id.settingButton))).setOnClickListener(this);
    // Holds the selected index across onConfigurationChanged, which reloads the layout without
    // recreating the activity.
    bundle_ = new Bundle();
  }

  	private void reInitView(){
		//ヘッダ初期化
		final Button settingButton = findViewById(R.id.titleBarLeftButton);
		settingButton.setText(" 戻る ");
		settingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.titleBarRightButton).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.titleBarTextView)).setText("新着タイムライン");

		//値を復帰
		positionMyArea_ = bundle_.getInt("POSITION_MYAREA");

		mListView      = findViewById(R.id.listViewMiniMyArea);
	    MyAreaLogic logic = new MyAreaLogic();
	    if (logic.getMyArea(this)==null){
	    	findViewById(R.id.messageMiniMyArea).setVisibility(View.GONE);
	    	mListView.setVisibility(View.GONE);
	    	positionMyArea_ = 0;
	    }
	    else {
	    	mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, SELECT_ITEMS));
	    	mListView.setSelector(R.drawable.cell);
	  	    mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	  	    mListView.setOnItemClickListener(this);
	  	    mListView.setItemChecked(positionMyArea_, true);
	    }
	    ((ImageView)findViewById(R.id.settingButton)).setOnClickListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	  	super.onWindowFocusChanged(hasFocus);
	  	// Runs once the window has focus, when the list has a real width to measure against; it
	  	// also runs when focus is lost and measures the same rows again.
	  	setListViewHeight(mListView);
	}
	private void saveViewData() {
		bundle_.putInt("POSITION_MYAREA", positionMyArea_);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		//値の保存
		saveViewData();

		//layout切り替え
		setContentView(R.layout.mini_setting);

		//layout初期化
		reInitView();
	}

  @Override
  protected void onStart() {
    super.onStart();
  }

  private void setListViewHeight(ListView listView) {
	    ArrayAdapter<String> adapter = (ArrayAdapter<String>)listView.getAdapter();
	    // マイエリア未設定時はアダプタなし
	    if (adapter == null) {
	        return;
	    }
	    // Sums each row's measured height plus the dividers between rows, so the list is tall
	    // enough to show every row without scrolling; two 48 px rows and a 1 px divider give 48 +
	    // 48 + 1 = 97.
	    int totalHeight = 0;
	    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);;
	    for (int i = 0, len = adapter.getCount(); i < len; i++) {
	        View listItem = adapter.getView(i, null, listView);
	        // A height spec of 0 is UNSPECIFIED, so each row takes its natural height within the
	        // list's width.
	        listItem.measure(widthMeasureSpec, 0);
	        totalHeight += listItem.getMeasuredHeight();
	    }
	    totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
	    DisplayMetrics dm = new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // Dividing and then multiplying by the same scaledDensity returns the pixel total apart
	    // from float rounding; for example, 97 / 2.0 * 2.0 gives 97.
	    int scaledHeight = (int)(totalHeight / dm.scaledDensity * dm.scaledDensity);
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = scaledHeight;
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
  /** アイテムクリック */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  // Only records the choice; nothing is sent or saved until the setting button is pressed.
	  if (parent.getId() == R.id.listViewMiniMyArea){
		  positionMyArea_ = position;
	  }
  }

  @Override
  public void onClick(View v) {
	  // Any view other than the close button, here the setting button, sends the current index to
	  // the server.
	  if (v.getId() != R.id.titleBarSettingsClose){
		  progress_ = Common.showUnCancelableProgressDialog(this);
		  MiniChirashiDeliveryLogic logic = new MiniChirashiDeliveryLogic(){
			  // Called when the server update finishes; e is non-null when it failed.
			  protected void endAPI(Exception e){
					progress_ = Common.endProgressDialog(progress_);
					if (e != null){
						Common.showRetry(context, "設定できませんでした", false, new DialogInterface.OnClickListener() {
							//リトライ
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A retry repeats the whole request with the same view and
								// whatever index is selected at that moment.
								self.onClick(v);
							}
						});
					}else{
						MyAreaLogic logic = new MyAreaLogic();
					    // The local delivery status is written only when getMyArea returns null,
					    // and only after the server has accepted the value.
					    if (logic.getMyArea(MiniChirashiSettingActivity.this)==null){
					    	MiniChirashiDeliveryLogic.updateMiniDeliveryStatus(MiniChirashiSettingActivity.this, positionMyArea_);
					    }
						finish();
					}
			  }
		  };

		  logic.updateServerMiniChirashiDeliveryStatus(this, positionMyArea_);
	  }else{
			finish();
	  }
  }

}
