/*
 * Checked exception carrying an integer error kind, whose values are defined in the nested Error
 * interface. It can be created with or without a message, and toString puts the kind in brackets
 * before the message.
 */
package com.zalrotix.api;

/**
 * ジオフェンスサービスで発生した例外を表すクラスです.<br> エラー発生時に{@link GeofencingException}，またはこのクラスを継承したクラスが電場されます.
 */
public class GeofencingException extends Exception {

    /**
     * Error kind; the constructors accept any int, not only the Error constants.
     */
    private int error;

    public GeofencingException(final int error) {
        this.error = error;
    }

    public GeofencingException(final String message, final int error) {
        super(message);
        this.error = error;
    }

    /**
     * エラー種別を取得します.
     *
     * @return エラー種別
     */
    public int getError() {
        return error;
    }

    @Override
    public String getMessage() {
        // Overridden without change: it returns the message passed in, or null for the code-only
        // constructor.
        return super.getMessage();
    }

    @Override
    public String toString() {
        final String localizedMessage = super.getLocalizedMessage();
        // Formats as "[kind] message"; for example, kind 7 with message "timeout" gives "[7]
        // timeout", and a null message leaves "[7] ".
        return String.format("[%s] %s", error, localizedMessage == null ? "" : localizedMessage);
    }

    /**
     * エラー種別の定義から構成されるインターフェースです.
     */
    public interface Error {

        /**
         * ストレージが一杯になった場合.
         */
        int DISKFULL = 1;

        /**
         * この機器ではサービスを利用できない場合.<br> たとえば、センサーの種類が不足しているような場合です.
         */
        int NOT_SUPPORTED = 3;

        /**
         * パーミッションが許可されなかった場合.
         */
        int PERMISSION_DENIED = 2;

        /**
         * すでに開始されている場合.
         */
        int ALREADY_STARTED = 4;

        /**
         * enableを実施せずにstartScanが呼ばれる等、サービスが無効な状態になっている場合.
         */
        int ILLEGAL_STATE = 5;

        /**
         * wifiやastDiscoveryが無効になっている場合.
         */
        int SENSOR_DISABLED = 6;

        /**
         * 通信エラーが発生した時.
         */
        int NETWORK_ERROR = 7;

        /**
         * システムエラーが発生した時.
         */
        int INTERNAL_ERROR = 8;

        /**
         * 有効なジャンルが１つも登録されていない場合.
         */
        int NO_REGISTERED_GENRE = 9;

        /**
         * 認証情報に不備がある場合.
         */
        int AUTHORIZATION_FAILED = 10;

    }

}
