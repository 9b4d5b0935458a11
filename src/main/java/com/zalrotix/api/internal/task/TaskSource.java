/*
 * The producer side of a Task: the owner keeps the TaskSource, hands out getTask, and calls
 * setResult or setException once. Completion and the listener lists share the task's monitor, so a
 * listener added while completion runs is either queued and notified at completion or notified at
 * once, never dropped. Every listener call is posted to the main looper's Handler, so it never
 * runs directly on the completing thread.
 */
package com.zalrotix.api.internal.task;

import android.os.Handler;
import android.os.Looper;

import com.zalrotix.api.task.OnFailureListener;
import com.zalrotix.api.task.OnSuccessListener;
import com.zalrotix.api.task.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a Task and completes it once, with a result or an exception. Listeners run on the main
 * thread, at completion or, when added later, right after they are added.
 */
public final class TaskSource<T> {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final TaskImpl task = new TaskImpl();

    public Task<T> getTask() {
        return task;
    }

    /**
     * A null result still counts as success, since success is judged only by the exception being
     * null.
     */
    public void setResult(final T result) {
        task.complete(result, null);
    }

    public void setException(final Exception exception) {
        task.complete(null, exception);
    }

    private final class TaskImpl extends Task<T> {
        private boolean complete;
        private T result;
        private Exception exception;
        private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
        private final List<OnFailureListener> failureListeners = new ArrayList<>();

        synchronized void complete(final T value, final Exception error) {
            if (complete) {
                // A second setResult or setException throws, leaving the first outcome in place.
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = error;
            // Both lists are posted whatever the outcome and each runnable picks its branch: with
            // setException(e), two success listeners and one failure listener give three posts,
            // but only the failure listener runs.
            for (final OnSuccessListener<? super T> listener : successListeners) {
                notify(listener, null);
            }
            for (final OnFailureListener listener : failureListeners) {
                notify(null, listener);
            }
            // Cleared so that a completed task no longer holds its listeners.
            successListeners.clear();
            failureListeners.clear();
        }

        private void notify(final OnSuccessListener<? super T> onSuccess, final OnFailureListener onFailure) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (exception == null && onSuccess != null) {
                        onSuccess.onSuccess(result);
                    } else if (exception != null && onFailure != null) {
                        onFailure.onFailure(exception);
                    }
                }
            });
        }

        @Override
        public synchronized boolean isComplete() {
            return complete;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized T getResult() {
            // Null before completion and after a failure.
            return result;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public synchronized Task<T> addOnFailureListener(final OnFailureListener listener) {
            if (complete) {
                notify(null, listener);
            } else {
                failureListeners.add(listener);
            }
            return this;
        }

        @Override
        public synchronized Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
            if (complete) {
                notify(listener, null);
            } else {
                successListeners.add(listener);
            }
            return this;
        }
    }
}
