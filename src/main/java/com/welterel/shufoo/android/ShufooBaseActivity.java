/*
 * Base activity for screens that care about orientation: it routes the volume keys to the music
 * stream, initializes the database accessor each time an activity starts, and reports whether the
 * device is in landscape.
 */
package com.welterel.shufoo.android;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;

import com.welterel.shufoo.android.dao.ShufooDBAccessor;

/**
 * チラシアプリの基底Activity 端末の向きを考慮する場合は本クラスを継承する
 */
public class ShufooBaseActivity extends CallingModalActivity {
  /**
   * 縦向きの場合false 横向きの場合trueを返す。
   *
   * @return 横向きの場合true
   */
  public boolean isOrientationLandscape() {
    // Square or undefined orientations report false.
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart(){
    super.onStart();
    // Runs on every start, not only on creation.
    ShufooDBAccessor.init(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

}
