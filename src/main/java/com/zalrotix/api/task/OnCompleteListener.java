package com.zalrotix.api.task;

/**
 * The callback which is called when a {@link Task} has completed.
 *
 * @param <TResult> The result type.
 */
public interface OnCompleteListener<TResult> {

    /**
     * Called when a task completes.
     *
     * @param task the completed task.
     */
    void onComplete(Task<TResult> task);

}
