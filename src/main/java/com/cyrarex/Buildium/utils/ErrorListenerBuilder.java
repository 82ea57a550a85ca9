/*
 * Builds a Volley ErrorListener whose reaction to a failed request is assembled from optional
 * parts: dismissing a dialog, showing a toast and writing a log line. Parts that are never set
 * stay null and are skipped, while the error itself is always passed to the Crashlytics logger's
 * logException.
 */
package com.cyrarex.Buildium.utils;

import android.app.Dialog;
import android.util.Log;
import android.widget.Toast;

import com.cyrarex.Buildium.BuildiumApplication;

public class ErrorListenerBuilder {
    private Dialog dialog = null;
    private Integer toastMessageRes = null;
    private String logTag = null;
    private StringBuilder logDetails = null;

    public ErrorListenerBuilder setDialog(Dialog dialog) {
        this.dialog = dialog;
        return this;
    }

    public ErrorListenerBuilder setToastMessage(int toastMessageRes) {
        this.toastMessageRes = toastMessageRes;
        return this;
    }

    public ErrorListenerBuilder setLogInfo(String logTag, StringBuilder logDetails) {
        this.logTag = logTag;
        this.logDetails = logDetails;
        return this;
    }

    /**
     * The listener reads the builder's fields when it fires, not when it is created, so setters
     * called afterwards, or text appended later to logDetails, still take effect.
     */
    public com.android.volley.Response.ErrorListener createErrorListener() {
        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                if (dialog != null)
                    dialog.dismiss();

                if (toastMessageRes != null)
                    Toast.makeText(BuildiumApplication.getInstance(), toastMessageRes, Toast.LENGTH_SHORT).show();

                // The log line needs both a tag and details; if either one is missing, the line is
                // dropped.
                if (logTag != null && logDetails != null)
                    BuildiumApplication.getCrashlyticsLogger().log(Log.ERROR, logTag, logDetails.toString());

                // Reported even when no other part was set.
                BuildiumApplication.getCrashlyticsLogger().logException(error);
            }
        };
    }

}
