/*
 * Hosts the my-area fragment and sets up the header according to who launched the screen. When it
 * is started for a result from FirstTourActivity, the header is collapsed; otherwise a settings
 * title bar with a close button is shown. A returned result that carries poptoroot is handed back
 * to the caller, so a chain of activities can close together.
 */
package com.welterel.shufoo.android;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welterel.shufoo.android.helper.TransitionHelper;

/**
 *自分マップを表示するActivityです。
 */
public class MyAreaActivity extends ShufooBaseMapActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myarea);
        initHeader();
		// After recreation the fragment manager restores the fragment itself, so it is added only
		// on a fresh start to avoid a duplicate.
		if (savedInstanceState == null) {
			TransitionHelper.addMyAreaFragment(getSupportFragmentManager(),R.id.container);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

    private void initHeader(){
        if(isInitSetting()){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,0);
            // A height of zero and a weight of zero collapse the header inside its LinearLayout.
            params.weight = 0.0f;
            findViewById(R.id.header).setLayoutParams(params);
        }else {
            LinearLayout layout = findViewById(R.id.titleBarForSettings);
            layout.setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.titleBarSettings)).setText(R.string.setmyarea_header_title);
            layout.findViewById(R.id.titleBarSettingsClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private boolean isInitSetting(){
        // getCallingActivity is non-null only when this activity was started for a result.
        ComponentName callingActivity = getCallingActivity();
        return callingActivity != null
                && FirstTourActivity.class.getName().equals(callingActivity.getClassName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no Intent carries no poptoroot flag, so nothing is forwarded.
        if (data == null) {
            return;
        }
        if(data.getBooleanExtra("poptoroot", false)){
            setResult(RESULT_OK, data);
            finish();
        }
    }

}
