package com.cyrarex.Buildium.cache;

import com.a.a.n;
import com.cyrarex.Buildium.data.UserSession;

public interface CacheWriter {
    /**
     * Return a callback to cache the loginResponse and invoke the given callback on the UI thread when done.
     */
    n.b_2<UserSession> loginResponseCallback(n.b_2<Boolean> callback);
}
