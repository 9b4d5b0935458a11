/*
 * Lets the user pick when tomorrow's new-flyer notification is delivered, using a five-row
 * single-choice list, and then saves the choice. onCreate loads the stored TomorrowDeliveryTime
 * and turns its two flags and its hour into a list position. Row taps change that object and
 * position_ in memory only. The settings button turns the position into an hour code for
 * PushDeliveryTimeDao and uploads it; on success it stores the object locally and closes the
 * screen. The list height and title truncation wait until onWindowFocusChanged, when view widths
 * are known.
 */
package com.welterel.shufoo.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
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

import com.welterel.shufoo.android.dao.PushDeliveryTimeDao;
import com.welterel.shufoo.android.entities.TomorrowDeliveryTime;
import com.welterel.shufoo.android.logic.TomorrowDeliveryTimeLogic;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 明日の新着チラシの配信時間設定画面
 *
 */
public class TomorrowDeliveryTimeActivity extends ShufooBaseActivity implements View.OnClickListener {
	/**
	 * Row labels in list order; a row's index is the value held in position_ and used by the map
	 * and by the click switch.
	 */
	private static final String[] DELIVERY_TIME_ITEMS = new String[]
			{"通知しない", "おまかせ", "ＰＭ８時台", "ＰＭ９時台", "ＰＭ１０時台"};
	/** キーはリストの位置、値は配信時間帯。8時台が20になるためマップを用いる */
	private final Map<Integer, Integer> map = new HashMap<Integer, Integer>()
	{
		private static final long serialVersionUID = -6050108322618958942L;
		{
			put(2, 20);
			put(3, 21);
			put(4, 22);
		}
	};
	/**
	 * Holds the list position across configuration changes; saveViewData writes it and initView
	 * reads it, and it is created only at the end of onCreate.
	 */
	private Bundle bundle_;
	private final TomorrowDeliveryTimeLogic tomorrowDeliveryTimeLogic = new TomorrowDeliveryTimeLogic();
	/**
	 * The setting being edited; it is null when nothing is stored and no row has been tapped, and
	 * in that case the listeners create one.
	 */
	private TomorrowDeliveryTime deliveryTimeTm_;
	private ProgressDialog progressDialog_;
	private Context context;
	private ListView mListView;
	/**
	 * Index of the checked row, 0 to 4, read by saveViewData and setPushQueryParamData.
	 */
	private int position_;
	private TextView mTvFukidashiChirashiTitle;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery);
        context = this;
        deliveryTimeTm_ = new TomorrowDeliveryTime();

		// Must run before onWindowFocusChanged, because it assigns mTvFukidashiChirashiTitle,
		// which that method uses.
		initTitleBar();

        // タイトル表示
        TextView titleDeliveryTime = findViewById(R.id.titleDeliveryTime);
        titleDeliveryTime.setText(R.string.tomorrowTitleDeliveryTime);
        
        // メッセージ表示
        TextView messageDeliveryTime = findViewById(R.id.messageDeliveryTime);
        messageDeliveryTime.setText(R.string.tomorrowMessageDeliveryTime);
                
        // リスト表示
        deliveryTimeTm_ = tomorrowDeliveryTimeLogic.getDeliveryHour(context);
        // The flag pair picks the row: not-leave with no-notice gives row 0, leave alone gives row
        // 1, and neither flag means a fixed hour; if both are true, no branch runs and position_
        // keeps its default 0.
        if (deliveryTimeTm_ == null)
        {
        	position_ = 1;	// デフォルト：おまかせ
		}
        else if(!deliveryTimeTm_.getLeaveFlagTm() && deliveryTimeTm_.getNotNoticeFlagTm())
        {
        	position_ = 0;	// 通知しない
        }
        else if(deliveryTimeTm_.getLeaveFlagTm() && !deliveryTimeTm_.getNotNoticeFlagTm())
        {
        	position_ = 1;	// おまかせ
        }
        else if(!deliveryTimeTm_.getLeaveFlagTm() && !deliveryTimeTm_.getNotNoticeFlagTm())
        {
        	int i = deliveryTimeTm_.getDeliveryTimeTm();
        	// Hours above 1 are shifted down by 3, so a stored 5 gives row 2; this reverses the
        	// position + 3 that the click listener stores.
        	if (0x1 < i)
        	{
        		position_ = (i - 3);
        	}
        	else
        	{
        		position_ = i;
        	}
        }

        mListView = findViewById(R.id.listViewDeliveryTime);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.delivery_item, DELIVERY_TIME_ITEMS);
        mListView.setAdapter(adapter);
        // リストのセレクタを設定
        mListView.setSelector(R.drawable.cell);
        //単一選択に設定
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // リストのクリックリスナを設定
        mListView.setOnItemClickListener(new MyItemDeliveryClickListener());
        mListView.setItemChecked(position_, true);
		// 高さはsetListViewHeightで決まるので、ここでは適当に高い値を設定しておく
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mListView.getLayoutParams();
		params.height += 10000;
		mListView.setLayoutParams(params);
		mListView.requestLayout();
        
        // できたて便のタイトル・メッセージ・リストは非表示
        TextView titleAlertDekitatebin = findViewById(R.id.titleAlertDekitatebin);
		titleAlertDekitatebin.setVisibility(View.INVISIBLE);
        // 通知メッセージ
        TextView messageAlertDekitatebin = findViewById(R.id.messageAlertDekitatebin);
        messageAlertDekitatebin.setVisibility(View.INVISIBLE);
        ListView listViewAlertDekitatebin = findViewById(R.id.listViewAlertDekitatebin);
		listViewAlertDekitatebin.setVisibility(View.GONE);
        
        // 設定
        ImageView settingButton = findViewById(R.id.settingButton);
        settingButton.setOnClickListener(new MyItemSettingButtonListener());    	
        // Created last, so saveViewData and initView depend on onCreate having finished.
        bundle_ = new Bundle();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
    	// タイトルが表示幅を超える場合は...で切り詰める
    	super.onWindowFocusChanged(hasFocus);

    	// Installed before setText, so the new text passes through the filter and is cut to the
    	// title's current width.
    	mTvFukidashiChirashiTitle.setFilters(new InputFilter[]{new TextViewNoBreak()});
    	mTvFukidashiChirashiTitle.setText("明日の新着チラシ");
		// Runs here rather than in onCreate because it measures rows against listView.getWidth(),
		// which is zero until layout.
		setListViewHeight(mListView);
    }

    @Override
    protected void onStart ()
    {
        super.onStart();
    }
    
    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 選択位置を保存してからレイアウトを再設定
        saveViewData();
        setContentView(R.layout.delivery);
        initView();
    }

    /**
     * Shows the settings title bar with its close button.
     */
    private void initTitleBar() {
		LinearLayout titleBar = findViewById(R.id.titleBarForSettings);
		titleBar.setVisibility(View.VISIBLE);
		mTvFukidashiChirashiTitle = findViewById(R.id.titleBarSettings);
		ImageView titleBarSettingsClose = titleBar.findViewById(R.id.titleBarSettingsClose);
		titleBarSettingsClose.setVisibility(View.VISIBLE);
		titleBarSettingsClose.setOnClickListener(this);
    }

    /**
     * ビュー初期化
     */
    private void initView() {
		// Unlike onCreate, this also wires the back button, hides the right button and sets the
		// title text, and it takes the checked row from bundle_ rather than from the stored
		// setting.
		initTitleBar();

        Button leftButton = findViewById(R.id.titleBarLeftButton);
        leftButton.setText(" 戻る ");
        leftButton.setOnClickListener(new LeftButtonListener());

        View rightButton = findViewById(R.id.titleBarRightButton);
        rightButton.setVisibility(View.INVISIBLE);

        TextView titleBarText = findViewById(R.id.titleBarTextView);
        titleBarText.setText("明日の新着チラシ");

        // タイトル表示
        TextView titleDeliveryTime = findViewById(R.id.titleDeliveryTime);
        titleDeliveryTime.setText(R.string.tomorrowTitleDeliveryTime);

        // メッセージ表示
        TextView messageDeliveryTime = findViewById(R.id.messageDeliveryTime);
        messageDeliveryTime.setText(R.string.tomorrowMessageDeliveryTime);

        ListView listViewDeliveryTime = findViewById(R.id.listViewDeliveryTime);
        mListView = listViewDeliveryTime;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.delivery_item, DELIVERY_TIME_ITEMS);
        listViewDeliveryTime.setAdapter(adapter);
        // リストのセレクタを設定
        listViewDeliveryTime.setSelector(R.drawable.cell);
        listViewDeliveryTime.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // リストのクリックリスナを設定
        listViewDeliveryTime.setOnItemClickListener(new MyItemDeliveryClickListener());
        listViewDeliveryTime.setItemChecked(bundle_.getInt("POSITION"), true);
        
        // Measures the rows right away instead of waiting for onWindowFocusChanged.
        setListViewHeight(listViewDeliveryTime);

        // できたて便タイトル
        TextView titleAlertDekitatebin = findViewById(R.id.titleAlertDekitatebin);
        titleAlertDekitatebin.setVisibility(View.INVISIBLE);

        // できたて便メッセージ
        TextView messageAlertDekitatebin = findViewById(R.id.messageAlertDekitatebin);
        messageAlertDekitatebin.setVisibility(View.INVISIBLE);
        ListView listViewAlertDekitatebin = findViewById(R.id.listViewAlertDekitatebin);
		listViewAlertDekitatebin.setVisibility(View.GONE);

        // 設定
        ImageView settingButton = findViewById(R.id.settingButton);
        settingButton.setOnClickListener(new MyItemSettingButtonListener());
    }

    /**
     * 現在の画面上のデータを保存します。
     */
    private void saveViewData()
    {
        bundle_.putInt("POSITION", position_);
    }

    /**
     * リストビューの高さを設定 Pixel
     * @param listView
     */
    private void setListViewHeight(ListView listView) {
        // ListViewに設定されているAdapterを取得
        ArrayAdapter<String> adapter = (ArrayAdapter<String>)listView.getAdapter();
        //一度に測定するので、measureSpecを一度だけ作成してキャッシュ
        int measureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

        // Adds each row's measured height, capped at the list width, plus one divider between each
        // pair of rows; for example, five 48 px rows with 2 px dividers give 5*48 + 4*2 = 248.
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            //一度に測定するので、各Viewは使い回さない
            View view = adapter.getView(i, null, listView);
            view.measure(measureSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        // Listの境界分を加算
        totalHeight = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        totalHeight = (int) (totalHeight / dm.scaledDensity * dm.scaledDensity);
        // ListViewのlayout設定
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Turns position_ into the hour code for PushDeliveryTimeDao: row 0 sends -1, row 1 sends -2,
     * and rows 2 to 4 send 20, 21 or 22 from map. It only stores the value; the server update
     * happens in the settings button listener.
     */
    private void setPushQueryParamData()
    {
    	int push = 0;
		if(position_ == 0)
		{
        	push = -1;
		}
		else if(position_ == 1)
		{
        	push = -2;
		}
        else
		{
        	push = map.get(position_);
		}
    	PushDeliveryTimeDao.setHourTypeTomorrow(context, push);
    }

    /**
     * 配信時間のListViewのアイテムクリックリスナ
     */
	private class MyItemDeliveryClickListener implements AdapterView.OnItemClickListener 
    {
		@Override
		public void onItemClick(AdapterView<?> adapterView, final View v, int position, long id) 
		{
			synchronized (this)
			{
				if (deliveryTimeTm_ == null)
				{
		       		deliveryTimeTm_ = new TomorrowDeliveryTime();
				}
				
				// Only in-memory state changes here; nothing is saved until the settings button is
				// pressed.
				position_ = position;
		        
				switch (position_)
				{
				case 0:
					// 「通知しない」を選択した場合はleaveFlagをfalse, notNoticeFlagをtrue
	        		deliveryTimeTm_.setLeaveFlagTm(false);
	        		deliveryTimeTm_.setNotNoticeFlagTm(true);
					break;
				case 1:
					// 「おまかせ」が選択された場合はleaveFlagをtrue, notNoticeFlagをfalse
	        		deliveryTimeTm_.setDeliveryTimeTm(tomorrowDeliveryTimeLogic.getDeliveryTimeAuto());
	        		deliveryTimeTm_.setLeaveFlagTm(true);
	        		deliveryTimeTm_.setNotNoticeFlagTm(false);
	        		deliveryTimeTm_.setDeliveryMinuteTm(tomorrowDeliveryTimeLogic.getDeliveryMinuteAuto());
					break;
				default:
					// position_に3を足した値を配信時間帯とする
	        		deliveryTimeTm_.setDeliveryTimeTm(position_ + 3);
	        		deliveryTimeTm_.setLeaveFlagTm(false);
	        		deliveryTimeTm_.setNotNoticeFlagTm(false);
	        		deliveryTimeTm_.setDeliveryMinuteTm(tomorrowDeliveryTimeLogic.getDeliveryMinuteAuto());
					break;
				}
			}
		}
    }
	
    /**
     * 設定ボタンリスナ
     */
    private class MyItemSettingButtonListener implements View.OnClickListener 
    {
    	/**
    	 * Kept so that the retry dialog can run this same listener's onClick again.
    	 */
    	private final MyItemSettingButtonListener self = this;

		@Override
		public void onClick(final View v) 
		{
			// 未設定の場合は「おまかせ」で登録する
			if (deliveryTimeTm_ == null)
			{
	       		// Reached when no setting was stored and no row was tapped; it matches row 1,
	       		// which position_ already holds in that case.
	       		deliveryTimeTm_ = new TomorrowDeliveryTime();
        		deliveryTimeTm_.setDeliveryTimeTm(tomorrowDeliveryTimeLogic.getDeliveryTimeAuto());
        		deliveryTimeTm_.setLeaveFlagTm(true);
        		deliveryTimeTm_.setNotNoticeFlagTm(false);
            	deliveryTimeTm_.setDeliveryMinuteTm(tomorrowDeliveryTimeLogic.getDeliveryMinuteAuto());
			}

        	// Stores the hour code for the chosen row before the upload below starts.
        	setPushQueryParamData();
			
			// 設定ステータスアニメーション
			progressDialog_ = Common.showUnCancelableProgressDialog(TomorrowDeliveryTimeActivity.this);
	    	
        	// 配信時間更新
        	new PushDeliveryTimeDao()
        	{
				// Called when the server update ends; error is null on success.
				@Override
				protected void endRead(Exception error)
				{
		        	// ステータスアニメーション解除
		        	progressDialog_ = Common.endProgressDialog(progressDialog_);
		        	
		        	if (error != null)
		        	{
		        		// エラーメッセージダイアログを表示
			        	Common.showRetry(context, "設定できませんでした", false
			        	, new DialogInterface.OnClickListener()
			        	{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// 再帰呼び出し
								self.onClick(v);
							}
			        	});
		        	}
		        	else
		        	{
		    	  		// The local copy is stored only after the server accepts the change, and
		    	  		// the screen then closes 500 ms later.
		    	  		tomorrowDeliveryTimeLogic.updateDeliveryHour(context, deliveryTimeTm_);
		    	  		new Timer().schedule(new DelayFinishActivity(), 500);
		        	}
				}
        	}.updateServerDeliveryTime(context);
        }

    }

    private class DelayFinishActivity extends TimerTask
    {
    	@Override
    	public void run()
    	{
    		// Runs on the Timer's own background thread.
    		finish();
    	}
    }

    /**
     * 「戻る」ボタンリスナ
     */
    private class LeftButtonListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            finish();
        }
    }

    /**
     * 表示幅を超える文字列を...で切り詰める
     */
    private class TextViewNoBreak implements InputFilter
    {
    	@Override
    	public CharSequence filter(CharSequence source, int start, int end,
    			Spanned dest, int dstart, int dend)
    	{
    		TextPaint p = mTvFukidashiChirashiTitle.getPaint();
    		// The width available for text is the view width minus the left and right compound
    		// padding.
    		int textViewWidth = mTvFukidashiChirashiTitle.getWidth() - mTvFukidashiChirashiTitle.getCompoundPaddingLeft() - mTvFukidashiChirashiTitle.getCompoundPaddingRight();
    		SpannableStringBuilder sb = new SpannableStringBuilder();
    		int offset_s = start;
    		for(int offset = start; offset < end; offset++)
    		{
    			// The width is measured from the start of the current segment through this
    			// character. When it overflows, the result is the text before this character
    			// followed by "...".
    			if(Layout.getDesiredWidth(source, offset_s, offset + 1, p) > textViewWidth)
    			{
    				sb.clear();
    				sb.append(source.subSequence(start, offset));
    				sb.append("...");
    				break;
    			}
    			else if(String.valueOf(source.charAt(offset)) == "...") 
    			{
    				sb.append(source.subSequence(offset_s, offset));
    				offset_s = offset;
    			}
    			// On the first character that fits, the whole source is copied in; a later
    			// overflow clears it, so text that fits comes back unchanged, and an empty source
    			// skips the loop and gives an empty result.
    			if(sb.length() == 0) 
    			{
    				sb.append(source);
    			} 
    		} 
    		return sb; 
    	}
    }

	@Override
	public void onClick(View v) {
		// Only the title bar close button is handled, and it closes the screen.
		switch (v.getId()){
		case R.id.titleBarSettingsClose:
			finish();
			break;
		}
	}

}
