package com.cyrarex.Buildium.cache;

import com.android.volley.Response;
import com.cyrarex.Buildium.data.UserSession;

public interface CacheWriter {
    /**
     * Return a callback to cache the loginResponse and invoke the given callback on the UI thread when done.
     */
    Response.Listener<UserSession> loginResponseCallback(Response.Listener<Boolean> callback);
}
