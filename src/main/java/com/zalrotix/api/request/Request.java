/*
 * Declares the single execute method, which starts the request and reports through the given
 * Callback.
 */
package com.zalrotix.api.request;

/**
 * サーバーへのリクエストです. 結果は{@link Callback}にメインスレッドで通知されます.
 */
public interface Request<T> {

	void execute(Callback<T> callback);
}
