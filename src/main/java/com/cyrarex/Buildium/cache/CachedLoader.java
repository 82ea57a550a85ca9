package com.cyrarex.Buildium.cache;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class CachedLoader<T> extends AsyncTaskLoader<T> {
    protected T cachedResult = null;

    public CachedLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // deliver the cached result at once, reload when the content changed or nothing is cached yet
        if (cachedResult != null) {
            deliverResult(cachedResult);
        }

        if (takeContentChanged() || cachedResult == null) {
            forceLoad();
        }
    }
}
