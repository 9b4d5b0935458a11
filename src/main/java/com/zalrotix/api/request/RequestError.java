package com.zalrotix.api.request;

/**
 * リクエストのエラーです.
 */
public enum RequestError {
	/** SDKが初期化されていない */
	NOT_INITIALIZED,
	/** 通信エラー */
	NETWORK_ERROR,
	/** 認証エラー */
	AUTHORIZATION_FAILED,
	/** リクエストの内容が不正 */
	INVALID_REQUEST,
	/** サーバーエラー */
	SERVER_ERROR,
	/** 不明なエラー */
	UNKNOWN
}
