/*
 * Reports the preparation either as success, which carries no value, or as a geofencing Error.
 */
package com.zalrotix.api.util.geofencing.genre;

import com.zalrotix.api.util.geofencing.Error;

/**
 * ポイントの準備の結果の通知先です.
 */
public interface PrepareCallback {

    void onPrepared();

    void onError(Error error);
}
