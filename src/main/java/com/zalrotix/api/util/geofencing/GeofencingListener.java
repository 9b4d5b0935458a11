/*
 * Generic over the event type; errors use the geofencing package's Error enum.
 */
package com.zalrotix.api.util.geofencing;

/**
 * ジオフェンシングのイベントの通知先です. 通知はメインスレッドで行われます.
 */
public interface GeofencingListener<T> {

    void onEnter(T eventInfo);

    void onExit(T eventInfo);

    void onError(Error error);
}
