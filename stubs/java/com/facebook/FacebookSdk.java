// Stand-in for com.facebook.FacebookSdk (Facebook SDK 4.x, not served here): only records that the SDK was initialised.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    private static volatile boolean initialized = false;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        initialized = true;
        Log.i(TAG, "sdkInitialize: " + applicationContext.getPackageName());
    }
}
