package com.zalrotix.api.task;

/**
 * The callback which is called when a {@link Task} has succeeded.
 *
 * @param <TResult> The result type.
 */
public interface OnSuccessListener<TResult> {

    /**
     * Called when a task completes successfully.
     *
     * @param result the result.
     */
    void onSuccess(TResult result);

}
