package com.zalrotix.api.util.geofencing;

/**
 * エラーを表す列挙型です.
 */
public enum Error {

    /** ディスク容量が逼迫しています */
    DISKFULL,

    /** パーミッションが許可されていません */
    PERMISSION_DENIED,

    /** サービスがサポートされていません */
    NOT_SUPPORTED,

    /** すでに検知を開始していました */
    ALREADY_STARTED,

    /** 許可されていない状態への遷移です */
    ILLEGAL_STATE,

    /** センサーが無効になっています */
    SENSOR_DISABLED,

    /** ネットワークエラーが発生しました */
    NETWORK_ERROR,

    /** 内部エラーが発生しました(SDK内部エラーなど) */
    INTERNAL_ERROR,
}
