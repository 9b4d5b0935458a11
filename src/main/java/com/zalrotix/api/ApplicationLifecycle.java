/*
 * Lets callers report the app entering foreground or background, passing a Context each time.
 */
package com.zalrotix.api;

import android.content.Context;

/**
 * アプリケーションのライフサイクル情報を取得する為のクラス.
 */
public interface ApplicationLifecycle {

    /**
     *  各プロダクトから呼び出して貰うメソッド
     */
    void notifyInForeground(Context context);
    void notifyInBackground(Context context);

}
