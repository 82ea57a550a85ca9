/*
 * Classifies Volley errors by HTTP status code: 401 and 403 are recognised only on
 * AuthFailureError, 404 only on ServerError, and an error without a network response matches none
 * of them.
 */
package com.cyrarex.Buildium.utils;

import java.util.List;

public class HttpErrorUtils {

    public static boolean isUnauthorized(Throwable exception) {
        // Example: an AuthFailureError whose networkResponse has status 401 gives true, while the
        // same status on a ServerError, or on a Throwable that is not from Volley, gives false.
        return exception instanceof com.android.volley.AuthFailureError
            && hasStatusCode((com.android.volley.AuthFailureError) exception, 401);
    }

    public static boolean isForbidden(Throwable exception) {
        return exception instanceof com.android.volley.AuthFailureError
                && hasStatusCode((com.android.volley.AuthFailureError) exception, 403);
    }

    public static boolean isNotFound(Throwable exception) {
        return exception instanceof com.android.volley.ServerError
                && hasStatusCode((com.android.volley.ServerError) exception, 404);
    }

    /**
     * Stops at the first 401 auth failure; an empty list gives false, and a null list throws when
     * the loop starts.
     */
    public static boolean containsUnauthorized(List<Throwable> exceptions) {
        for (Throwable exception : exceptions) {
            if (exception instanceof com.android.volley.AuthFailureError && isUnauthorized((com.android.volley.AuthFailureError) exception)) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasStatusCode(com.android.volley.VolleyError error, Integer statusCode) {
        // The Integer is unboxed for the == comparison, so the int status codes are compared by
        // value.
        return error.networkResponse != null
            && error.networkResponse.statusCode == statusCode;
    }
}
