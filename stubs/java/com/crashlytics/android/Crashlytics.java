// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics, not served here): keeps the user identifier and the
// last log lines and exceptions in memory and logs them; nothing leaves the device.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final int MAX_ENTRIES = 100;

    private static final List<String> logs = new ArrayList<>();
    private static final List<Throwable> exceptions = new ArrayList<>();
    private static String userIdentifier;

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "setUserIdentifier " + identifier);
    }

    public static synchronized void logException(Throwable throwable) {
        if (exceptions.size() == MAX_ENTRIES) {
            exceptions.remove(0);
        }
        exceptions.add(throwable);
        Log.w(TAG, "logException", throwable);
    }

    public static synchronized void log(String msg) {
        if (logs.size() == MAX_ENTRIES) {
            logs.remove(0);
        }
        logs.add(msg);
        Log.i(TAG, msg);
    }
}
