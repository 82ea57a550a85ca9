/*
 * Sends log lines and exceptions to Crashlytics, which the constructor starts through Fabric, and
 * can tag reports with the stored account description.
 */
package com.cyrarex.Buildium.utils;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.cyrarex.Buildium.storage.SignInPrefs;

public class CrashlyticsLogger implements Logger {
    public final static String TAG = CrashlyticsLogger.class.getSimpleName();

    /**
     * Constructing an instance initialises Fabric with Crashlytics, so this must happen before the
     * Crashlytics calls in the other methods.
     */
    public CrashlyticsLogger(Context context) {
        io.fabric.sdk.android.Fabric.with(context, new Crashlytics());
    }

    public void identifyUser() {
        String accountDescription = SignInPrefs.getAccountDescription();

        // When no description is stored, nothing is set.
        if (accountDescription != null)
            Crashlytics.setUserIdentifier(accountDescription);
    }

    @Override
    public void logException(Throwable t) {
        Crashlytics.logException(t);

        // After the exception itself, a one-line summary of its class name and message also goes
        // to the Crashlytics log.
        log(Log.ERROR, TAG, String.format("Non fatal reported %s(%s)",
                t.getClass().getSimpleName(), t.getMessage()));
    }

    @Override
    public void log(int priority, String tag, String msg) {
        // The priority and the tag are ignored; only msg is forwarded.
        Crashlytics.log(msg);
    }

}
