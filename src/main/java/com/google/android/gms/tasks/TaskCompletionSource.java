/*
 * Wraps a private TaskImpl and forwards setException to it.
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task = new TaskImpl<>();

    public void setException(Exception exception) {
        this.task.setException(exception);
    }
}
