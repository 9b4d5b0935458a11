/*
 * Shows the usage guide by placing UseWebFragment in a full-size FrameLayout whose id comes from
 * an integer resource; the same id is used when adding the fragment.
 */
package com.welterel.shufoo.android;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welterel.shufoo.android.fragments.UseWebFragment;

/**
 * ご利用方法Activity
 *
 */
public class UseWebActivity extends ShufooBaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	LinearLayout lay = new LinearLayout(this);
    	FrameLayout frameLayout = new FrameLayout(this);
    	frameLayout.setId(getResources().getInteger(R.integer.use_web_view_id));
    	lay.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	setContentView(lay);
    	
		// Skipped on recreation because the fragment manager restores the saved fragment itself,
		// and adding it again would create a second copy.
		if (savedInstanceState == null) {
		UseWebFragment f = new UseWebFragment();
		getSupportFragmentManager().beginTransaction()
	    	.add(getResources().getInteger(R.integer.use_web_view_id),
		        f, "UseWebFragment")
		        .commit();
		}
    }
}
