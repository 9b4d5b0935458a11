/*
 * Receives whether sending the stored logs succeeded.
 */
package com.zalrotix.api;

/**
 * ログ送出の結果の通知先です.
 */
public interface SendLogCallback {

    void onComplete(boolean success);
}
