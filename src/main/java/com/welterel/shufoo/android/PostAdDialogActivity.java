/*
 * A full-screen dialog built from the notice layout; its close button dismisses it, and it exposes
 * the area that callers fill with content.
 */
package com.welterel.shufoo.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welterel.shufoo.android.logic.PostAdLogic;

public class PostAdDialogActivity extends Dialog {

	private static final String QUERY_MY_AREA_PRM = "shufoomyarea=";
	private String mPrepaneUrl = "";
	Context context;
	private PostAdLogic postAdLogic = new PostAdLogic();

	public static boolean SHOWING_FLAG = false;

	public PostAdDialogActivity(Context context) {
		super(context, R.style.NoticeDialogTheme);
		this.context = context;
		setContentView(R.layout.notice_dialog);
	}

	public void show() {
		super.show();
		// Called after super.show so the full-screen size is applied to the window that is now
		// showing.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		((ImageView) findViewById(R.id.noticeCloseButton)).setOnClickListener(new View.OnClickListener(){
	        public void onClick(final View v) {
	        	dismiss();
	        }
		});
	}

	/**
	 * Looks the view up on each call; findViewById returns null if the layout has no such view.
	 */
	public RelativeLayout getPrepaneArea() {
		return (RelativeLayout)findViewById(R.id.prepane_area);
	}

}
