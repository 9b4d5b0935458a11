package com.zalrotix.api.task;

/**
 *  The callback which is called when a {@link Task} has failed.
 */
public interface OnFailureListener {

    /**
     * Called when an asynchronous operation fails with an exception.
     *
     * @param e the exception that occurred.
     */
    void onFailure(Exception e);

}
