/*
 * Task that can be completed once. setException rejects a null exception, fails the state check if
 * the task is already complete, and records the exception under the lock. It then notifies
 * listeners after releasing the lock.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

final class TaskImpl<TResult> extends Task<TResult> {
    private boolean complete;
    private Exception exception;
    private final Object lock = new Object();
    private final ListenerQueue<TResult> listeners = new ListenerQueue<>();

    private void checkNotComplete() {
        Preconditions.checkState(!this.complete, "Task is already complete");
    }

    public void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.notifyListeners(this);
    }
}
