package com.cyrarex.Buildium.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrarex.Buildium.events.DataSyncManager.Completable;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts pending operations and reports to the callback once all of them
 * have finished, together with the errors collected on the way.
 */
public class CompletionCounter implements Response.ErrorListener, Response.Listener<Boolean>, Completable {

    public interface CompletionCallback {
        void onComplete(boolean succeeded, List<Throwable> errors);
    }

    private int pendingCount = 0;
    private final CompletionCallback callback;
    private final List<Throwable> errors = new ArrayList<>();

    public CompletionCounter(CompletionCallback callback) {
        this.callback = callback;
    }

    /**
     * Call this method before starting an operation that reports back here.
     */
    public void incrementPending() {
        synchronized (this) {
            pendingCount++;
        }
    }

    /**
     * Marks one operation as finished.
     * @param success whether the operation succeeded
     */
    @Override
    public void onResponse(Boolean success) {
        synchronized (this) {
            pendingCount--;
            if (!success) errors.add(new VolleyError());
            if (pendingCount == 0)
                callback.onComplete(errors.size() == 0, errors);
        }
    }

    /**
     * Marks one operation as failed.
     * @param error the error of the failed request
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        synchronized (this) {
            pendingCount--;
            errors.add(error);
            if (pendingCount == 0)
                callback.onComplete(errors.size() == 0, errors);
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (this) {
            return pendingCount == 0;
        }
    }
}
