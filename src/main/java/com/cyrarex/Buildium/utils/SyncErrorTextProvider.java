/*
 * Supplies the text for a SyncError; the nested enum lists server, auth, connection and timeout
 * failures, with UNKNOWN_ERROR as the catch-all.
 */
package com.cyrarex.Buildium.utils;

public interface SyncErrorTextProvider {
    String getErrorMessage(SyncError error);

    public enum SyncError {
        SERVER_ERROR_NOT_FOUND,
        SERVER_ERROR_GENERAL,
        AUTH_FAILURE_ERROR_UNAUTHORIZED,
        AUTH_FAILURE_ERROR_FORBIDDEN,
        NO_CONNECTION_ERROR_GENERAL,
        TIMEOUT_ERROR_GENERAL,
        UNKNOWN_ERROR
    }
}
