package com.zalrotix.api.task;

/**
 * A task represents an asynchronous operation.
 * @param <TResult> The result type.
 */
public abstract class Task<TResult> {

    /**
     * Returns true if this task has completed.
     */
    public abstract boolean isComplete();

    /**
     * Returns true if this task completed successfully.
     */
    public abstract boolean isSuccessful();

    /**
     * Returns the result of the task.
     * @return The result produced by the task.
     */
    public abstract TResult getResult();

    /**
     * Returns the exception that was set on the task.
     * @return The exception that was set on the task.
     */
    public abstract Exception getException();

    /**
     * Adds an {@link OnFailureListener} to this {@link Task}.
     *
     * @param listener The {@link OnFailureListener}
     * @return The {@link Task} for call chaining.
     */
    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    /**
     * Adds an {@link OnSuccessListener} to this {@link Task}.
     *
     * @param listener The {@link OnSuccessListener}
     * @return The {@link Task} for call chaining.
     */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    /**
     * Adds an {@link OnCompleteListener}, called once the task succeeds or fails.
     *
     * @param listener The {@link OnCompleteListener}
     * @return The {@link Task} for call chaining.
     */
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        // Completion is success or failure, so the listener rides on both.
        addOnSuccessListener(result -> listener.onComplete(this));
        return addOnFailureListener(e -> listener.onComplete(this));
    }

}
