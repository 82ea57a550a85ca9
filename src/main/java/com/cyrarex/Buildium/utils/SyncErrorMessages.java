/*
 * Turns a SyncError into a string resource, with one text for each constant; UNKNOWN_ERROR, and
 * anything not listed, falls through to the generic unknown text.
 */
package com.cyrarex.Buildium.utils;

import android.content.Context;

import com.cyrarex.Buildium.R;

public class SyncErrorMessages implements SyncErrorTextProvider {
    private final Context context;

    public SyncErrorMessages(Context context) {
        this.context = context;
    }

    @Override
    public String getErrorMessage(SyncError error) {
        // null is first mapped to UNKNOWN_ERROR, because switching on a null enum would throw a
        // NullPointerException.
        if (error == null)
            error = SyncError.UNKNOWN_ERROR;

        switch (error) {
            case SERVER_ERROR_NOT_FOUND:
                return context.getString(R.string.data_sync_server_error_not_found);

            case SERVER_ERROR_GENERAL:
                return context.getString(R.string.data_sync_server_error_general);

            case AUTH_FAILURE_ERROR_UNAUTHORIZED:
                return context.getString(R.string.data_sync_auth_failure_unauthorized);

            case AUTH_FAILURE_ERROR_FORBIDDEN:
                return context.getString(R.string.data_sync_auth_failure_forbidden);

            case NO_CONNECTION_ERROR_GENERAL:
                return context.getString(R.string.data_sync_no_connection_general);

            case TIMEOUT_ERROR_GENERAL:
                return context.getString(R.string.data_sync_timeout_general);

            default:
                // With the constants shown, only UNKNOWN_ERROR reaches this branch, since each
                // other constant has its own case.
                return context.getString(R.string.data_sync_unknown);
        }
    }

}
