/*
 * Drains queued completion listeners for a Task: each pass removes one listener under the lock and
 * calls it after releasing the lock, until the queue is empty.
 */
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue<TResult> {
    private final Object lock = new Object();
    private final Queue<Listener<TResult>> listeners = new ArrayDeque<>();

    interface Listener<TResult> {
        void onComplete(Task<TResult> task);
    }

    public void notifyListeners(Task<TResult> task) {
        while (true) {
            Listener<TResult> listener;
            synchronized (this.lock) {
                listener = this.listeners.poll();
            }
            if (listener == null) {
                return;
            }
            // Called outside the lock, so a listener never runs while holding it.
            listener.onComplete(task);
        }
    }
}
