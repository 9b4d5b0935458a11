/*
 * Base FragmentActivity that routes the volume keys to the music stream and initializes the
 * database accessor on each start. It uses ActivityResumeChecker to decide on resume whether to
 * keep running or to finish, and records a pause time when it leaves the foreground.
 */
package com.welterel.shufoo.android;

import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.welterel.shufoo.android.dao.ShufooDBAccessor;
import com.welterel.shufoo.android.util.ActivityResumeChecker;

/**
 * チラシアプリの基底Activity 端末の向きを考慮しない場合は本クラスを継承すればよい
 */
public class ShufooBaseMapActivity extends FragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // When the check passes, the recorded pause time is cleared; otherwise the activity
        // finishes instead of showing.
        if(ActivityResumeChecker.isAliveActivity()){
            ActivityResumeChecker.clearLastPauseDate();
        }else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing activity will not resume, so it records no pause time.
        if(!isFinishing()){
            ActivityResumeChecker.updateLastPauseDate();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        ShufooDBAccessor.init(this);
    }
}
