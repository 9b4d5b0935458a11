/*
 * Receives either a result of type T through onComplete or a RequestError through onError.
 */
package com.zalrotix.api.request;

/**
 * リクエストの結果の通知先です.
 */
public interface Callback<T> {

	void onComplete(T result);

	void onError(RequestError error);
}
